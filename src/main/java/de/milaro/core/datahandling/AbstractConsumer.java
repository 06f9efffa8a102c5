/*
 * Gives a Consumer the input-port and executor handling of AbstractProcessor by delegating to a
 * private inner adapter instead of inheriting from it. Port registration, lookups, the operation
 * executor and preparation all go through that one adapter. The adapter calls back into this
 * class's rePrepare and updateSelectedTags, while its execute returns 0, its type trees are null
 * and cleanup and start do nothing.
 */
package de.milaro.core.datahandling;

import de.milaro.core.datahandling.pipelines.OperationExecutor;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.Set;

public abstract class AbstractConsumer implements Consumer {
	/**
	 * Consumers have no output ports, so produceTypeTree returns null here.
	 */
	private class AbstractProcessorAdapter extends AbstractProcessor {
		@Override
		public void rePrepare() throws Exception {
			AbstractConsumer.this.rePrepare();			
		}

		@Override
		public long execute() {
			return 0;
		}

		@Override
		public void cleanup() {
		}


		@Override
		protected TypeTree produceTypeTree(
				PortDescriptor<? extends Producer, ?> portDescriptor) {
			return null;
		}
		
		public void requestReset() {
			super.requestReset();
		}
		
		public void updateSelectedTags(Set<Long> tags) {
			AbstractConsumer.this.updateSelectedTags(tags);
		}

		@Override
		public void start() {
		}
	}

	/**
	 * Created with the object, before any subclass constructor body runs, so subclasses can add
	 * input ports from their constructors.
	 */
	private AbstractProcessor consumer = new AbstractProcessorAdapter();

	protected void addInputPort(String name,
			PortDescriptor<? extends Consumer, ?> pd) {
		// A second port under the same name replaces the first, as the adapter stores ports in a
		// map keyed by name.
		consumer.addInputPort(name, pd);
	}

	@Override
	public PortDescriptor<? extends Consumer, ?>[] getInputPorts() {
		return consumer.getInputPorts();
	}

	@Override
	public PortDescriptor<? extends Consumer, ?> getInputPort(String name) {
		return consumer.getInputPort(name);
	}

	@Override
	public OperationExecutor getOperationExecutor() {
		return consumer.getOperationExecutor();
	}

	@Override
	public void setOperationExecutor(OperationExecutor operationExecutor) {
		consumer.setOperationExecutor(operationExecutor);
	}

	@Override
	public String getInputPortName(PortDescriptor<? extends Consumer, ?> port) {
		return consumer.getInputPortName(port);
	}
	
	public Object getConfigurator() {
		return this;
	}

	/**
	 * Does nothing before the operator is in a pipeline; it is prepared when added.
	 * requestRewind and selectTags need setOperationExecutor to have been called first.
	 */
	protected void requestReset() {
		if (consumer.getOperationExecutor() != null)
			consumer.getOperationExecutor().requestReset();
	}
	
	protected void requestRewind() {
		consumer.getOperationExecutor().requestRewind();
	}
	
	public void selectTags(Set<Long> tags) {
		consumer.getOperationExecutor().selectTags(tags);
	}

	protected abstract void rePrepare();
	
	/**
	 * Clears the adapter's cached type trees, then runs this class's rePrepare through the
	 * adapter.
	 */
	public void prepare() throws Exception {
		consumer.prepare();		
	}

	@Override
	public boolean isInFinalState() {
		return true;
	}
	
	public void updateSelectedTags(Set<Long> tags) {}

}
