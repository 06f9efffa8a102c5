/*
 * Wraps a whole Pipeline so it can sit inside another one as a single operator. The constructor
 * turns the pipeline's dangling outputs and inputs into this operator's own ports and remembers
 * the executor each had inside the pipeline. It then hands the combined port list to the pipeline.
 * On rePrepare each port is pointed back at that inner executor and given its outside edge, and
 * the pipeline is then partially prepared; start and cleanup start and stop the inner pipeline.
 */
package de.milaro.core.datahandling.operators;

import de.milaro.core.datahandling.AbstractProcessor;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.pipelines.OperationExecutor;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.edge.Edge;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MetaOperator extends AbstractProcessor
{
    private Pipeline pipeline;

    /**
     * Inner executor of each exposed input port, as found in the constructor; rePrepare restores
     * it.
     */
    private Map<PortDescriptor<? extends Consumer, ?>, OperationExecutor> inputPorts;

    private Map<PortDescriptor<? extends Producer, ?>, OperationExecutor> outputPorts;

    public MetaOperator(Pipeline pipeline)
    {
        inputPorts = new HashMap<>();
        outputPorts = new HashMap<>();
        this.pipeline = pipeline;
        for (PortDescriptor<? extends Producer, ?> outPort : pipeline.getDanglingOutputs())
        {
            // The exposed port is the inner operator's own descriptor, and its shown name reads
            // e.g. "inner Workflow out@Filter" for port out of an operator the pipeline names
            // Filter.
            outputPorts.put(outPort, outPort.getExecutor());
            addOutputPort("inner Workflow " + outPort.getOperator().getOutputPortName(outPort)+"@"+pipeline.getName(outPort.getOperator()),
                    outPort);
        }
        for (PortDescriptor<? extends Consumer, ?> inPort : pipeline.getDanglingInputs())
        {
            inputPorts.put(inPort, inPort.getExecutor());
            addInputPort("inner Workflow " + inPort.getOperator().getInputPortName(inPort)+"@"+pipeline.getName(inPort.getOperator()),
                    inPort);
        }
        // Must follow both loops, so the pipeline receives every port registered above: the inputs,
        // then the outputs.
        PortDescriptor<?, ?>[] inputs = getInputPorts();
        PortDescriptor<?, ?>[] outputs = getOutputPorts();
        // Inputs come first and outputs after: with 2 inputs and 3 outputs the array has 5 slots,
        // and the outputs sit at indexes 2 to 4.
        PortDescriptor<?, ?>[] external = Arrays.copyOf(inputs, inputs.length + outputs.length);
        System.arraycopy(outputs, 0, external, inputs.length, outputs.length);
        pipeline.setExternalPorts(external);
    }


    @Override
    protected void rePrepare()
    {
        for (PortDescriptor<? extends Consumer, ?> inport : inputPorts.keySet())
        {
            inport.setExecutor(inputPorts.get(inport));
            // The edge feeding this port from outside is held by this operator's own executor and
            // is moved to the inner executor, so the inner operator reads from it directly.
            inport.getExecutor().setInputEdge(
                    this.getOperationExecutor().getInputEdge(inport), inport);
        }
        // The edge leaving this operator's port is held by the executor that ran the port until
        // now (the outer one if connected before the first prepare), and is handed to the inner one.
        for (PortDescriptor<? extends Producer, ?> outport : outputPorts.keySet())
        {
            Edge<?> edge = outport.getExecutor().getOutputEdge(outport);
            outport.setExecutor(outputPorts.get(outport));
            outport.getExecutor().setOutputEdge(edge, outport);
        }
        pipeline.preparePartially();
    }
    
    @Override
    public void start()
    {
        pipeline.start();
    }

    @Override
    public long execute()
    {

        // No work is done here; the data is processed by the inner pipeline started in start.
        return -1;
    }

    @Override
    public void cleanup()
    {
        pipeline.stop();
    }

    @Override
    protected TypeTree produceTypeTree(
            PortDescriptor<? extends Producer, ?> portDescriptor)
    {
        return portDescriptor.getOperator().getTypeTree(portDescriptor);
    }



}
