package de.milaro.core.datahandling;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.datahandling.pipelines.OperationExecutor;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.Set;

/**
 * The {@link ObservableAbstractProducer} base class should be used when
 * implementing {@link Producer}s.
 * 
 * It provides some standard functionality (for example on handling the
 * {@link de.milaro.core.datahandling.pipelines.OperationExecutor}) and
 * simplifies definition of {@link Producer}s.
 * 
 * {@link Processor}s should rather use an
 * {@link ObservableAbstractProcessor}.
 */
public abstract class ObservableAbstractProducer implements Producer,
		Observable<Event> {

	/**
	 * Holds ports, cached type trees, executor and observers for this producer. Its execute,
	 * cleanup and start are no-ops, so the real work stays in the enclosing subclass.
	 */
	private class AbstractProcessorAdapter extends ObservableAbstractProcessor {

		@Override
		public void rePrepare() throws Exception {
			// Reached through prepare: the adapter clears its type tree cache first, then this
			// calls the subclass.
			ObservableAbstractProducer.this.rePrepare();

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
			// Forwards to the subclass. The adapter caches the result, so the subclass method runs
			// at most once per port between prepares.
			return ObservableAbstractProducer.this
					.produceTypeTree(portDescriptor);
		}

		@Override
		public void updateSelectedTags(Set<Long> tags) {
			ObservableAbstractProducer.this.updateSelectedTags(tags);
		}

		@Override
		public void fireEvent(Event event) {
			// Redeclared in the nested class so the enclosing producer can fire events through it.
			super.fireEvent(event);
		}

		@Override
		public void start() {
		}

	}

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
		// Throws IllegalArgumentException for a port not added through addOutputPort.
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
		// Returns the producer itself, not the adapter.
		return this;
	}

	/**
	 * Triggers a reset of this {@link Producer}'s input and its predecessors
	 * via the {@link OperationExecutor}.
	 */
	protected void requestReset() {
		// Before the operator is in a pipeline there is nothing to reset; it is prepared when added.
		if (producer.getOperationExecutor() != null)
			producer.getOperationExecutor().requestReset();
	}

	/**
	 * Triggers a rewind of this {@link Producer}'s input and its predecessors
	 * via the {@link OperationExecutor}.
	 */
	protected void requestRewind() {
		producer.getOperationExecutor().requestRewind();
	}

	public void selectTags(Set<Long> tags) {
		producer.getOperationExecutor().selectTags(tags);
	}

	protected abstract void rePrepare() throws Exception;

	@Override
	public void prepare() throws Exception {
		producer.prepare();
	}

	protected void resetTypeTree(PortDescriptor<? extends Producer, ?> portDescriptor, TypeTree typetree) {
		// Overrides the cached tree for this port until the next prepare clears it.
		producer.resetTypeTree(portDescriptor, typetree);
	}

	@Override
	public boolean isInFinalState() {
		return true;
	}

	@Override
	public void updateSelectedTags(Set<Long> tags) {
	}

	@Override
	public void addObserver(Observer<Event> observer) {
		producer.addObserver(observer);
	}

	@Override
	public void addObserver(Observer<Event> observer, Filter filter) {
		producer.addObserver(observer, filter);
	}

	@Override
	public void removeObserver(Observer<Event> observer) {
		producer.removeObserver(observer);
	}

	@Override
	public void removeObserver(Observer<Event> observer, Filter filter) {
		producer.removeObserver(observer, filter);
	}

	protected void fireEvent(Event event) {
		producer.fireEvent(event);
	}
}
