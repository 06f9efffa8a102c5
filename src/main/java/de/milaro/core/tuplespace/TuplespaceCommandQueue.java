/*
 * Adds result tuples to a TuplespaceQueue. A worker that has read an element writes <":" +
 * queueName + "-queue-elem-result", id, index, result>, and the producer reads or takes that
 * result by the element index. The index is stored as its decimal string, so a result for element
 * 42 is matched by the leaf "42". Blocking variants throw TimeoutException when the space returns
 * null, and the IfExists variants return null instead.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

/**
 * extension of tuplespace queue to result queues:
 * for every element being read from the queue, a command result can be stored
 * under the same id as the queue itself, indexed by the element's position.
 * thus, this implementation provides the means to use a tuplespace queue as a generic command queue, with
 * results.
 */
public class TuplespaceCommandQueue extends TuplespaceQueue {
  private static final String QUEUE_ELEM_RESULT_NAME = "-queue-elem-result";

  private final LeafNode queueElemResultName;

  /**
   * Pattern matching every result of this queue regardless of index and value; used to drain
   * results on deinit.
   */
  private final InnerNode queueElemResultQueryTuple;

  public TuplespaceCommandQueue(Tuplespace space, String queueName, Tree id)
      throws TuplespaceException {
    // Uses the container defaults, a 10000 ms timeout and a Long.MAX_VALUE lease.
    this(space, queueName, id, DEFAULT_TIMEOUT, DEFAULT_LEASETIME);
  }

  public TuplespaceCommandQueue(Tuplespace space, String queueName, Tree id, long timeout)
      throws TuplespaceException {
    this(space, queueName, id, timeout, DEFAULT_LEASETIME);
  }

  public TuplespaceCommandQueue(Tuplespace space, String queueName, Tree id,
      long timeout, long leaseTime) throws TuplespaceException {
    super(space, queueName, id, timeout, leaseTime);
    queueElemResultName = new LeafNode(":" + queueName + QUEUE_ELEM_RESULT_NAME);
    queueElemResultQueryTuple = new InnerNode(queueElemResultName, this.id, new LeafNode("?"), new LeafNode("?"));
  }

  @Override
  public void deinitQueue(long timeout) throws TuplespaceException {
    // The queue itself is torn down first; then the remaining results are taken one by one until
    // takeIfExists finds none.
    super.deinitQueue(timeout);
    while (space.takeIfExists(queueElemResultQueryTuple) != null) {
      //remove everything
    }
  }

  public void writeResult(Tree result) throws TuplespaceException {
    writeResult(result, leaseTime);
  }

  /**
   * The index comes from getLastReadElem() at call time, so the result is attached to whatever
   * element the queue reports as last read when this is called.
   */
  public void writeResult(Tree result, long leaseTime) throws TuplespaceException {
    //create result tuple: <name, id, elemIndex, result>
    InnerNode temp = new InnerNode(queueElemResultName, id, new LeafNode(Long.toString(getLastReadElem())), result);
    space.write(temp, leaseTime);
  }

  public Tree takeResult(long elementIndex) throws TuplespaceException, TimeoutException {
    return takeResult(elementIndex, getTimeout());
  }

  public Tree takeResult(long elementIndex, long timeout) throws TuplespaceException, TimeoutException {
    InnerNode temp = new InnerNode(queueElemResultName, id, new LeafNode(Long.toString(elementIndex)), new LeafNode("?"));
    // take removes the result, so a second takeResult for the same index waits until another
    // result is written.
    InnerNode result = (InnerNode) space.take(temp, timeout);
    if (result == null) { throw new TimeoutException("result take timed out"); }

    // Only the result payload at index 3 is returned, not the whole tuple.
    return result.getSubTree(3);
  }

  public Tree takeResultIfExists(long elementIndex) throws TuplespaceException {
    InnerNode temp = new InnerNode(queueElemResultName, id, new LeafNode(Long.toString(elementIndex)), new LeafNode("?"));
    InnerNode result = (InnerNode) space.takeIfExists(temp);
    if (result == null) { return null; }

    return result.getSubTree(3);
  }

  public Tree readResult(long position) throws IOException, TimeoutException {
    return readResult(position, getTimeout());
  }

  public Tree readResult(long position, long timeout) throws IOException, TimeoutException {
    try {
      //create result tuple: <name, id, position, ANY>
      InnerNode temp = new InnerNode(queueElemResultName, id, new LeafNode(Long.toString(position)), new LeafNode("?"));
      // read leaves the result in place so it can be read again; tuplespace errors are rethrown as
      // IOException here, unlike the take methods.
      InnerNode result = (InnerNode) space.read(temp, timeout);
      if (result == null) { throw new TimeoutException("result read timed out"); }

      return result.getSubTree(3);
    } catch (TuplespaceException e) {
      throw new IOException("Tuplespace error", e);
    }
  }

  public Tree readResultIfExists(long position) throws IOException {
    try {
      //create result tuple: <name, id, position, ANY>
      InnerNode temp = new InnerNode(queueElemResultName, id, new LeafNode(Long.toString(position)), new LeafNode("?"));
      // Non-blocking; returns null when no result for this position exists yet.
      InnerNode result = (InnerNode) space.readIfExists(temp);
      if (result == null) { return null; }

      return result.getSubTree(3);
    } catch (TuplespaceException e) {
      throw new IOException("Tuplespace error", e);
    }
  }
}
