/*
 * Declares the observable contract that IntChanger implements, which fires TestEvent values. It
 * has integer addition, a boolean probe, an event trigger, a map round-trip and two sleep methods.
 * Those sleep methods carry timeout annotations, one on the parameter and one on the method.
 */
package de.milaro.core.pojop.test.intchanger;

import de.milaro.core.base.Annotations.MethodTimeoutAnnotation;
import de.milaro.core.base.Annotations.ParameterTimeoutAnnotation;
import de.milaro.core.base.Annotations.TimeScale;
import de.milaro.core.base.event.Observable;

import java.util.Map;

/**
* Test interface implemented by {@link IntChanger}.
*/
public interface ICInterface extends Observable<TestEvent> {

    @SuppressWarnings("javadoc")
    public int add(int i, int j);

    @SuppressWarnings("javadoc")
    public boolean etest(boolean b);

    /**
     * fires a testevent.
     */
    public void event();

    @SuppressWarnings("javadoc")
    public Map<Integer, String> mt2(Map<Integer, String> m);

    public void timeoutTest1(@ParameterTimeoutAnnotation(timescale = TimeScale.MILLISECONDS) long timeout);

    @MethodTimeoutAnnotation(timeoutMillis = 20000L)
    public void timeoutTest2();

}
