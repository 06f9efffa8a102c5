/*
 * Translates goals about a lamp's power status and dim value into calls on a Lamp. When goals
 * exist for both properties, generateActiveGoals keeps exactly one of them, chosen by priority and
 * by whether the two agree; in every other case the base class decides. Competing dim value goals
 * are combined by averaging. The surviving values reach the lamp through implementProperty as a
 * Boolean or a float.
 */
package de.milaro.devices.eib.gbi;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.gbi.GoalType;
import de.milaro.core.gbi.exception.InconsistentGoalException;
import de.milaro.core.gbi.goalbasedinteraction.PropertyValueGBI;
import de.milaro.core.gbi.merger.AverageMerger;
import de.milaro.devices.eib.devices.Lamp;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LampGBI extends PropertyValueGBI<LampGBI.LampProperty>
{
    private static final Logger LOGGER = LogManager.getLogger(LampGBI.class);

    private final Lamp lamp;

    public LampGBI(Lamp lamp)
    {
        this(lamp, false);
    }

    public LampGBI(Lamp lamp, boolean considerOnlyTopPriorityGoals)
    {
        super(LampProperty.class, considerOnlyTopPriorityGoals);

        // Only dim values get the averaging merger here; power status is left with whatever the
        // base class uses.
        setMerger(LampProperty.DIM_VALUE, new AverageMerger());

        this.lamp = lamp;
    }

    public static enum LampProperty
    {
        POWER_STATUS, DIM_VALUE
    }

    @Override
    protected Set<PropertyValueGoalDescription<LampProperty>> generateActiveGoals(
            Map<LampProperty, PropertyValueGoalDescription<LampProperty>> pvMap) throws InconsistentGoalException
    {
        // Resolves only when both properties have goals; the checks below reject wrong value types
        // with InconsistentGoalException.
        if (pvMap.containsKey(LampProperty.POWER_STATUS) && pvMap.containsKey(LampProperty.DIM_VALUE))
        {
            PropertyValueGoalDescription<LampProperty> psGD = pvMap.get(LampProperty.POWER_STATUS);
            PropertyValueGoalDescription<LampProperty> dvGD = pvMap.get(LampProperty.DIM_VALUE);

            if (!(psGD.getValue() instanceof Boolean))
                throw new InconsistentGoalException("power status goal value " + psGD.getValue() + " is no boolean");
            if (!(dvGD.getValue() instanceof Number))
                throw new InconsistentGoalException("dim value goal value " + dvGD.getValue() + " is no Number");

            boolean psV = (Boolean) psGD.getValue();
            double dvV = ((Number) dvGD.getValue()).doubleValue();

            // Power status has the higher priority. It still yields to the dim value when it asks
            // for on and the dim value is positive, since a positive dim value implies on. For
            // example, true at priority 2 with 0.5 at priority 1 keeps the dim goal, while false
            // at priority 2 keeps the power goal.
            if (psGD.getPriority() > dvGD.getPriority())
            {
                if (psV && dvV > 0)
                    return Collections.singleton(dvGD);
                else
                    return Collections.singleton(psGD);
            }
            else if (psGD.getPriority() < dvGD.getPriority())
            {
                return Collections.singleton(dvGD);
            }
            else
            {
                // At equal priority the goals clash when on meets a dim value of at most 0, or off
                // meets a positive dim value. An ACHIEVE goal is dropped first, checking power
                // status before dim value; if neither is ACHIEVE, the conflict throws.
                if ((psV && dvV <= 0) || (!psV && dvV > 0))
                {
                    // inconsistent; drop an ACHIEVE goal if there is one
                    if (psGD.getType() == GoalType.ACHIEVE)
                        return Collections.singleton(dvGD);
                    else if (dvGD.getType() == GoalType.ACHIEVE)
                        return Collections.singleton(psGD);
                    else
                        throw new InconsistentGoalException("power status is " + psV + " but dim value is " + dvV
                                + ", both at priority " + psGD.getPriority());
                }
                else
                {
                    // Agreeing goals are carried by the dim value alone: true with 0.7 becomes dim
                    // 0.7, and false with 0 becomes dim 0.
                    return Collections.singleton(dvGD);
                }
            }
        }
        else
        {
            return super.generateActiveGoals(pvMap);
        }
    }

    @Override
    protected void implementProperty(LampProperty property, Object value) throws Exception
    {
        switch (property)
        {
            case POWER_STATUS:
                LOGGER.debug("LampGBI: setting power status to " + value);
                // A value that is not a Boolean, or not a Number for the dim value, fails with
                // ClassCastException, which the method passes on to its caller.
                lamp.setPowerStatus((Boolean) value);
                break;
            case DIM_VALUE:
                LOGGER.debug("LampGBI: setting dim value to " + value);
                lamp.setDimValue(((Number) value).floatValue());
                break;
            default:
                break;
        }
    }

    @Override
    public Map<Tree, String> getPossibleGoals()
    {
        Map<Tree, String> ret = new HashMap<Tree, String>();
        // Each template pairs the property name with a "?" placeholder for the value, mapped to a
        // readable description.
        ret.put(new InnerNode(new LeafNode("POWER_STATUS"), new LeafNode("?")),
                "turns the lamp on or off (true/false)");
        ret.put(new InnerNode(new LeafNode("DIM_VALUE"), new LeafNode("?")),
                "sets the brightness of the lamp (in [0,1])");
        return ret;
    }
}
