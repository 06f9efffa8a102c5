/*
 * Publishes a plain Java object as a device in a tuplespace: its getter values become property
 * entries, events from its generic observer become event tuples, and commands read from a command
 * queue are invoked on it reflectively, with a result written back for each. Construction either
 * connects to a remote space through a network proxy or uses a given one, then builds per-id
 * command, property, device-property, event and command-history structures. init() readies them,
 * publishes the first property values, starts three daemon threads and writes the status, class
 * and instance tuples. The threads are woken through blocking queues that carry signal tokens or
 * event content. close() sets the shutdown flag, withdraws the published tuples, tears down the
 * structures and interrupts the threads.
 */
package de.milaro.core.tuplespace;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.descriptor.ParameterDescriptor;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.event.generic.GenericObserver;
import de.milaro.core.base.event.generic.GenericObserverEvent;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;
import de.milaro.core.base.util.Toolbox;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClient;
import de.milaro.core.pojop.PublisherClientProxy;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each publisher instance is bound to one target object and one id; that id keys every tuple and
 * structure it writes, so publishers with different ids can share one space.
 */
public class TuplespacePublisher implements Observer<GenericObserverEvent> {

  private static final Logger LOGGER = LogManager.getLogger(TuplespacePublisher.class);

  private final Object object;
  private final ClassDescriptor classDescriptor;
  private final GenericObserver<?> genericObserver;
  private final ClassLoader classLoader;
  private final Tuplespace space;
  private final TuplespaceCommandQueue commandQueue;
  private final TuplespaceSynchronizedMap propertyMap;
  private final TuplespaceEventQueue eventQueue;
  private final String id;
  private final PropertyMap devicePropertyMap;
  private final TuplespaceSynchronizedMap tsDevicePropertyMap;

  /**
   * Ten seconds. The constructors that take no timeout also pass this value on as the timeout.
   */
  private static final long DEFAULT_EVENT_LEASETIME = 10000;
  /**
   * 1000 * 60 * 30 = 1,800,000 ms, which is thirty minutes per command-history entry.
   */
  private static final long DEFAULT_COMMAND_HISTORY_LEASETIME = 1000 * 60 * 30;

  /**
   * With this default the refresh thread's poll practically never times out, so properties are
   * refreshed only when notify() signals it.
   */
  private static final long DEFAULT_REFRESH_TIME = Long.MAX_VALUE;

  // lease time of an entry in the command history tuplespace; values <= 0 write no entry
  private TuplespaceQueue commandHistoryQueue = null;
  private long commandHistoryQueueLease = DEFAULT_COMMAND_HISTORY_LEASETIME;

  /**
   * Used for every tuplespace structure built here, for each event push and for taking the
   * instance tuple in close().
   */
  private final long timeout;

  private final long eventLeaseTime;

  private final long refreshTime;

  /**
   * Passed to observer creation and to every object-to-Tree conversion, so results, properties and
   * events all follow the same conversion mode.
   */
  private final boolean explicit;
  /**
   * The three queues hand work to the threads: the first two carry only wake-up tokens whose
   * values are ignored, and the third carries real event content in arrival order.
   */
  private final BlockingQueue<Object> refreshPropertiesBlockingQueue;
  private final BlockingQueue<Object> newCommandBlockingQueue;
  private final BlockingQueue<Tree> newEventBlockingQueue;
  /**
   * Template whose "?" slot lets takeIfExists match this id's status tuple whatever its current
   * value.
   */
  private final InnerNode statusTuple;

  /**
   * Polled by all three thread loops and checked when they are interrupted, so an interrupt after
   * close() is not logged as an error.
   */
  private boolean shutdownRequested = false;

  private Thread eventListenThread, refreshThread, eventPushThread;

