package de.milaro.core.datahandling;

import de.milaro.core.datahandling.pipelines.OperationExecutor;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.util.Set;

public class PortDescriptor<O extends Operator, T> {
	private O operator;

	/**
	 * The opposed output port must carry the same type parameter T as this port.
	 */
	private PortDescriptor<? extends Producer, T> opposedPort;

	private Producer opposedProducer;

	private Class<T> Type;

	private T data;

	/**
	 * Held by reference as passed to setTags; null until set.
	 */
	private Set<Long> tags;

	private boolean isAvailable;

	private boolean isModified;

	private OperationExecutor executor;

	/**
	 * @param operator
	 *            The {@link Operator} this port belongs to.
	 * @param type
	 *            Data type of the handled data.
	 */
	public PortDescriptor(O operator, Class<T> type) {
		super();
		this.operator = operator;
		this.Type = type;
		// A new port holds no data and counts as neither available nor modified until the executor
		// updates it.
		isAvailable = false;
		isModified = false;
	}

	/**
	 * @return The {@link Operator} this port belongs to.
	 */
	public O getOperator() {
		return operator;
	}

	/**
	 * @return Data type of the handled data.
	 */
	public Class<?> getType() {
		return this.Type;
	}

	/**
	 * Returns the data contained in the port.
	 * 
	 * @return The data contained in the port.
	 */
	public T getData() {
		// Reading counts as use: every getData call marks the port modified, not only setData.
		isModified = true;
		return data;
	}

	/**
	 * Sets the port's data.
	 * 
	 * @param data
	 */
	public void setData(T data) {
		isModified = true;
		this.data = data;
	}

	/**
	 * @return If the port currently contains data.
	 */
	public boolean isAvailable() {
		return isAvailable;
	}

	/**
	 * Should be used by the {@link OperationExecutor} to update availability of
	 * the port.
	 * 
	 * @param isAvailable
	 */
	public void setAvailable(boolean isAvailable) {
		this.isAvailable = isAvailable;
	}

	/**
	 * Sets he {@link OperationExecutor} who is responsible for the
	 * {@link Operator}.
	 * 
	 * @param executor
	 */
	public void setExecutor(OperationExecutor executor) {
		this.executor = executor;
	}

	/**
	 * Returns the assigned executor.
	 * 
	 * @return executor
	 */
	public OperationExecutor getExecutor() {
		return executor;
	}

	/**
	 * Should be called by the {@link OperationExecutor} to update modification
	 * status of the port and its data.
	 * 
	 * @param isModified
	 */
	public void setModified(boolean isModified) {
		this.isModified = isModified;
	}

	/**
	 * @return If the port has been used since its availability/modification
	 *         status has been updated.
	 */
	public boolean isModified() {
		return isModified;
	}

	/**
	 * Should be called by the {@link OperationExecutor} to update information
	 * about the opposed {@link Operator} and its port.
	 * 
	 * @param opposedPort
	 * @param opposedProducer
	 */
	public void setOpposedProducerInformation(
			PortDescriptor<? extends Producer, T> opposedPort,
			Producer opposedProducer) {
		this.opposedPort = opposedPort;
		this.opposedProducer = opposedProducer;
	}

	public TypeTree getOpposedTypeTree() {
		// Returns null until setOpposedProducerInformation has supplied a producer. Only the
		// producer is checked, so a null opposed port is passed on to getTypeTree.
		if (opposedProducer != null)
			return opposedProducer.getTypeTree(opposedPort);
		else
			return null;
	}

	@Override
	public String toString() {
		return "Portdescriptor of " + operator + " with data " + data;
	}

	public Set<Long> getTags() {
		return tags;
	}
	
	public void setTags(Set<Long> tags) {
		this.tags = tags;
	}
}
