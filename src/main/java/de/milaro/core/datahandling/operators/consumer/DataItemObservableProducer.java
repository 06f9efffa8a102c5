/*
 * Turns each data item arriving at its single input into an event and fires it to the observers of
 * its observable, so code outside the pipeline can react to stream data. Callers reach the
 * observable through getObservable, and each execute call takes at most one item.
 */
package de.milaro.core.datahandling.operators.consumer;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.datahandling.AbstractConsumer;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.util.Annotations;

@Annotations.FixedInput
public class DataItemObservableProducer extends AbstractConsumer
{
    public static class GenericDataItemEvent implements Event
    {
        private DataItem dataItem;

        public GenericDataItemEvent(DataItem dataItem)
        {
            this.dataItem = dataItem;
        }

        public DataItem getDataItem()
        {
            return dataItem;
        }
    }

    /**
     * Adds only a public fire that forwards to fireEvent, so the enclosing consumer can publish
     * events.
     */
    public class DataItemObservable
            extends AbstractObservable<GenericDataItemEvent>
    {
        public void fire(GenericDataItemEvent event)
        {
            fireEvent(event);
        }
    }

    private DataItemObservable observable;

    private PortDescriptor<Consumer, DataItem> inputPort = new PortDescriptor<Consumer, DataItem>(
            this, DataItem.class);

    public DataItemObservableProducer()
    {
        addInputPort("Data-To-Event",
                inputPort);
        observable = new DataItemObservable();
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
        // With nothing to read no event is fired; the result is 0 either way.
        if (!inputPort.isAvailable())
        {
            return 0;
        }
        observable.fire(new GenericDataItemEvent(inputPort.getData()));
        return 0;
    }

    @Override
    public void cleanup()
    {

    }

    public int getLength()
    {
        // Counts the leaves of the type tree of the port this input is connected to.
        return inputPort.getOpposedTypeTree().getNumberOfLeafs();
    }

    public DataItemObservable getObservable()
    {
        return observable;
    }
}
