package de.milaro.core.base.infrastructure;

/**
 * Checked exception of the infrastructure; its type tells known causes apart.
 */
public class InfrastructureException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public enum Type {
		/** the infrastructure is not running */
		NOT_RUNNING,
		/** a pattern was given where a single device is needed */
		IS_PATTERN
	}
	
	private Type type;
	
	public InfrastructureException(String message) {
		super(message);
	}
	
	public InfrastructureException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public InfrastructureException(Throwable cause) {
		super(cause);
	}
	
	public InfrastructureException setType(Type type) {
		this.type = type;
		return this;
	}
	
	public Type getType() {
		return type;
	}
}
