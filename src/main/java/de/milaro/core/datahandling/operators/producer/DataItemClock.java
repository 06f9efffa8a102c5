/*
 * Sends a numbered tick as a data item for each elapsed period, stamped with its scheduled time
 * rather than the time it is sent. Ticks due since the last call are queued, and one queued tick
 * goes out per execute call while the port can take it. rePrepare must run first to create the
 * queue and reset the schedule.
 */
package de.milaro.core.datahandling.operators.producer;

import de.milaro.core.datahandling.AbstractProducer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

import java.util.LinkedList;
import java.util.Queue;

@Annotations.FixedOutput
public class DataItemClock extends AbstractProducer {

    /**
     * time is when the next tick is due, with 0 meaning the first execute has not run yet. tic is
     * the number carried by the next tick.
     */
    private long time, tic;
    private long period;
    private PortDescriptor<Producer, DataItem> outputPort
            = new PortDescriptor<Producer, DataItem>(this, DataItem.class);
    private Queue<DataItem> dataItemQueue;

    public DataItemClock() {
        addOutputPort("DataItemClock", outputPort);
        period = -1;
    }

    public DataItemClock(long period) {
        this();
        this.period = period;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
        requestReset();
    }

    @Override
    public long execute() {
        long returnTime = 0;
        long currentTime = System.currentTimeMillis();
        if (time == 0) {
            time = currentTime;
        }

        // queue one tick for every period elapsed since the last call
        while (currentTime >= time) {
            dataItemQueue.add(new DataItem(time, new Long(tic)));
            tic++;
            time += period;
            // Example: with period 100, time 1000 and a clock reading of 1250, ticks 0, 1 and 2
            // stamped 1000, 1100 and 1200 are queued, and 1300 is returned as the next due time.
            // When no tick is due, 0 is returned.
            returnTime = time;
        }

        if (outputPort.isAvailable() && !dataItemQueue.isEmpty()) {
            outputPort.setData(dataItemQueue.poll());
        }

        return returnTime;
    }

    @Override
    protected TypeTree produceTypeTree(
            PortDescriptor<? extends Producer, ?> portDescriptor) {
        // The last argument is one over the period in seconds; for example, a period of 100 gives
        // 10.0.
        return new TypeLeaf("Time", Long.class, TypeLeaf.DataType.DISCRETE,
                null, SIUnit.MILLISECOND, -1, 1.0 / (period / 1000.0));
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void rePrepare() {
        // The schedule, counter and queue restart on every reset. A period that is not positive is
        // rejected.
        time = 0;
        tic = 0;
        dataItemQueue = new LinkedList<DataItem>();
        if (period <= 0) {
            throw new IllegalStateException(
                    "The period must be positive, but " + period
                            + " is not positive.");
        }
    }

    @Override
    public void start() {
    }
}
