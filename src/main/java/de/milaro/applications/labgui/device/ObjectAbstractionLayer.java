package de.milaro.applications.labgui.device;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.util.Toolbox;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract wrapper of objects and their interfaces, as a layer of indirection.
 * The layer can replace an object with another at any time to support, e.g.,
 * swapping simulators for productive modules. Only top-level method calls are
 * possible.
 *
 * @param <T>
 *            the interface/superclass to use for delegation
 */
public class ObjectAbstractionLayer<T> {
  /**
   * Logs only failures to detach an observer from the delegee during cleanup().
   */
  private final static Logger LOGGER = LogManager.getLogger(ObjectAbstractionLayer.class);

  /**
   * Type of Event that is transmitted by the delegee.
   */
  final Class<?> eventClass;
  /**
   * The delegee.
   */
  T currentObject;

  /**
   * Proxy object, a class implementing all given interfaces. This object
   * forwards all calls to the delegee.
   */
  private final T proxyObject;
  /**
   * Event observers, forwarded to the current delegee.
   */
  private Hashtable<Object, OALObserver<?>> observers = new Hashtable<Object, OALObserver<?>>();

  /**
   * Create a new abstraction layer without any delegees.
   *
   * @param interfaces
   *            the interfaces which are proxied
   */
  @SuppressWarnings("unchecked")
  public ObjectAbstractionLayer(Class<?>[] interfaces) {
    // A null class loader selects the fallback chain in the two-argument constructor.
    this(interfaces, null);
  }

  /**
   * Create a new abstraction layer without any delegees.
   *
   * @param interfaces
   *            the interfaces which are proxied
   * @param proxyClassLoader
   *            the class loader to define the proxy class. If this parameter is
   *            null, then a class loader common to all interfaces is used, or
   *            failing that this class' class loader
   */
  // suppress: Proxy.newProxyInstance CAN create a T
  @SuppressWarnings("unchecked")
  public ObjectAbstractionLayer(Class<?>[] interfaces, ClassLoader proxyClassLoader) {
    // Class loader choice: the given one, else one common to all interfaces, else this class's own
    // loader.
    ClassLoader classLoader = proxyClassLoader;
    if (classLoader == null) {
      classLoader = Toolbox.findCommonClassLoader(interfaces);
    }
    if (classLoader == null) {
      classLoader = this.getClass().getClassLoader();
    }
    currentObject = null;
    // The handler reads currentObject on every call, so the proxy is built once and never rebuilt
    // when the delegee is swapped.
    proxyObject = (T) Proxy.newProxyInstance(classLoader, interfaces, new InvocationHandler());

    GClass[] eventtypes = null;
    // Only the first interface whose Observable type arguments are found decides the event type;
    // later interfaces are not inspected.
    for (Class<?> interfaze : interfaces) {
      eventtypes = GClass.getGenericsOf(GClass.fromClass(interfaze), Observable.class);
      if (eventtypes != null) {
        break;
      }
    }

    // eventClass stays null unless exactly one type argument was found; a null eventClass turns
    // off observer interception in the handler.
    this.eventClass = (eventtypes != null && eventtypes.length == 1) ? eventtypes[0].getBaseClass() : null;
  }

  /**
   * Swap the objects behind the proxy. Observers are removed from the old
   * object and attached to the new.
   *
   * @param currentObject
   *            the new delegee
   */
  public void setCurrentObject(T currentObject) {
    // Wrappers must detach before currentObject changes, because cleanup() removes from whatever
    // currentObject holds at call time. Swapping the order would detach from the new object and
    // leave the wrappers on the old one.
    for (OALObserver<?> obs : observers.values()) {
      obs.cleanup();
    }
    this.currentObject = currentObject;
    for (OALObserver<?> obs : observers.values()) {
      obs.setup();
    }
  }

  /**
   * Get the current delegee.
   *
   * @return the result
   */
  public T getCurrentObject() {
    return currentObject;
  }

  /**
   * Get the proxy object, wrapping the current object.
   *
   * @return the local proxy object
   */
  public T getProxyObject() {
    return proxyObject;
  }

