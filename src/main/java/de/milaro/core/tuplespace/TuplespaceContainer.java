package de.milaro.core.tuplespace;

/**
 * superclass for tuplespace container offering timeout and leasetime methods
 * for customizing the duration and behavior of tuplespace operations, while providing a closable interface.
 * 
 */
public abstract class TuplespaceContainer {
  /**
   * Default timeout is 10000 ms, i.e. 10 seconds. Default lease is Long.MAX_VALUE.
   */
  protected static final long DEFAULT_LEASETIME = Long.MAX_VALUE;
  protected static final long DEFAULT_TIMEOUT = 10000;
  protected final long timeout, leaseTime;

  //TODO remove default implementations to enforce parameters for custom timeouts etc
  public TuplespaceContainer() {
    this(DEFAULT_TIMEOUT, DEFAULT_LEASETIME);
  }

  /**
   * constant timeout value. the lower, the sooner a potential deadlock in
   * concurrent take/write operations is detected.
   * 
   * @param timeout default timeout for synchronous operations in milliseconds
   */
  public TuplespaceContainer(long timeout) {
    this(timeout, DEFAULT_LEASETIME);
  }

  /**
   * The order is timeout first, then leaseTime. Subclass constructors passing them positionally
   * must keep that order.
   */
  public TuplespaceContainer(long timeout, long leaseTime) {
    this.timeout = timeout;
    this.leaseTime = leaseTime;
  }

  public long getTimeout() {
    return timeout;
  }

  public long getLeaseTime() {
    return leaseTime;
  }

  /**
   * shall be implemented to disconnect/deinit the tuplespace-based object and
   * free remaining tuplespace entries (own tuple sets), and unregister event listeners etc
   */
  public abstract void close();

}
