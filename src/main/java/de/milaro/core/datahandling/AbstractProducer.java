/*
 * Gives a Producer the output-port, type-tree caching and executor handling of AbstractProcessor
 * by delegating to a private inner adapter. The adapter forwards produceTypeTree, rePrepare and
 * updateSelectedTags back to this class, so subclasses supply them; its execute returns 0 and
 * cleanup and start do nothing. Calling prepare clears the cached type trees before rePrepare,
 * after which getTypeTree produces each port's tree lazily, once.
 */
package de.milaro.core.datahandling;

import de.milaro.core.datahandling.pipelines.OperationExecutor;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.Set;

public abstract class AbstractProducer implements Producer {	
	private class AbstractProcessorAdapter extends AbstractProcessor {
		@Override
		public void rePrepare() throws Exception {
			AbstractProducer.this.rePrepare();			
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
			// Routes the adapter's cache misses to the subclass, so the subclass builds a tree and
			// the adapter keeps it.
			return AbstractProducer.this.produceTypeTree(portDescriptor);
		}
		
		public void updateSelectedTags(Set<Long> tags) {
			AbstractProducer.this.updateSelectedTags(tags);
		}

		@Override
		public void start() {
		}
	}

	/**
	 * Holds all output ports, cached type trees and the executor for this producer.
	 */
	private AbstractProcessorAdapter producer = new AbstractProcessorAdapter();
			
	protected abstract TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor);

	protected void addOutputPort(String name,
			PortDescriptor<? extends Producer, ?> pd) {
		producer.addOutputPort(name, pd);
	}

	@Override
	public PortDescriptor<? extends Producer, ?>[] getOutputPorts() {
		return producer.getOutputPorts();
	}
	
	@Override
	public TypeTree getTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {
		// Throws IllegalArgumentException for a port not added with addOutputPort; otherwise
		// returns the cached tree, producing it on the first request after prepare.
		return producer.getTypeTree(portDescriptor);
	}

	@Override
	public PortDescriptor<? extends Producer, ?> getOutputPort(String name) {
		return producer.getOutputPort(name);
	}

	@Override
	public OperationExecutor getOperationExecutor() {
		return producer.getOperationExecutor();
	}

	@Override
	public void setOperationExecutor(OperationExecutor operationExecutor) {
		producer.setOperationExecutor(operationExecutor);
	}

	@Override
	public String getOutputPortName(PortDescriptor<? extends Producer, ?> port) {
		return producer.getOutputPortName(port);
	}
	
	@Override
	public Object getConfigurator() {
		return this;
	}

	protected void requestReset() {
		// Before the operator is in a pipeline there is nothing to reset; it is prepared when added.
		// requestRewind and selectTags need setOperationExecutor to have been called first.
		if (producer.getOperationExecutor() != null)
			producer.getOperationExecutor().requestReset();
	}

	protected void requestRewind() {
		producer.getOperationExecutor().requestRewind();
	}

	public void selectTags(Set<Long> tags) {
		producer.getOperationExecutor().selectTags(tags);
	}
	
	protected abstract void rePrepare() throws Exception;
	
	public void prepare() throws Exception {
		producer.prepare();		
	}
	
	protected void resetTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor, TypeTree typetree) {
		// Overrides the cached tree for a port; it stays until the next prepare clears the cache.
		producer.resetTypeTree(portDescriptor, typetree);
	}

	@Override
	public boolean isInFinalState() {
		return true;
	}
	
	public void updateSelectedTags(Set<Long> tags) {}
}