  /**
   * Registers an observer. Removing it requires the same object to be supplied
   * as a parameter.
   *
   * @param observer
   *            The object implementing the interface observer. different object
   *            instances are required to be distinguishable by their adress
   *            pointers.
   */
  public void addObserver(Object observer) {
    // Each registered observer gets its own wrapper, which stays attached to whichever delegee is
    // current.
    OALObserver<?> oalobserver = new OALObserver(eventClass);
    oalobserver.addObserver((Observer) observer);
    oalobserver.setup();
    // Keyed by the observer instance. Adding the same observer again replaces the entry and
    // calls cleanup() on the earlier wrapper.
    OALObserver<?> previous = observers.put(observer, oalobserver);
    if (previous != null) {
      previous.cleanup();
    }
  }

  /**
   * Erases an observer from the observerList, it won't be notified any further.
   *
   * @param observer
   *            The object implementing the interface observer which was used in
   *            addObserver(). different object instances are required to be
   *            distinguishable by their adress pointers.
   */
  public void removeObserver(Object observer) {
    // An observer that was never added is ignored.
    OALObserver<?> oalobserver = observers.remove(observer);
    if (oalobserver != null) {
      oalobserver.removeObserver((Observer) observer);
      oalobserver.cleanup();
    }
  }

  /**
   * A wrapper/forwarder for Observers. If the subject changes its observed
   * device, the wrapper will replace itself in the old device and add itself to
   * the new device, so the observer never needs to change its subject.
   *
   * @param <E>
   *            Event-Class the Observer wants/needs to get informed of
   */
  private class OALObserver<E extends Event> extends AbstractObservable<E> implements Observer<E> {

    @SuppressWarnings("unused")
    public OALObserver(Class<E> observableType) {
    }

    /**
     * Connects this wrapper as a filter for a new device.
     */
    public void setup() {
      // With no delegee the wrapper stays idle until setCurrentObject() attaches it.
      if (currentObject != null) {
        ((Observable) currentObject).addObserver(this);
      }
    }

    /**
     * Removes this wrapper from the current device to forward no more events.
     * The current device is set by setup(); if the device was changed elsewhere
     * or more than one device is registered, the behaviour of this method is
     * undefined.
     */
    public void cleanup() {
      // A failing removal is only logged, so the remaining wrappers in setCurrentObject() are
      // still processed.
      if (currentObject != null) {
        try {
          ((Observable) currentObject).removeObserver(this);
        } catch (Exception e) {
          // failing to remove the observer is logged and otherwise ignored
          LOGGER.warn("unexpected error removing device observer, ignoring", e);
        }
      }
    }

    /**
     * Forwards the event to the registered observers.
     *
     * @param sender
     *            The object sending the filtered event
     * @param event
     *            The event
     * @param f
     *            The filter that filtered the event
     */
    @Override
    public void notify(Observable<? extends E> sender, E event, Filter f) {
      // forward event to registered observers
      fireEvent(event);
    }

  }

  /**
   * Forwards all method calls to the delegee.
   */
  // suppress: Proxy API, cast is always legal
  @SuppressWarnings("unchecked")
  private final class InvocationHandler implements java.lang.reflect.InvocationHandler {
    public InvocationHandler() {
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if (eventClass != null) {
        // One-argument addObserver/removeObserver calls are kept by the layer, even with no
        // delegee, so registrations survive swaps. Matching is by name and argument count only.
        if (method.getName().equals("addObserver") && args.length == 1) {
          addObserver(args[0]);
          return null;
        } else if (method.getName().equals("removeObserver") && args.length == 1) {
          removeObserver(args[0]);
          return null;
        }
      }
      // Every other call needs a delegee.
      if (currentObject == null) {
        throw new IllegalStateException("method called while no object selected");
      }
      try {
        return method.invoke(currentObject, args);
      } catch (InvocationTargetException e) {
        // Rethrowing the cause hands callers the delegee's own exception rather than the
        // reflection wrapper.
        if (e.getCause() != null) {
          throw e.getCause();
        } else {
          throw e;
        }
      }
    }
  }
}
