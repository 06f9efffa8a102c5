/*
 * Turns POWER_OFF and INPUT goals into projector commands, keeping a cache of power, mute and
 * input that projector events refresh. The constructor seeds the cache from the projector and
 * registers as its observer; notify then overwrites the cache and wakes threads blocked in the
 * power sync loops. implementProperty runs those loops, so INPUT first tries to bring power to on
 * and POWER_OFF to off before it returns. Conflicting POWER_OFF and INPUT goals are resolved here
 * before the base class sees them.
 */
package de.milaro.devices.projectors.gbi;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gbi.GoalType;
import de.milaro.core.gbi.Merger;
import de.milaro.core.gbi.exception.InconsistentGoalException;
import de.milaro.core.gbi.goalbasedinteraction.PropertyValueGBI;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ProjectorGBI extends PropertyValueGBI<ProjectorGBI.ProjectorProperty>implements Observer<ProjectorEvent> {
  public static enum ProjectorProperty {
    POWER_OFF, INPUT
  }

  private static final Logger LOGGER = LogManager.getLogger(ProjectorGBI.class);

  private final Projector projector;

  private String currentPower;
  private String currentMute;
  private String currentInput;

  /**
   * Monitor shared by the power wait loops and notify's notifyAll; waiting threads release it
   * while they wait.
   */
  private final Object changeNotifier = new Object();

  /**
   * Upper bound in milliseconds on each single wait, after which the loop rechecks the cached
   * power.
   */
  static final long TIMEOUT = 1000;

  public ProjectorGBI(Projector projector) {
    this(projector, false);
  }

  public ProjectorGBI(Projector projector, boolean considerOnlyTopPriorityGoals) {
    this(projector, null, considerOnlyTopPriorityGoals);
  }

  /**
   * The cache is filled before addObserver so the sync loops have a state to test even before the
   * first event arrives.
   */
  public ProjectorGBI(Projector projector, Map<ProjectorProperty, Merger> mergerMap, boolean considerOnlyTopPriorityGoals) {
    super(ProjectorProperty.class, mergerMap, considerOnlyTopPriorityGoals);
    this.projector = projector;
    currentPower = this.projector.getPower();
    currentMute = this.projector.getMute();
    currentInput = this.projector.getInput();
    this.projector.addObserver(this);
  }

  @Override
  protected Set<PropertyValueGoalDescription<ProjectorProperty>> generateActiveGoals(
      Map<ProjectorProperty, PropertyValueGoalDescription<ProjectorProperty>> pvMap) throws InconsistentGoalException {
    // With both goals present only one stays active: higher priority wins, e.g. POWER_OFF at 3
    // against INPUT at 5 keeps INPUT; on a tie an ACHIEVE power-off yields to input, otherwise an
    // ACHIEVE input yields to power-off, and a tie with neither ACHIEVE throws.
    if (pvMap.containsKey(ProjectorProperty.POWER_OFF) && pvMap.containsKey(ProjectorProperty.INPUT)) {
      PropertyValueGoalDescription<ProjectorProperty> psGD = pvMap.get(ProjectorProperty.POWER_OFF);
      PropertyValueGoalDescription<ProjectorProperty> iGD = pvMap.get(ProjectorProperty.INPUT);
      if (psGD.getPriority() > iGD.getPriority()) {
        return Collections.singleton(psGD);
      } else if (psGD.getPriority() < iGD.getPriority()) {
        return Collections.singleton(iGD);
      } else if (psGD.getType() == GoalType.ACHIEVE) {
        return Collections.singleton(iGD);
      } else if (iGD.getType() == GoalType.ACHIEVE) {
        return Collections.singleton(psGD);
      } else {
        throw new InconsistentGoalException("power off and input " + iGD.getValue() + " are requested, both at priority "
            + psGD.getPriority());
      }
    }
    // Without both goals present, selection is left to the base class.
    return super.generateActiveGoals(pvMap);
  }

  /**
   * Loops until the cached power is "on", or returns after one request while it stays "Unknown".
   * It first waits out any state other than "on", "off" or
   * "Unknown" (a write-only projector), requests power on from "off" or "Unknown", then waits for
   * "off" to clear. Each wait lasts at most
   * TIMEOUT (1000 ms), so a missed notification only delays the recheck. There is no overall time
   * limit.
   */
  private void syncPowerOn() throws InterruptedException, Projector.ProjectorException, IOException {
    synchronized (changeNotifier) {
      while (!"on".equals(currentPower)) {
        while (!"on".equals(currentPower) && !"off".equals(currentPower) && !"Unknown".equals(currentPower)) {
          changeNotifier.wait(TIMEOUT);
        }
        if ("off".equals(currentPower) || "Unknown".equals(currentPower)) {
          projector.setPower("on");
        }
        while ("off".equals(currentPower)) {
          changeNotifier.wait(TIMEOUT);
        }
        if ("Unknown".equals(currentPower)) {
          break;
        }
      }
    }
  }

  /**
   * Mirror of syncPowerOn: waits out unrecognised states, requests off from "on" or "Unknown",
   * waits for "on" to clear, and stops after one request if power reads "Unknown".
   */
  private void syncPowerOff() throws InterruptedException, Projector.ProjectorException, IOException {
    synchronized (changeNotifier) {
      while (!"off".equals(currentPower)) {
        while (!"on".equals(currentPower) && !"off".equals(currentPower) && !"Unknown".equals(currentPower)) {
          changeNotifier.wait(TIMEOUT);
        }
        if ("on".equals(currentPower) || "Unknown".equals(currentPower)) {
          projector.setPower("off");
        }
        while ("on".equals(currentPower)) {
          changeNotifier.wait(TIMEOUT);
        }
        if ("Unknown".equals(currentPower)) {
          break;
        }
      }
    }
  }

  @Override
  protected void implementProperty(ProjectorProperty property, Object value) throws Exception {
    switch (property) {
      case INPUT:
        LOGGER.debug("ProjectorGBI: setting input to " + value);
        syncPowerOn();
        LOGGER.trace("ProjectorGBI: power is now " + currentPower);
        // A null input mutes while power stays on; any other value unmutes and then switches the
        // input, and it must be a String or the cast throws ClassCastException.
        projector.setMute(value == null ? "on" : "off");
        LOGGER.trace("ProjectorGBI: mute is now " + currentMute);
        if (value != null) {
          LOGGER.trace("ProjectorGBI: SETTING INPUT");
          projector.setInput((String) value);
        }
        break;
      case POWER_OFF:
        LOGGER.debug("ProjectorGBI: poweroff projector");
        syncPowerOff();
        break;
    }
  }

  @Override
  public void notify(Observable<? extends ProjectorEvent> sender, ProjectorEvent event, Filter filter) {
    // The cache is written before notifyAll so woken waiters recheck against the new power value.
    currentInput = event.getInput();
    currentMute = event.getMute();
    currentPower = event.getPower();
    synchronized (changeNotifier) {
      changeNotifier.notifyAll();
    }
  }

  @Override
  public Map<Tree, String> getPossibleGoals() {
    // Each key pairs a property-name leaf with a value-pattern leaf; the map is built anew on
    // every call.
    Map<Tree, String> ret = new HashMap<Tree, String>();
    ret.put(
        new InnerNode(new LeafNode("POWER_OFF"), new LeafNode("[?]")),
        "turns the projector off. the value of this property is ignored and optional");
    ret.put(new InnerNode(new LeafNode("INPUT"), new LeafNode("?")),
        "makes the projector show the specified input. Value needs to be quoted.");
    ret.put(new InnerNode(new LeafNode("INPUT"), new LeafNode("null")), "mutes the projector.");
    return ret;
  }
}