  /**
   * The public constructors form a chain that fills in defaults and ends in the private
   * constructor; host/port variants connect over the network, while Tuplespace variants use the
   * given space.
   */
  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final String host, final int port)
      throws TuplespaceException {
    this(object, id, devicePropertyMap, host, port, true);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap propertyMap, final Tuplespace space)
      throws TuplespaceException {
    this(object, id, propertyMap, space, true);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final String host, final int port,
      final boolean explicit) throws TuplespaceException {
    this(object, id, devicePropertyMap, host, port, explicit, DEFAULT_EVENT_LEASETIME);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final Tuplespace space,
      final boolean explicit) throws TuplespaceException {
    this(object, id, devicePropertyMap, space, explicit, DEFAULT_EVENT_LEASETIME);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final String host, final int port,
      final boolean explicit, final long timeout) throws TuplespaceException {
    // Supplies Long.MAX_VALUE as the lease time of the command, property and event structures.
    this(object, id, devicePropertyMap, host, port, explicit, timeout, Long.MAX_VALUE);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final Tuplespace space,
      final boolean explicit, final long timeout) throws TuplespaceException {
    this(object, id, devicePropertyMap, space, explicit, timeout, Long.MAX_VALUE);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final String host, final int port,
      final boolean explicit, final long timeout, final long leaseTime) throws TuplespaceException {
    this(object, id, devicePropertyMap, host, port, explicit, timeout, leaseTime, DEFAULT_EVENT_LEASETIME);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final Tuplespace space,
      final boolean explicit, final long timeout, final long leaseTime) throws TuplespaceException {
    this(object, id, devicePropertyMap, space, explicit, timeout, leaseTime, DEFAULT_EVENT_LEASETIME);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final String host, final int port,
      final boolean explicit, final long timeout, final long leaseTime, final long eventLeaseTime)
      throws TuplespaceException {
    this(object, id, devicePropertyMap, host, port, explicit, timeout, leaseTime, eventLeaseTime, DEFAULT_REFRESH_TIME);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final Tuplespace space,
      final boolean explicit, final long timeout, final long leaseTime, final long eventLeaseTime) throws TuplespaceException {
    this(object, id, devicePropertyMap, space, explicit, timeout, leaseTime, eventLeaseTime, DEFAULT_REFRESH_TIME);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final String host, final int port,
      final boolean explicit, final long timeout, final long leaseTime, final long eventLeaseTime, final long refreshTime)
      throws TuplespaceException {
    this(object, id, devicePropertyMap, host, port, null, explicit, timeout, leaseTime, eventLeaseTime, refreshTime);
  }

  public TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final Tuplespace space,
      final boolean explicit, final long timeout, final long leaseTime, final long eventLeaseTime, final long refreshTime)
      throws TuplespaceException {
    // The host is null and the port 0 because the given space is used and no connection is opened.
    this(object, id, devicePropertyMap, null, 0, space, explicit, timeout, leaseTime, eventLeaseTime, refreshTime);
  }

  /**
   * Does all the real set-up: the network connection is opened only when space is null, and a
   * failed connection becomes a TuplespaceException that names the host and port.
   */
  private TuplespacePublisher(final Object object, final String id, final PropertyMap devicePropertyMap, final String host, final int port,
      final Tuplespace space, final boolean explicit, final long timeout, final long leaseTime, final long eventLeaseTime,
      final long refreshTime) throws TuplespaceException {
    this.object = object;
    this.classDescriptor = ClassDescriptorCache.getClassDescriptor(object.getClass());

    this.explicit = explicit;
    this.classLoader = object.getClass().getClassLoader();
    this.devicePropertyMap = devicePropertyMap;
    this.timeout = timeout;
    this.eventLeaseTime = eventLeaseTime;
    this.refreshTime = refreshTime;
    refreshPropertiesBlockingQueue = new LinkedBlockingQueue<Object>();
    newCommandBlockingQueue = new LinkedBlockingQueue<Object>();
    newEventBlockingQueue = new LinkedBlockingQueue<Tree>();
    // May yield null, so init() and close() only register or remove this observer when it exists.
    genericObserver = GenericObserver.createGenericObserver(object, explicit);
    this.id = id;
    if (space == null) {
      try {
        this.space = PublisherClientProxy.createProxy(Tuplespace.class, new NetworkPublisherClient(host, port));
      }
      catch (final PublisherClient.PublisherClientException e1) {
        throw new TuplespaceException("cannot connect to tuplespace on " + host + " port " + port, e1);
      }
    }
    else {
      this.space = space;
    }

    // Every structure is named and keyed by the id as a Tree, which keeps one publisher's tuples
    // apart from another's in a shared space.
    commandQueue = new TuplespaceCommandQueue(this.space, "command", Tree.fromObject(this.id), timeout, leaseTime);
    propertyMap = new TuplespaceSynchronizedMap(this.space, "property", Tree.fromObject(this.id), timeout, leaseTime);
    tsDevicePropertyMap = new TuplespaceSynchronizedMap(this.space, "device-property", Tree.fromObject(this.id), timeout, leaseTime);
    eventQueue = new TuplespaceEventQueue(this.space, "event", Tree.fromObject(this.id), timeout, leaseTime);
    // No lease is given here; checkNewCommands passes commandHistoryQueueLease on each push
    // instead.
    commandHistoryQueue = new TuplespaceQueue(this.space, "command-history", Tree.fromObject(this.id), timeout);
    statusTuple = new InnerNode(new LeafNode(":status"), Tree.fromObject(this.id), new LeafNode("?"));

    // init() runs last so all final fields are set before threads start or observers fire.
    init();
  }

  /**
   * Structures must be initialised before the first property refresh writes to them, and
   * properties are published before any thread or observer can trigger a refresh.
   */
  private void init() throws TuplespaceException {
    commandQueue.initQueue();
    propertyMap.initMap();
    tsDevicePropertyMap.initMap();
    eventQueue.initQueue();
    commandHistoryQueue.initQueue();

    refreshProperties();
    try {
      // A timeout while writing device properties is wrapped so construction fails with a
      // TuplespaceException.
      refreshDeviceProperties();
    }
    catch (final TimeoutException e1) {
      throw new TuplespaceException(e1);
    }

    if (genericObserver != null) {
      // Events raised before the push thread starts simply wait in newEventBlockingQueue.
      genericObserver.addObserver(this);
    }

    eventListenThread = new Thread(new Runnable() {

      @Override
      public void run() {
        while (!shutdownRequested) {
          try {
            // A single token stands for any number of new commands, since checkNewCommands drains
            // the whole queue.
            newCommandBlockingQueue.take();
            checkNewCommands();
          }
          catch (final InterruptedException e) {
            // close() interrupts this thread after setting the flag, so only an interrupt without
            // shutdown is logged.
            if (!shutdownRequested) {
              LOGGER.error("take unexpectedly interrupted", e);
            }
          }
          catch (final TuplespaceException e) {
            LOGGER.error("error checking for new commands", e);
          }
        }
      }
    });
    eventListenThread.setName(id + " eventListenThread");
    eventListenThread.setDaemon(true);
    eventListenThread.start();

    refreshThread = new Thread(new Runnable() {

      @Override
      public void run() {
        while (!shutdownRequested) {
          try {
            // Whether the poll returns with a token or times out after refreshTime, every getter
            // is read again, so a finite refreshTime also gives periodic refreshes.
            refreshPropertiesBlockingQueue.poll(refreshTime, TimeUnit.MILLISECONDS);
            refreshProperties();
          }
          catch (final TuplespaceException e) {
            LOGGER.error("error refreshing properties", e);
          }
          catch (final InterruptedException e) {
            if (!shutdownRequested) {
              LOGGER.error("poll unexpectedly interrupted", e);
            }
          }
        }
      }
    });
    refreshThread.setName(id + " refreshThread");
    refreshThread.setDaemon(true);
    refreshThread.start();

    eventPushThread = new Thread(new Runnable() {

      @Override
      public void run() {
        while (!shutdownRequested) {
          try {
            final Tree eventContent = newEventBlockingQueue.take();
            // Each event tuple gets eventLeaseTime as its lease, separate from the lease of the
            // other structures.
            eventQueue.push(timeout, eventLeaseTime, eventContent);
          }
          catch (final TuplespaceException e) {
            LOGGER.error("TuplespaceQueue error while pushing event tuple", e);
          }
          catch (final InterruptedException e) {
            if (!shutdownRequested) {
              LOGGER.error("take unexpectedly interrupted", e);
            }
          }
          catch (final TimeoutException e) {
            LOGGER.error("TuplespaceQueue error while pushing event tuple", e);
          }
        }
      }
    });
    eventPushThread.setName(id + " eventPushThread");
    eventPushThread.setDaemon(true);
    eventPushThread.start();

    // A token is added only while the queue is empty, so a burst of command notifications
    // collapses into one wake-up of the command thread.
    commandQueue.addObserver(new Observer<TuplespaceEvent>() {
      @Override
      public void notify(final Observable<? extends TuplespaceEvent> sender, final TuplespaceEvent event, final Filter filter) {
        if (newCommandBlockingQueue.isEmpty()) {
          newCommandBlockingQueue.add(new Object());
        }
      }
    });

    // Set status tuple to active
    writeStatusTuple(new LeafNode("active"));
    // Written after the threads are running, so the device is announced only when it can already
    // take commands.
    writeDeviceClassInformation();
  }

  /**
   * The new lease applies to the next command taken; zero or a negative value turns history
   * writing off.
   */
  public void setCommandHistoryLease(final long millis) throws TuplespaceException {
    // setting command history lease time
    commandHistoryQueueLease = millis;
  }

  /**
   * Removes matching status tuples until none is left, so after the write this id has exactly one,
   * with a lease of Long.MAX_VALUE.
   */
  private void writeStatusTuple(final Tree exp) throws TuplespaceException {
    // Remove all status tuples for this publisher ID
    while (space.takeIfExists(statusTuple) != null) {
      ;
    }

    // writes the new status information
    final InnerNode newStatusTuple = new InnerNode(new LeafNode(":status"), Tree.fromObject(id), exp);
    space.write(newStatusTuple, Long.MAX_VALUE);
  }

  /**
   * Removes every copy of exp before writing it once more, so repeated calls never leave
   * duplicates.
   */
  private void rewrite(final Tree exp) throws TuplespaceException {
    while (space.takeIfExists(exp) != null) {
      ;
    }
    space.write(exp);
  }

  /**
   * Every tuple in the "implements" group for this device type is removed first, so interfaces
   * written by an earlier run do not linger before the current set is written.
   */
  private void writeDeviceClassInformation() throws TuplespaceException {

    // Write all implemented interfaces
    final Type deviceType = classDescriptor.getType();

    // Remove all previous occurrences
    final Tree interfaceExp = new InnerNode(Tree.fromObject(deviceType), new LeafNode("implements"), new LeafNode(
        "?"));
    while (space.takeIfExists(interfaceExp) != null) {
      ;
    }

    // Write all current interfaces
    for (final Class<?> clazz : Toolbox.getAllInterfaces(object.getClass(), null)) {
      rewrite(new InnerNode(Tree.fromObject(deviceType), new LeafNode("implements"), Tree.fromObject(new Type(clazz))));
    }

    // Write all method descriptions
    for (final MethodDescriptor md : classDescriptor.getMethodDescriptors()) {
      // A method reset() with void return yields a struct holding only the leaf reset;
      // setLevel(int) yields (setLevel int); getLevel() returning int yields (getLevel :returns
      // int).
      final InnerNode methodStruct = new InnerNode(new LeafNode(md.getName()));
      for (final ParameterDescriptor pd : md.getParameterDescriptors()) {
        methodStruct.add(Tree.fromObject(pd.getType()));
      }
      if (md.getGClass().getBaseClass() != void.class) {
        methodStruct.add(new LeafNode(":returns"));
        methodStruct.add(Tree.fromObject(new Type(md.getGClass().getBaseClass())));
      }

      // if the methodStruct contains only one element, methodTuple will contain
      // only this element, otherwise methodTuple will contain complete methodStruct
      final Tree methodTuple = methodStruct.getNumberOfSubTrees() == 1 ? methodStruct.getSubTree(0) : methodStruct;

      final InnerNode tuple = new InnerNode(new LeafNode(":device-class"), Tree.fromObject(deviceType), new LeafNode(
          ":method"), methodTuple);
      // Removes one earlier copy of this method tuple before writing, which keeps a repeated start
      // from doubling it.
      space.takeIfExists(tuple);
      space.write(tuple);

    }
    // The (":device", type, id) tuple is the one close() takes again.
    space.write(getInstanceTuple());

  }

  /**
   * Built afresh on each call from the class type and id, so init() and close() produce equal
   * tuples.
   */
  private Tree getInstanceTuple() {
    final Type deviceType = classDescriptor.getType();
    final Tree instanceTuple = new InnerNode(new LeafNode(":device"), Tree.fromObject(deviceType), Tree.fromObject(id));
    return instanceTuple;
  }

  @SuppressWarnings("unused")
  private void writeEnumType(final Class<?> bc) throws TuplespaceException {
    final String className = bc.getName();
    final InnerNode tuple = new InnerNode(new LeafNode(":datatype"), new LeafNode(className),
        new LeafNode("enum"), new LeafNode("?"));
    space.takeIfExists(tuple);
    final InnerNode enumTuple = new InnerNode();
    for (final Object elem : bc.getEnumConstants()) {
      enumTuple.add(new LeafNode(elem.toString()));
    }
    tuple.setSubTree(3, enumTuple);
    space.write(tuple);
  }

  @Override
  protected void finalize() throws Throwable {
    if (!shutdownRequested) {
      close();
    }
    super.finalize();
  }

  /**
   * Each teardown step catches its own TuplespaceException, so one failing step does not stop the
   * later ones; threads are interrupted last, after the shared structures are closed.
   */
  public void close() {
    // Shutdown threads
    shutdownRequested = true;

    if (genericObserver != null) {
      genericObserver.removeObserver(this);
    }

    // remove instance tuple
    try {
      // Waits at most timeout for the instance tuple that writeDeviceClassInformation wrote.
      space.take(getInstanceTuple(), timeout);
    }
    catch (final TuplespaceException e) {
      LOGGER.warn("TuplespaceException while getting instance tuple", e);
    }

    // Set status tuple to disabled
    try {
      // Replaces the "active" status with "disabled" for this id.
      writeStatusTuple(new LeafNode("disabled"));
    }
    catch (final TuplespaceException e) {
      LOGGER.warn("TuplespaceException while setting device status to disabled", e);
    }

    // deinit command history queue
    if (commandHistoryQueue != null) {
      try {
        commandHistoryQueue.deinitQueue();
      }
      catch (final TuplespaceException e) {
        LOGGER.warn("TuplespaceException while deinitializing command history queue and property map", e);
      }
      commandHistoryQueue.close();
    }

    // Deinit components
    try {
      commandQueue.deinitQueue();
    }
    catch (final TuplespaceException e) {
      LOGGER.warn("TuplespaceException while deinitializing command queue", e);
    }
    commandQueue.close();
    try {
      propertyMap.deinitMap();
    }
    catch (final TuplespaceException e) {
      LOGGER.warn("TuplespaceException while deinitializing property map", e);
    }
    propertyMap.close();
    try {
      tsDevicePropertyMap.deinitMap();
    }
    catch (final TuplespaceException e) {
      LOGGER.warn("TuplespaceException while deinitializing property map", e);
    }
    tsDevicePropertyMap.close();

    // Interrupt all threads
    eventListenThread.interrupt();
    // Interrupting unblocks take and poll; each loop then sees the flag and stops.
    eventPushThread.interrupt();
    refreshThread.interrupt();
  }

  /**
   * Called only from init(); a null devicePropertyMap means no device-property entries are written
   * at all.
   */
  private void refreshDeviceProperties() throws TuplespaceException, TimeoutException {

    if (devicePropertyMap == null) {
      return; // Nothing to do;
    }

    // Remove all previous entries
    tsDevicePropertyMap.removeAll();

    // Add new properties
    for (final Map.Entry<String, Tree> entry : devicePropertyMap.entrySet()) {
      tsDevicePropertyMap.put(Tree.fromObject(entry.getKey()), entry.getValue());
    }
  }

  /**
   * A getter that throws or cannot be reached is logged and skipped, and a timeout on one property
   * is only a warning, but a TuplespaceException ends the whole pass and reaches the caller.
   */
  private void refreshProperties() throws TuplespaceException {
    // write the properties
    for (final MethodDescriptor md : classDescriptor.getGetterMethodDescriptors()) {
      try {
        final Object returnValue = md.getMethod().invoke(object);
        // Stored under the getter's property name, so a later refresh overwrites the old value
        // instead of adding a new one.
        final Tree retexp = Tree.fromObject(returnValue, explicit);
        propertyMap.setValue(new LeafNode(md.getGetterName()), retexp);
      }
      catch (final IllegalAccessException e) {
        LOGGER.error("error while invoking method " + md.getName() + ": ", e);
      }
      catch (final InvocationTargetException e) {
        LOGGER.error("error while invoking method " + md.getName() + ": ", e);
      }
      catch (final TimeoutException e) {
        LOGGER.warn("timed out while trying to set " + md.getName() + " property", e);
      }
    }
  }

  /**
   * Pops commands until pop returns null, so one call handles every command queued so far and each
   * popped command gets one result written.
   */
  protected void checkNewCommands() throws TuplespaceException {
    try {
      // Returns at once when the queue is empty, so a stray wake-up token costs only one size
      // query.
      if (commandQueue.getSize() <= 0) {
        return;
      }
      for (Tree command = commandQueue.pop(); command != null; command = commandQueue.pop()) {
        // A history entry is the pair (command, current time in ms), written before the command
        // runs, so it is recorded even when the invocation fails.
        if (commandHistoryQueue != null && commandHistoryQueueLease > 0) {
          // write command history
          final Long time = new Long(System.currentTimeMillis());
          final InnerNode historyEntry = new InnerNode(command, Tree.fromObject(time, explicit));
          try {
            // Any failure here is only logged, so the history never blocks command execution.
            commandHistoryQueue.push(commandHistoryQueue.getTimeout(), commandHistoryQueueLease, historyEntry);
          }
          catch (final Exception e) {
            LOGGER.warn("error while writing command history entry", e);
          }
        }
        Tree result;
        try {
          result = SerializerHelper.invokeObjectMethod(object, classDescriptor, command, classLoader, new Hashtable<>())
              .toTree(explicit);
        }
        catch (final MethodInvocationException e) {
          // Failures are turned into result trees, so the caller still receives an answer and the
          // command is not retried.
          result = e.toTree(explicit, null, classLoader);
        }
        catch (final NoMatchingMethodFoundException e) {
          // we have to catch this, because otherwise the command is never kicked from the queue!
          result = e.toTree(explicit, null, classLoader);
        }
        // A null result, for example from a void method, is written as ":void", so every command
        // still has a reply.
        commandQueue.writeResult(result != null ? result : new LeafNode(":void"));
      }
    }
    catch (final TimeoutException e) {
      // A timeout drops out of the loop; remaining commands wait for the next wake-up token.
      LOGGER.warn("WARNING: timed out while trying to check for new commands ", e);
    }
  }

  @Override
  public void notify(final Observable<? extends GenericObserverEvent> sender, final GenericObserverEvent event, final Filter filter) {
    if (refreshPropertiesBlockingQueue.isEmpty()) {
      refreshPropertiesBlockingQueue.add(new Object());
    }
    newEventBlockingQueue.add(event.getContent());
  }
}
