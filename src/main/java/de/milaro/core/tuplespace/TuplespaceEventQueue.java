package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;

import java.util.concurrent.TimeoutException;

/**
 * tuplespace queue used as event queue: readers do not remove elements,
 * each reader keeps its own index of the next event to read and skips
 * elements that are no longer present.
 */
public class TuplespaceEventQueue extends TuplespaceQueue {
  /**
   * Long.MAX_VALUE until initEventQueueReader runs. Before that, readNextEvent normally finds
   * nothing and returns null.
   */
  private long nextEventIndexToRead = Long.MAX_VALUE;

  public TuplespaceEventQueue(Tuplespace space, String queueName, Tree id)
      throws TuplespaceException {
    super(space, queueName, id);
  }

  public TuplespaceEventQueue(Tuplespace space, String queueName, Tree id, long timeout)
      throws TuplespaceException {
    super(space, queueName, id, timeout);
  }

  public TuplespaceEventQueue(Tuplespace space, String queueName, Tree id, long timeout, long leaseTime)
      throws TuplespaceException {
    super(space, queueName, id, timeout, leaseTime);
  }

  public void initEventQueueReader() throws TuplespaceException, TimeoutException {
    initEventQueueReader(timeout);
  }

  /**
   * Slot 3 of the queue tuple holds the last index. Reading starts just after it, so only later
   * events are seen. For example, end 7 means the first read is index 8.
   */
  public void initEventQueueReader(long timeout) throws TuplespaceException, TimeoutException {
    InnerNode queue = (InnerNode) space.read(queueQueryTuple, timeout);
    if (queue == null) { throw new TimeoutException("queue tuple read timed out"); }

    long end = Long.parseLong(((LeafNode) queue.getSubTree(3)).getUTF8Data());
    nextEventIndexToRead = end + 1;
  }

  public Tree readNextEvent() throws TuplespaceException, TimeoutException {
    return readNextEvent(timeout);
  }

  /**
   * Never waits for a new event, since timeout only bounds the queue-tuple read. Null means
   * nothing is available up to end + 1.
   */
  public Tree readNextEvent(long timeout) throws TuplespaceException, TimeoutException {
    InnerNode temp = new InnerNode(queueElemName, id, new LeafNode(Long.toString(nextEventIndexToRead)),
        new LeafNode("?"));
    InnerNode ret = (InnerNode) space.readIfExists(temp);
    if (ret == null) {
      // no element at the expected index (it may have been removed):
      // fetch queue tuple and advance up to the current end of the queue
      InnerNode queue = (InnerNode) space.read(queueQueryTuple, timeout);
      if (queue == null) { throw new TimeoutException("queue tuple read timed out"); }

      long end = Long.parseLong(((LeafNode) queue.getSubTree(3)).getUTF8Data());
      // Probes each following index up to end + 1. For example, next 5, end 8, only 8 present:
      // probes 6, 7, 8, returns it, next becomes 9.
      while (ret == null && nextEventIndexToRead <= end) {
        nextEventIndexToRead++;
        ((LeafNode) temp.getSubTree(2)).setUTF8Data(Long.toString(nextEventIndexToRead));
        ret = (InnerNode) space.readIfExists(temp);
      }
    }

    if (ret != null) {
      // Moves past the returned element so it is not delivered twice.
      nextEventIndexToRead++;
      return ret.getSubTree(3);
    } else {
      return null;
    }
  }
}
