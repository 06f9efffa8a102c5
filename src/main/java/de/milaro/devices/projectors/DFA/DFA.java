/*
 * Observable contract exposing state property names, applicable function trees, and argument sets
 * looked up by function name.
 */
package de.milaro.devices.projectors.DFA;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Observable;

public interface DFA<E extends DFAEvent<?>> extends Observable<E> {
  String[] getStateProperties();

  Tree[] getApplicableFunctions();

  Object[][] getArgumentsFor(String function);
}
