package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.timeout.MethodTimeout;
import de.milaro.core.base.event.Observable;

import java.util.ArrayList;

/**
 * Tuplespace interface
 * <br/>
 * interface for tuplespace implementation,
 * can be accessed directly or remotely.
 * supports transactions grouping a set of simple operations
 * (specifically, read, write, and take operations).
 * 
 */
public interface Tuplespace extends Observable<TuplespaceEvent> {

  /**
   * writes tuple to tuplespace
   * 
   * @param expression
   * @throws TuplespaceException
   */
  public void write(Tree expression) throws TuplespaceException;

  /**
   * writes tuple to tuplespace with time bound
   * 
   * @param expression
   * @param leaseTime
   * @throws TuplespaceException
   */
  public void write(Tree expression, long leaseTime)
      throws TuplespaceException;

  /**
   * blocks until tuple (given by pattern) is read from tuplespace and returned.
   *
   * @param pattern pattern to match again tuplespace internal tuples
   * @return matched tuple, null if canceled
   * @throws TuplespaceException
   */
  @MethodTimeout(value = Long.MAX_VALUE)
  public Tree read(Tree pattern) throws TuplespaceException;

  /**
   * blocks until tuple (given by pattern) is read from tuplespace, a timeout
   * occurs or it is canceled,
   * and null is returned if canceled. Timeout is measured in milliseconds.
   * generally similar to read(Tree) but with timeout.
   * 
   * @param pattern
   * @param timeoutMS timeout in milliseconds
   * @return
   * @throws TuplespaceException
   */
  @MethodTimeout(value = Long.MAX_VALUE)
  public Tree read(Tree pattern, long timeoutMS)
      throws TuplespaceException;

  /**
   * if tuple (given by pattern) is present in tuplespace, it is returned,
   * else null.
   * like read(Tree) but non-blocking.
   * 
   * @param pattern
   * @return matched tuple or null
   * @throws TuplespaceException
   */
  public Tree readIfExists(Tree pattern) throws TuplespaceException;

  /**
   * similar to read(Tree), but removes object from tuplespace on read operation,
   * i.e. this is an atomic removal request.
   * 
   * @param pattern
   * @return matched tuple, null if canceled
   * @throws TuplespaceException
   */
  @MethodTimeout(value = Long.MAX_VALUE)
  public Tree take(Tree pattern) throws TuplespaceException;

  /**
   * similar to read(Tree, long), but removes object from tuplespace
   * on read operation.
   * 
   * @param pattern
   * @param timeout in milliseconds
   * @return
   * @throws TuplespaceException
   */
  @MethodTimeout(value = Long.MAX_VALUE)
  public Tree take(Tree pattern, long timeout)
      throws TuplespaceException;

  /**
   * similar to readIfExists(Tree), but removes object from tuplespace
   * on read operation.
   * 
   * @param pattern
   * @return matched tuple or null
   * @throws TuplespaceException
   */
  public Tree takeIfExists(Tree pattern) throws TuplespaceException;

  /**
   * scans tuplespace for internal tuples
   * and returns them as list
   * 
   * @return list of tuples
   * @throws TuplespaceException
   */
  public ArrayList<Tree> scan() throws TuplespaceException;

  /**
   * Variant of scan() whose maxElements argument bounds how many tuples are returned.
   */
  public ArrayList<Tree> scan(int maxElements)
      throws TuplespaceException;

  /**
   * scans tuplespace for internal tuples that match a pattern
   * and returns them as list, tuples are not removed from tuplespace
   * 
   * @return list of tuples
   * @throws TuplespaceException
   */
  public ArrayList<Tree> scan(Tree pattern)
      throws TuplespaceException;

  /**
   * Variant of scan(Tree) whose maxElements argument bounds how many matching tuples are returned.
   */
  public ArrayList<Tree> scan(Tree pattern, int maxElements)
      throws TuplespaceException;

  @NoProperty
  public long getUID() throws TuplespaceException;

  public long addUID(long n) throws TuplespaceException;
  
  public long releaseUID(long n) throws TuplespaceException;

  /**
   * Starts a transaction that groups the following read, write and take operations, as described
   * for this interface. The transaction ends with commitTransaction or abortTransaction.
   */
  public void newTransaction() throws TuplespaceException;

  /**
   * Makes the grouped operations of the open transaction take effect together.
   */
  public void commitTransaction() throws TuplespaceException;

  /**
   * Drops the grouped operations of the open transaction instead of committing them.
   */
  public void abortTransaction() throws TuplespaceException;
  
  //deletes all tuples
  public void resetSpace() throws TuplespaceException;
}
