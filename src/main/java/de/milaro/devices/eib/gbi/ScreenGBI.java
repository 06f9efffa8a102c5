/*
 * Drives a Screen to its bottom or top end position from goals on a single POSITION property.
 * implementProperty accepts a Boolean or a Number and treats true or any nonzero number as down.
 * There are no intermediate positions, so 0.3 and 1 both move the screen fully down.
 */
package de.milaro.devices.eib.gbi;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.gbi.goalbasedinteraction.PropertyValueGBI;
import de.milaro.devices.eib.devices.Screen;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScreenGBI extends PropertyValueGBI<ScreenGBI.ScreenProperty>
{
    private static final Logger LOGGER = LogManager.getLogger(ScreenGBI.class);

    private final Screen screen;

    public ScreenGBI(Screen screen)
    {
        this(screen, false);
    }

    public ScreenGBI(Screen screen, boolean considerOnlyTopPriorityGoals)
    {
        super(ScreenProperty.class, considerOnlyTopPriorityGoals);

        this.screen = screen;
    }

    public static enum ScreenProperty
    {
        POSITION
    }

    @Override
    protected void implementProperty(ScreenProperty property, Object value) throws Exception
    {
        switch (property)
        {
            case POSITION:
                // Examples: true goes down, 0 goes up, and -2.5 goes down because it is nonzero. A
                // String value throws IllegalArgumentException and does not move the screen.
                boolean down = false;
                if (value instanceof Boolean)
                {
                    down = (Boolean) value;
                }
                else if (value instanceof Number)
                {
                    down = ((Number) value).doubleValue() != 0;
                }
                else
                {
                    throw new IllegalArgumentException("value " + value + " is of illegal type " + value.getClass());
                }
                LOGGER.debug("ScreenGBI: setting position to " + (down ? "down" : "up"));
                if (down)
                    screen.moveToBottomPosition();
                else
                    screen.moveToTopPosition();
                break;
            default:
                break;
        }
    }

    @Override
    public Map<Tree, String> getPossibleGoals()
    {
        Map<Tree, String> ret = new HashMap<Tree, String>();
        // The only goal template, a property name with a "?" value placeholder; numbers are also
        // accepted even though the description mentions only true and false.
        ret.put(new InnerNode(new LeafNode("POSITION"), new LeafNode("?")),
                "makes the screen go down or up (true/false)");
        return ret;
    }
}
