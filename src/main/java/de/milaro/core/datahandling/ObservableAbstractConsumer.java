package de.milaro.core.datahandling;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.datahandling.pipelines.OperationExecutor;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.Set;

/**
 * The {@link ObservableAbstractConsumer} base class should be used when
 * implementing {@link Consumer}s.
 * 
 * It provides some standard functionality (for example on handling the
 * {@link de.milaro.core.datahandling.pipelines.OperationExecutor}) and
 * simplifies definition of {@link Consumer}s.
 * 
 * {@link Processor}s should rather use an
 * {@link ObservableAbstractProcessor}.
 */
public abstract class ObservableAbstractConsumer implements Consumer,
		Observable<Event> {

	/**
	 * Holds the port, executor and observer bookkeeping for this consumer. Its own execute,
	 * cleanup and start do nothing, so the real work stays in the enclosing subclass.
	 */
	private class AbstractProcessorAdapter extends ObservableAbstractProcessor {

		@Override
		public void rePrepare() throws Exception {
			// Reached through prepare: the adapter clears its type tree cache first, then this
			// calls the subclass.
			ObservableAbstractConsumer.this.rePrepare();
			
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
			// This consumer registers no output ports on the adapter, so getTypeTree rejects any
			// port before reaching this.
			return null;
		}
		
		@Override
		public void requestReset() {
			super.requestReset();
		}
		
		@Override
		public void updateSelectedTags(Set<Long> tags) {
			// Forwards tag updates so an override of updateSelectedTags in the subclass takes
			// effect.
			ObservableAbstractConsumer.this.updateSelectedTags(tags);
		}
		
		@Override
		public void fireEvent(Event event) {
			super.fireEvent(event);
		}

		@Override
		public void start() {
		}
	}

	/**
	 * Created with the instance, so the delegating methods below never see a null adapter.
	 */
	private AbstractProcessorAdapter consumer = new AbstractProcessorAdapter();

	/**
	 * Adds an input port to the consumer.
	 * 
	 * @param name
	 *            Name of the input port
	 * @param pd
	 *            Port descriptor
	 */
	protected void addInputPort(String name,
			PortDescriptor<? extends Consumer, ?> pd) {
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

	@Override
	public Object getConfigurator() {
		// Returns the consumer itself, not the adapter, so configuration targets the subclass.
		return this;
	}

	/**
	 * Triggers a reset of this {@link Consumer}'s input and its predecessors
	 * via the {@link OperationExecutor}.
	 */
	protected void requestReset() {
		// Before the operator is in a pipeline there is nothing to reset; it is prepared when added.
		if (consumer.getOperationExecutor() != null)
			consumer.getOperationExecutor().requestReset();
	}

	/**
	 * Triggers a rewind of this {@link Consumer}'s input and its predecessors
	 * via the {@link OperationExecutor}.
	 */
	protected void requestRewind() {
		consumer.getOperationExecutor().requestRewind();
	}

	public void selectTags(Set<Long> tags) {
		consumer.getOperationExecutor().selectTags(tags);
	}
	
	protected abstract void rePrepare();

	@Override
	public void prepare() throws Exception {
		consumer.prepare();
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
		consumer.addObserver(observer);
	}

	@Override
	public void addObserver(Observer<Event> observer, Filter filter) {
		consumer.addObserver(observer, filter);
	}

	@Override
	public void removeObserver(Observer<Event> observer) {
		consumer.removeObserver(observer);
	}

	@Override
	public void removeObserver(Observer<Event> observer, Filter filter) {
		consumer.removeObserver(observer, filter);
	}

	protected void fireEvent(Event event) {
		consumer.fireEvent(event);
	}
}
