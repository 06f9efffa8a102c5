/*
 * Base for processors that read chosen columns of each input item as one common type, pass them to
 * a subclass transform, and send the original values followed by the results under the input
 * timestamp. The output type tree is built the same way, with the cloned input tree first and the
 * subclass's trees after it. rePrepare checks that the column list is set and fits within the
 * input's width. Subclasses supply transform and getTypeTreesOfTransformedData.
 */
package de.milaro.core.datahandling.operators.processor.simpleProcessors;

import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.operators.processor.OneToOneProcessor;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@Annotations.FixedInput
@Annotations.FixedOutput
public abstract class Transformator<T> extends
OneToOneProcessor<DataItem> {

    /**
     * Element type used both to read the input columns and to create the array passed to
     * transform.
     */
    private Class<T> clazz;
    /**
     * Indices into the input item, read in this order. Repeated indices are read again for each
     * occurrence.
     */
    protected int[] inputColumns;

    public Transformator() {
        super("data to be transformed", "transformed Data", DataItem.class);
    }

    public Transformator(Class<T> transformand, int[] inputColumns) {
        this();
        this.clazz = transformand;
        this.inputColumns = inputColumns;
    }

    public Class<T> getClazz() {
        return clazz;
    }

    public void setClazz(Class<T> clazz) {
        this.clazz = clazz;
        requestReset();
    }

    public int[] getInputColumns() {
        return inputColumns;
    }

    public void setInputColumns(int[] inputColumns) {
        this.inputColumns = inputColumns;
        requestReset();
    }

    @Override
    public void rePrepare() {
        List<TypeLeaf> flat = inputPort.getOpposedTypeTree().getFlat();
        if (inputColumns == null) {
            throw new IllegalStateException(
                    "no columns for the transformation specified");
        }
        for (int col : inputColumns) {
            if (flat.size() <= col) {
                throw new IllegalStateException("The given Input has only "
                        + flat.size() + " columns, but access to column " + col
                        + " was specified");
            }
        }
    }

    /**
     * Receives one value per input column, in inputColumns order. The returned array may have any
     * length, and each entry becomes one extra output column.
     */
    protected abstract T[] transform(T[] data);

    protected abstract TypeTree[] getTypeTreesOfTransformedData();

    @SuppressWarnings("unchecked")
    @Override
    public long execute() {
        if (inputPort.isAvailable() && outputPort.isAvailable()) {
            DataItem dataItem = inputPort.getData();
            // A null item marks the end of input and is forwarded without calling transform.
            if (dataItem == null) {
                outputPort.setData(null);
                return 0;
            }

            // Array.newInstance creates a real array of clazz, so subclasses get a T[] whose
            // runtime type matches.
            T[] transformData = (T[]) Array.newInstance(clazz,
                    inputColumns.length);
            for (int i = 0; i < inputColumns.length; i++) {
                transformData[i] = dataItem
                        .getAs(inputColumns[i], clazz);
            }
            Object[] transformedData = transform(transformData);
            // the transformed values are appended behind the original columns
            Object[] newDataItem = Arrays.copyOf(dataItem.get(),
                    dataItem.get().length + transformedData.length);
            // Example: with three input values and a transform returning two, the output has five
            // values and the results sit at indices 3 and 4.
            for (int i = 0; i < transformedData.length; i++) {
                newDataItem[dataItem.get().length + i] = transformedData[i];
            }

            outputPort.setData(new DataItem(dataItem.getTimestamp(), newDataItem));
        } else {
            return 0;
        }
        return 0;
    }

    @Override
    protected TypeTree produceTypeTree(
            PortDescriptor<? extends Producer, ?> portDescriptor) {
        List<TypeTree> firstOrderSubtrees = new LinkedList<TypeTree>();
        firstOrderSubtrees.add(inputPort.getOpposedTypeTree().clone());
        TypeTree[] transformatedValues = getTypeTreesOfTransformedData();
        for (TypeTree typeTree : transformatedValues) {
            firstOrderSubtrees.add(typeTree);
        }

        return new TypeNode("transformed data", firstOrderSubtrees);
    }

    public void cleanup() {
    }

    public void start() {
    }
}
