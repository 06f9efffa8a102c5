/*
 * Sends one fixed data item again and again, paced by a timer that fires every second. The timer
 * thread only sets a flag and wakes the executor. execute, called by the executor, sends the item
 * once for each time the flag is set. start begins the timer and cleanup stops it.
 */
package de.milaro.core.datahandling.operators.producer;

import de.milaro.core.datahandling.AbstractProducer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

import java.util.Timer;
import java.util.TimerTask;

@Annotations.FixedOutput
public class EndlessLoopDataSource extends AbstractProducer {

    protected DataItem dataItem;
    protected TypeTree typeTree;
    protected PortDescriptor<Producer, DataItem> outputPort = new PortDescriptor<Producer, DataItem>(this,
            DataItem.class);

    /**
     * The default item has timestamp 0 and two Integer values of 5, with a matching tree of two
     * Integer leaves.
     */
    public EndlessLoopDataSource() {
        addOutputPort("Endless Data", outputPort);
        this.dataItem = new DataItem(0, new Integer(5), new Integer(5));
        this.typeTree = new TypeNode("foo", new TypeLeaf("foo", null, Integer.class, null), new TypeLeaf("foo", null, Integer.class, null));

    }

    public EndlessLoopDataSource(DataItem dataItem, TypeLeaf[] typeTrees) {
        this();
        this.dataItem = dataItem;
        this.typeTree = new TypeNode("root", typeTrees);
    }

    public TypeTree getTypeTree() {
        return typeTree;
    }

    public void setTypeTree(TypeTree[] typeTrees) {
        this.typeTree = new TypeNode("root", typeTrees);
        requestReset();
    }

    public DataItem getDataItem() {
        return dataItem;
    }

    public void setDataItem(DataItem dataItem) {
        this.dataItem = dataItem;
        requestReset();
    }

    /**
     * Set by the timer thread and cleared by execute after each send.
     */
    private boolean work = false;

    private Timer timer;

    @Override
    public long execute() {
        // If the port is busy when the timer fires, the flag stays set and the item goes out on a
        // later call. Several ticks during that wait still give only one send.
        if (!outputPort.isAvailable() || !work) {
            return 0;
        }

        outputPort.setData(dataItem);
        work = false;

        return 0;
    }

    @Override
    protected TypeTree produceTypeTree(PortDescriptor<? extends Producer, ?> portDescriptor) {
        return typeTree;
    }

    @Override
    public void cleanup() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void rePrepare() {
    }

    @Override
    public void start() {
        // re-emits the data item once per second
        if (timer != null) {
            // A running timer is cancelled first, so repeated start calls leave just one timer.
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {

            public void run() {
                work = true;
                getOperationExecutor().goOn();
            }
        }, 0, 1000);
    }
}
