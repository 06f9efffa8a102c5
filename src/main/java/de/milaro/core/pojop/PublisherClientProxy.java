package de.milaro.core.pojop;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.util.TimeoutUtil;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.Type;
import de.milaro.core.base.util.Toolbox;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class provides a method for creating a proxy out of a publisher client. 
 * So for browsing remote POJOP-objects that are available as local interfaces 
 * and thus can be used just as local objects.
 * Various createProxy-methods provide possibilities to specify details
 * @see PublisherClient
 * @see #createProxy(PublisherClient)
 * @see #createProxy(Class, PublisherClient)
 * @see #createProxy(ClassLoader, PublisherClient)
 * @see #createProxy(ClassLoader, Class, PublisherClient)
 */
@SuppressWarnings({"UnusedDeclaration", "Convert2Diamond"})
public class PublisherClientProxy {

    private static final Logger LOGGER = LogManager.getLogger(PublisherClientProxy.class);


    /**
     * private constructor
     */
    private PublisherClientProxy() {    // no instances
    }



    /************************
     * THE PUBLIC INTERFACE *
     ************************/

    /**
     * Creates a proxy for the given POJOP client. 
     * Note that the resulting object may only be castable to "Object", though 
     * interfaces provided by POJOP retraining may be implemented if correctly 
     * extracted. One might experience several InterfaceCastExceptions as well 
     * upon 
     * trying to do so. Best practice would be to provide an interface upon 
     * creation of the to-be-proxied object and to specify the interface expected 
     * when creating the proxy
     * @param client client to receive the proxy for
     * @return proxy that that provides network access to a remote object
     */
    public static <T> T createProxy(PublisherClient client) throws PublisherClient.PublisherClientException {
        // Delegates with Object.class, so the final return-type check always passes, since every
        // proxy is an Object.
        return (T) PublisherClientProxy.createProxy(Object.class, client);
    }

    /**
     * Creates a proxy for the given POJOP client. 
     * Note that the resulting object may only be castable to "Object", though
     * interfaces provided by POJOP retraining may be implemented if 
     * correctly extracted
     * @param client client to receive the proxy for
     * @param classLoader class loader to be used for resolving contained class 
     * references. Better use the more specified createProxy-methods if possible
     * @return proxy that that provides network access to a remote object
     */
    public static <T> T createProxy(ClassLoader classLoader, PublisherClient client) 
            throws PublisherClient.PublisherClientException {
        // Passes Object.class as the return type and checks the requested interfaces against the
        // remote list.
        return (T) PublisherClientProxy.createProxy(Object.class, classLoader, client, true);
    }

    /**
     * Creates a proxy for the given POJOP client
     * Note that the resulting object may only be castable to "Object", though
     * interfaces provided by POJOP retraining may be implemented if 
     * correctly extracted
     * @param interfaze return type required of the proxy
     * @param client client to receive the proxy for
     * @return proxy that that provides network access to a remote object
     */
    public static <T> T createProxy(Class<T> interfaze, PublisherClient client)  
            throws PublisherClient.PublisherClientException {
        // A null class loader makes the full createProxy pick a loader shared by the loaded
        // interface classes.
        return PublisherClientProxy.createProxy(interfaze, null, client, true);
    }

	/**
     * @see #createProxy(Class, PublisherClient)
     */
    public static <T> T createProxy(ClassLoader classLoader, Class<T> interfaze, PublisherClient client) 
            throws PublisherClient.PublisherClientException {
        return PublisherClientProxy.createProxy(interfaze, classLoader, client, true);
    }


	/**
     * @see #createProxy(Class, PublisherClient)
     */

