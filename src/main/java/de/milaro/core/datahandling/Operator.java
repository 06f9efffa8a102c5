package de.milaro.core.datahandling;

import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.datahandling.pipelines.OperationExecutor;

import java.util.Set;

/**
 * The interface every operation in the pipeline system needs to implement.
 * 
 */
public interface Operator {

	/**
	 * Event requesting a pipeline action such as preparation, rewinding or
	 * tag selection.
	 */
	public static final class PipelineRequestEvent extends
			AbstractTypedEvent<PipelineRequestEvent.RequestType> {

		/**
		 * Stays null for events built from a RequestType alone, including a Selection event made
		 * that way.
		 */
		private Set<Long> tags;

		/**
		 * Type of pipeline configuration:
		 * <ul>
		 * <li>{@link #PrepareNeeded}
		 * <li>{@link #RewindNeeded}
		 * <li>{@link #Selection}
		 * </ul>
		 *
		 */
		public static enum RequestType {
			/**
			 * Only Selection events built from a tag set carry tags.
			 */
			PrepareNeeded, RewindNeeded, Selection
		}

		/**
		 * Creates a new {@link PipelineRequestEvent} with the given type.
		 * 
		 * @param type
		 */
		public PipelineRequestEvent(RequestType type) {
			super(type);
		}

		/**
		 * Creates a new {@link PipelineRequestEvent} of type
		 * {@link RequestType#Selection} and sets the given tags.
		 * 
		 * @param tags
		 */
		public PipelineRequestEvent(Set<Long> tags) {
			super(RequestType.Selection);
			// Keeps the caller's set by reference, so later changes to that set show through
			// getTags.
			this.tags = tags;
		}

		public Set<Long> getTags() {
			return tags;
		}
		
	}

	/**
	 * Shared constant built from a type alone, so its tags are null.
	 */
	public static final PipelineRequestEvent PREPARENEEDEDEVENT = new PipelineRequestEvent(
			PipelineRequestEvent.RequestType.PrepareNeeded);

	/**
	 * Shared constant built from a type alone, so its tags are null.
	 */
	public static final PipelineRequestEvent REWINDNEEDED = new PipelineRequestEvent(
			PipelineRequestEvent.RequestType.RewindNeeded);

	/**
	 * Re-prepares availability of this operation.
	 * 
	 * @throws Exception
	 */
	public void prepare() throws Exception;

	/**
	 * Executes this operation.
	 * 
	 * This method has to be implemented by each operation.
	 * 
	 * @return The execution's (estimated) time.
	 * @throws Exception
	 */
	public long execute() throws Exception;

	/**
	 * Does a cleanup of any tainted temporary data.
	 */
	public void cleanup();

	/**
	 * @return The operation's {@link OperationExecutor} that handles and
	 *         triggers its execution.
	 */
	public OperationExecutor getOperationExecutor();

	/**
	 * Sets the operation's {@link OperationExecutor} that handles and triggers
	 * its execution.
	 * 
	 * @param operationExecutor
	 */
	public void setOperationExecutor(OperationExecutor operationExecutor);

	/**
	 * Returns the object used to configure this operator.
	 * 
	 * @return a configurator
	 */
	public Object getConfigurator();

	/**
	 * Returns whether the operation is in a finalized state. For example
	 * however an operation may not be in final state if it is currently
	 * streaming data.
	 * 
	 * @return If (currently) an operation writes to its output ports via
	 *         streaming.
	 */
	public boolean isInFinalState();

	/**
	 * Updates the currently selected set of measurment tags for this operator.
	 * 
	 * @param tags
	 */
	public void updateSelectedTags(Set<Long> tags);

	/**
	 * Starts the operator.
	 */
	public void start();
}
