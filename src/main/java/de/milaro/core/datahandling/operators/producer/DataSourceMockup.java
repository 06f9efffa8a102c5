/*
 * Replays a fixed list of timestamped value rows as data items, one row per execute call, and
 * after the last row sends null on every later call to mark the end. The type tree is given up
 * front as leaves wrapped in one root node and is returned unchanged. rePrepare and rewind both
 * restart the replay from the first row.
 */
package de.milaro.core.datahandling.operators.producer;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.AbstractProducer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.Rewindable;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

import java.util.List;

@Annotations.FixedOutput
public class DataSourceMockup extends AbstractProducer implements Rewindable {

    /**
     * Each pair holds the item's timestamp first and its values second.
     */
    protected List<Pair<Long, Object[]>> dataItems;

    /**
     * Index of the next row to send. It only grows in execute and is set back to 0 by rePrepare.
     */
    protected int pos;
    protected TypeTree typeTree;
    protected PortDescriptor<Producer, DataItem> outputPort = new PortDescriptor<Producer, DataItem>(this,
            DataItem.class);

    public DataSourceMockup() {
        addOutputPort("Mockup-Data", outputPort);
    }

    public DataSourceMockup(List<Pair<Long, Object[]>> dataItems, TypeLeaf[] typeTrees) {
        this();
        this.dataItems = dataItems;
        this.typeTree = new TypeNode("root", typeTrees);
    }

    public DataSourceMockup(List<Pair<Long, Object[]>> dataItems, TypeLeaf[] typeTrees, long millis_per_value) {
        this(dataItems, typeTrees);
    }

    public List<Pair<Long, Object[]>> getDataItems() {
        return dataItems;
    }

    public void setDataItems(List<Pair<Long, Object[]>> dataItems) {
        this.dataItems = dataItems;
        requestReset();
    }

    public TypeTree getTypeTree() {
        return typeTree;
    }

    public void setTypeTree(TypeLeaf[] typeTrees) {
        this.typeTree = new TypeNode("root", typeTrees);
        requestReset();
    }

    @Override
    public long execute() {
        // The port is looked up by the name it was registered under in the constructor, so it is
        // the same port as outputPort.
        if (!getOutputPort("Mockup-Data").isAvailable()) {
            return 0;
        }
        // pos is read for the timestamp and then incremented while reading the values, so both
        // come from the same row.
        if (pos < dataItems.size()) {
            outputPort.setData(new DataItem(dataItems.get(pos).getFirst(),
                    dataItems.get(pos++).getSecond()));
        } else {
            outputPort.setData(null);
        }
        return 0;
    }

    @Override
    protected TypeTree produceTypeTree(
            PortDescriptor<? extends Producer, ?> portDescriptor) {
        return typeTree;
    }

    @Override
    public void cleanup() {
    }

    @Override
    public void rePrepare() {
        pos = 0;
    }

    @Override
    public void rewind() throws IllegalStateException {
        rePrepare();
    }

    @Override
    public void start() {
    }
}