    @SuppressWarnings("unchecked")
    public static <T> T createProxy(Class<T> returnType, ClassLoader proxyClassLoader, PublisherClient client,
            boolean checkInterfaces) throws PublisherClient.PublisherClientException {
        // Interfaces reported by the remote object; those without a local class (null from
        // getJavaClass) and repeats (a tuplespace can hold an interface tuple twice) are dropped
        // below instead of failing.
        Type[] interfaceTypes = client.getInterfaces();
        if (interfaceTypes.length == 0) {
            LOGGER.warn("interface list for proxy is empty: the published object has no interfaces. " +
                    "You are probably not able to use the created proxy.");
        }
        ArrayList<Class<?>> interfacesList = new ArrayList<Class<?>>(interfaceTypes.length);
        for (Type type : interfaceTypes) {
            Class<?> clazz = type.getJavaClass();
            if (clazz != null && !interfacesList.contains(clazz)) {
                interfacesList.add(clazz);
            }
        }
        // Warns only when the remote list was non-empty, because an empty list was already
        // reported above; with no classes the proxy implements no interface.
        if (interfacesList.isEmpty() && interfaceTypes.length > 0) {
            LOGGER.warn("None of the interface classes of the proxy could be loaded. " +
                    "This will probably lead to more errors.");
        }
        Class<?>[] interfaces = interfacesList.toArray(new Class[interfacesList.size()]);

        // Loader precedence: the explicit loader, then a common loader of the interfaces, then
        // this class's own loader.
        ClassLoader classLoader = proxyClassLoader;
        if (classLoader == null) {
            classLoader = Toolbox.findCommonClassLoader(interfaces);
        }
        if (classLoader == null) {
            LOGGER.warn("Cannot find suiting class loader, try default");
            classLoader = PublisherClientProxy.class.getClassLoader();
        }
        // The handler must exist before the proxy; its constructor registers it with the client
        // and, if checkInterfaces is set, throws IllegalArgumentException for any requested
        // interface missing from the remote list.
        PublisherClientInvocationHandler invHandler = new PublisherClientInvocationHandler(interfaces, client, checkInterfaces);

        T ret = (T) Proxy.newProxyInstance(classLoader, interfaces, invHandler);
        // returnType must be Object or an interface the proxy implements; the message lists the
        // interfaces it does implement.
        if (!returnType.isAssignableFrom(ret.getClass())) {
            String s = " is not a valid class for the created proxy. Most likely, it is not an interface. Valid " +
                    "classes are: ";
            s += Toolbox.getAllInterfaces(ret.getClass(), null);
            invHandler.close();
            throw new IllegalArgumentException(returnType + s);
        }
        // Must be set before the proxy is returned, because notify passes this object to observers
        // as the event sender.
        invHandler.setProxyObject(ret);
        return ret;
    }


    /**
     * Free proxy (respectively helper objects associated with it)
     * @param proxy proxy that was previously created by a client
     */
    public static void deleteProxy(Object proxy) {
        ((PublisherClientInvocationHandler) Proxy.getInvocationHandler(proxy)).close();

    }





    /**********************************************************
     * THE PRIVATE PART, i.e. a private invocation handler and *
     * private variables for the createProxy-method            *
     **********************************************************/

