/*
 * Sink that drains its only input port: each execute call takes at most one available item and
 * discards it, returning 0 either way.
 */
package de.milaro.core.datahandling.operators.consumer;

import de.milaro.core.datahandling.AbstractConsumer;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.util.Annotations;

@Annotations.FixedInput
public class NullConsumer extends AbstractConsumer
{

    public NullConsumer()
    {
        super();
        addInputPort("Null-Sink",
                new PortDescriptor<Consumer, DataItem>(this, DataItem.class));
    }

    @Override
    public void start()
    {

    }

    @Override
    public void rePrepare()
    {

    }

    @Override
    public long execute()
    {

        if (!getInputPorts()[0].isAvailable())
        {
            return 0;
        }
        // Read only for its effect on the port; the returned item is dropped.
        getInputPorts()[0].getData();
        return 0;
    }

    @Override
    public void cleanup()
    {

    }

}