    /**
     * An invocation handler for retrieved remote objects
     */
	private static class PublisherClientInvocationHandler    
            implements InvocationHandler, Observer<PublisherClient.PublisherEvent> { 


		PublisherClient client;

		/**
		 * observerMap maps each observer to the observation ID it was registered under;
		 * observerBackMap maps an ID to all observers sharing it; both are guarded by locking
		 * observerMap.
		 */
		Map<Observer<Event>, Tree> observerMap = new HashMap<Observer<Event>, Tree>();
		Map<Tree, List<Observer<Event>>> observerBackMap = new HashMap<Tree, List<Observer<Event>>>();
		/**
		 * Generic argument of the first Observable interface; while null, addObserver and
		 * removeObserver are forwarded remotely like any other call.
		 */
		GClass eventClass = null;
		private Hashtable<TypeVariable<?>, GClass> typevarmap;	// tell objects details to interpret generic types    

		private Class<?>[] interfaces;
		private ClassLoader classLoader;
		private Object proxyObject;




		/**
		 * Constructor for the invocation handler class
		 * @param interfaces the interfaces the object should implement
		 * @param client the client that makes up the remote object
		 * @param checkInterfaces whether or not to check that the remote object implements the given interfaces
		 */
		@SuppressWarnings("unchecked")
		public PublisherClientInvocationHandler(Class<?>[] interfaces, PublisherClient client,
                boolean checkInterfaces) throws PublisherClient.PublisherClientException {

			// Loader used to serialize arguments and deserialize results; it is separate from the
			// loader the proxy class was defined in.
			this.classLoader = client.getClassLoader();
			this.client = client;
			this.typevarmap = new Hashtable<TypeVariable<?>, GClass>();
			this.interfaces = interfaces;
            // Registered before the checks so server events reach notify; close undoes this
            // registration.
            this.client.addObserver(this);

			if (checkInterfaces) {
				try {
					// The remote interface list is fetched again here, independently of the one
					// used to build the proxy.
					Type[] interfaceTypes = this.client.getInterfaces();
					// loop through all _requested_ interfaces and check whether they are loaded and implemented by the object: 
					for (Class<?> c : this.interfaces) {
						boolean success = false;
						// The break leaves only the inner loop, at the first remote
						// interface whose class equals the requested one.
						for (Type t : interfaceTypes) {
							if (c.equals(t.getJavaClass())) {
								success = true;
								break;
							}
						}
						if (!success) {
							throw new IllegalArgumentException("given interface " + c
									+ " is not implemented by the remote object");
						}
					}
				} catch (PublisherClient.PublisherClientException e) {
					LOGGER.error("interfaces sent by NetworkPublisher were not valid", e);
                    // The failure is wrapped, so callers see a PublisherClientException with the
                    // original cause attached.
                    throw new PublisherClient.PublisherClientException("remote object interfaces cannot be checked", e);
				}
			}

			try {
				// stop at the first interface that is an Observable
				for (Class<?> c : interfaces) {
					// Only the first Observable interface counts; interfaces after it are never
					// passed to findObservableType.
					if (findObservableType(c)) {
						break;
					}
				}
			} catch (PublisherClient.PublisherClientException e) {
                throw new PublisherClient.PublisherClientException("server answered unexpectedly " +
                        "while stating event observation", e);
            }
		}


		/**
		 * returns true if a generic type <code>Observable<GENERIC_TYPE></code> is found. 
		 * The type GENERIC_TYPE is marked down
		 * @param curtype
		 * @return true if an Observable<GENERIC> is found, false otherwise
		 */
		public boolean findObservableType(java.lang.reflect.Type curtype) 
                throws PublisherClient.PublisherClientException {
			GClass.fromType(curtype, this.typevarmap);
			GClass[] obsparams = GClass.getGenericsOf(curtype, Observable.class,
                    this.typevarmap);
			// Only an Observable with exactly one generic argument sets eventClass; any other
			// shape leaves it unchanged.
			if (obsparams != null && obsparams.length == 1) {
				eventClass = obsparams[0];
				return true;
			} else {
				return false;
			}
		}





		/**
		 * method from java.lang.reflect.InvocationHandler. 
		 * Called whenever a method of the proxy is invoked.
		 * Build a S-Expression of the method, execute it remotely, and wait for 
		 * the answer. Class loading and deserializing is done and exception will 
		 * be thrown accordingly (with full stack trace)
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable { 
			// special treatment for Observer/Observable methods
			if (eventClass != null) {	// observable exists
				
				// Matched by name and argument count (1 or 2) only, whatever interface declares
				// the method; a second argument must be a Filter.
				if (method.getName().equals("addObserver") && args.length >= 1 && args.length <= 2) {	// add Observer
                    synchronized (this.observerMap) {
                        @SuppressWarnings("unchecked")
                        Observer<Event> observer = (Observer<Event>) args[0];
                        Filter filter = (args.length < 2 ? null : (Filter) args[1]);
                        // A known observer passes its previous ID, and a new one passes null, to
                        // startObservation; the returned ID replaces the stored one.
                        Tree ID = this.observerMap.get(observer);

                        ID = this.client.startObservation(filter, ID);
                        List<Observer<Event>> loe = this.observerBackMap.get(ID);
                        if (loe == null) {
                            loe = new ArrayList<Observer<Event>>();
                        }
                        // Adding the same observer again appends it a second time, so it is then
                        // notified once per entry.
                        loe.add(observer);
                        this.observerBackMap.put(ID, loe);
                        this.observerMap.put(observer, ID);
                    }
					return null;
				} else if (method.getName().equals("removeObserver") && args.length >= 1 && args.length <= 2) {	// remove Observer
                    synchronized (this.observerMap) {
                        @SuppressWarnings("unchecked")
                        Observer<Event> observer = (Observer<Event>) args[0];
                        Filter filter = (args.length < 2 ? null : (Filter) args[1]);
                        Tree ID = this.observerMap.get(observer);
                        // An observer that was never added is ignored, and no server call is made.
                        if (ID != null) {
                            this.client.stopObservation(filter, ID);
                            this.observerBackMap.get(ID).removeAll(Collections.singleton(observer));
                            this.observerMap.remove(observer);
                        }
                    }
					return null;
				}
			}

			Tree funcCall = SerializerHelper.serializeMethodCall(method.getName(), this.classLoader, args);
			
			// The timeout comes from the method's annotation, with a default of 10000 ms (10 s).
			long timeout = TimeoutUtil.getAnnotationTimeout(method, args, 10000L);

			Tree retexp;

			try {
				retexp = this.client.callMethod(funcCall, timeout);
			} catch (PublisherClient.PublisherClientException e) {
                // The cause is rethrown if present, otherwise the wrapper itself.
                Throwable t = e.getCause() != null ? e.getCause() : e;

                // change stack trace to show local call with server-side exception

                StackTraceElement[] localStackTrace = Thread.currentThread().getStackTrace();

                // Frame 0 of the local trace is replaced by a marker frame naming the client
                // class, with host and port in the file and line slots.
                localStackTrace[0] = new StackTraceElement("========== " + client.getClass().getName()
                        + " =========", " on ", client.getHost(), client.getPort());

                StackTraceElement[] serverStackTrace = t.getStackTrace();
                StackTraceElement[] combinedStackTrace = new StackTraceElement[localStackTrace.length
                        + serverStackTrace.length];

                // Server frames come first, then the marker, then the local frames; e.g. 5 server
                // and 20 local frames give 25, with the marker at index 5.
                System.arraycopy(serverStackTrace, 0, combinedStackTrace, 0, serverStackTrace.length);
                System.arraycopy(localStackTrace, 0, combinedStackTrace, serverStackTrace.length,
                        localStackTrace.length);
                t.setStackTrace(combinedStackTrace);
				throw t;
			}

			// For void methods the result is never deserialized, even if the server sent one.
			if (method.getReturnType() == void.class) {
				return null;    // void
			} else {
				if (retexp == null) {
					throw new PublisherClient.PublisherClientException("method call returned no value despite having non-null return type");
				}
				// typevarmap resolves the generic return type, while a fresh empty id map is passed
				// for the deserialization itself.
				Object retval = SerializerHelper.deserializeObject(retexp, 
						GClass.fromType(method.getGenericReturnType(), this.typevarmap),
						this.classLoader,
						new HashMap<String, Object>());
				return retval;
			}
		}


		private void setProxyObject(Object proxyObject) {
			this.proxyObject = proxyObject;
		}


        @Override
        @SuppressWarnings("unchecked")
        public void notify(Observable<? extends PublisherClient.PublisherEvent> sender,
                PublisherClient.PublisherEvent event, Filter filter) {
            // Same lock as addObserver and removeObserver, so the observer list cannot change
            // during iteration.
            synchronized (this.observerMap) {
                // Events are routed by observation ID; an event whose ID has no observers is
                // dropped.
                List<Observer<Event>> obslist = this.observerBackMap.get(event.getID());

                if (obslist != null) {
                    for (Observer<Event> observer : obslist) {
                        if (observer != null) {
                            try {
                                // The payload is converted to eventClass and the proxy is passed
                                // as sender; a deserialization failure skips only this observer.
                                observer.notify((Observable<Event>) this.proxyObject,
                                        (Event) event.getEvent().getAs(this.eventClass),
                                        (event.getFilter() == null ? null : event.getFilter().getAs(Filter.class)));
                            } catch (DeserializableException e) {
                                LOGGER.warn("cannot deserialize event", e);
                            }
                        }
                    }
                }
            }
        }

		/**
		 * Only detaches from the client; observations begun with startObservation are not stopped
		 * here.
		 */
		public void close() {
			this.client.removeObserver(this);
		}
		
	}
}
