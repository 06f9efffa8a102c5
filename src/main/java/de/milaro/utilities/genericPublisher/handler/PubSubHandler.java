/*
 * Connects the generic publisher to a Publish/Subscribe system. It publishes Observable objects
 * into that system and subscribes either Observers or lists of method-call trees to filtered
 * events. A static block registers task handlers with GenericPublisher, so that publish,
 * unpublish, shutdown and rebind requests reach this class. Publishing runs on a new thread: it
 * adds the observable, builds a device description and stores it under a unique id in the
 * inherited pdd maps, which are guarded by pddMonitor, then announces "published object".
 * Subscription ids are kept so that shutdown can cancel them, and the shared pubsub instance is
 * created lazily by setupPubSub before publishing or subscribing.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.parser.Parser;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.PlainEvent;
import de.milaro.core.base.util.EventHelper;
import de.milaro.core.publishsubscribe.PublishSubscribe;
import de.milaro.core.publishsubscribe.PublishSubscribe.PublishSubscribeException;
import de.milaro.core.publishsubscribe.PublishSubscribeImpl;
import de.milaro.utilities.genericPublisher.Exception;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.optionparser.Handler.Context;
import de.milaro.utilities.optionparser.Handler.HandlerCategory;
import de.milaro.utilities.optionparser.Handler.HandlerCategoryHelp;
import de.milaro.utilities.optionparser.Handler.HandlerHelp;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@HandlerCategory(name="Publish/Subscribe", parent=Middleware.class)
@HandlerCategoryHelp("The subscribe methods register for events in the Publish/Subscribe system of the given event class that match the filter and notify the current context object.")
public class PubSubHandler extends PublishHandler {
	
	private static final Logger LOGGER = LogManager.getLogger(PubSubHandler.class);
	
	/**
	 * Guards the lazy creation in setupPubSub, so concurrent callers cannot both see null and
	 * assign pubsub twice.
	 */
	private static final Object pubsubMonitor = new Object();
	/**
	 * Stays null until setupPubSub succeeds; a failed setup leaves it null so a later call
	 * retries.
	 */
	public static PublishSubscribe pubsub;
	
	/**
	 * Ids of the descriptions this handler published, a subset of the keys of the inherited pddIDs
	 * map; it is read and written under pddMonitor, so unpublish, shutdown and rebind touch only
	 * entries created here.
	 */
	private static final HashSet<String> pdds = new HashSet<String>();
	
	/**
	 * Ids returned by pubsub.subscribe, kept so the shutdown handler can unsubscribe them; it is
	 * locked on itself rather than on pddMonitor.
	 */
	private static final HashSet<Integer> subscribeIDs = new HashSet<Integer>();
	
	// register task handlers
	static {
		// Declares the "PubSub" publish type with no extra parameters, which is why the publish
		// handler below rejects any non-empty parameter array.
		TaskHandler getPublishType = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				Class<?>[] parameterTypes = new Class[] {};
		        String[] parameterNames = new String[] {};
		        String[][] parameterAttrs = new String[][] {};
				return new PublishTypeDescription("PubSub", parameterTypes, parameterNames, parameterAttrs);
			}
		};
		
		TaskHandler publish = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				// args are (publish type name, object, parameter array); returning false tells the
				// caller this handler did not publish, so another type name is left for other
				// handlers.
				if (! "PubSub".equals(args[0]))
					return false;
				
				Object o = args[1];
				Object[] pars = (Object[])args[2];
				
				if (pars.length != 0) {
					LOGGER.warn("parameter length does not match expected value", new java.lang.Exception("Stacktrace"));
					return false;
				}
				
				// publish only checks the type and starts a thread, so the failure caught here is
				// the not-Observable case; errors inside the thread are logged there and never
				// reach this return value.
				try {
					PubSubHandler.publish(o);
				}
				catch (Exception e) {
					return false;
				}
				
				return true;
			}
		};
		
		TaskHandler unpublish = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				// Ids not recorded in pdds were published by some other handler and are left
				// alone; null is returned in every case.
				if (! "unpublish object".equals(task))
					return null;
				
				String pddID = (String)args[0];
				// The lock is released before unpublish0, which checks pdds again under the lock,
				// so an entry removed in between makes it simply return.
				synchronized (pddMonitor) {
					if (! pdds.contains(pddID))
						return null;
				}
				
				unpublish0(pddID);
				
				return null;
			}
		};
		
		TaskHandler shutdown = new TaskHandler() {
			
			@Override
			public Object run(String task, Object... args) {
				synchronized (pddMonitor) {
					// Iterates over a copy because unpublish0 removes from pdds during the loop;
					// re-entering pddMonitor inside unpublish0 is allowed because Java monitors
					// are reentrant.
					for (String pddID : new HashSet<String>(pdds))
						unpublish0(pddID);
				}
				synchronized (subscribeIDs) {
					// Ids are unsubscribed but not removed from the set.
					for (Integer id : subscribeIDs)
						pubsub.unsubscribe(id);
				}
				
				return null;
			}
		};
		
		TaskHandler rebind = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				// args[0] is the new bind address; only descriptions owned by this handler are
				// updated, and ids without an entry in pddIDs are skipped.
				InetAddress bindAddress = (InetAddress)args[0];

				synchronized (pddMonitor) {
					for (String pddID : pdds) {
						PublishedDeviceDescription pdd = pddIDs.get(pddID);
						if (pdd != null)
							pdd.setHost(bindAddress);
					}
				}
				
				return null;
			}
		};
		
		// The task names are the keys under which GenericPublisher.executeTask finds these
		// handlers.
		GenericPublisher.registerTaskHandler("get publish type", getPublishType);
		GenericPublisher.registerTaskHandler("publish object", publish);
		GenericPublisher.registerTaskHandler("unpublish object", unpublish);
		GenericPublisher.registerTaskHandler("shutdown", shutdown);
		GenericPublisher.registerTaskHandler("infrastructure rebind", rebind);
	}
	
	/**
	 * Idempotent: once pubsub is set, further calls return at once; a setup failure is wrapped in
	 * the package's own Exception type.
	 */
	public static void setupPubSub() throws Exception {
		synchronized (pubsubMonitor) {
			if (pubsub != null)
				return;
			
			try {
				pubsub = PublishSubscribeImpl.getInstance();
			}
			catch (PublishSubscribeException e) {
				throw new Exception("Could not setup PubSub", e);
			}
		}
	}
	
	@HandlerMethod(name="pubsub", category=PublishHandler.class, order=-20)
	@HandlerHelp("Publish the Observable in the Publish/Subscribe system.")
	public static void publish(@Context final Object o) throws Exception {
		// The id registered for o in ObjectHandler.objects is used here only for the error message
		// and the thread name.
		String id;
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(o);
		}

		if (! (o instanceof Observable<?>))
			throw new Exception("Object " + id + " is not an Observable");
		final Observable<?> obs = (Observable<?>)o;
		// The infrastructure flag is read now, on the caller's thread, so a later change to it
		// does not affect this publish.
		final boolean useInfrastructure = InfrastructureHandler.useInfrastructure;
		
		// The method returns before the observable is added; any failure in the thread is only
		// logged.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					publish0(obs, useInfrastructure);
				}
				catch (Exception e) {
					LOGGER.error(e);
				}
			}
		}, "Publish " + id + " PubSub").start();
	}
	
	private static void publish0(Observable<?> o, boolean useInfrastructure) throws Exception {
		setupPubSub();
		
		String id;
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(o);
		}
		
		try {
			pubsub.addObservable(o, id);
		}
		catch (PublishSubscribeException e) {
			throw new Exception("Could not add observable " + id, e);
		}

		// The description is built with the type "PubSub" and the current infrastructure bind
		// address.
		PublishedDeviceDescription pdd = getDescr(o, "PubSub", InfrastructureHandler.infrastructureBindAddress, 1);

		// Unique id: first "pubsub_<id>", then a suffix starting at _2 because count is
		// pre-incremented from 1. If "pubsub_lamp" and "pubsub_lamp_2" already exist, the loop
		// ends at "pubsub_lamp_3".
		String pddID_base = "pubsub_" + id;
		String pddID = pddID_base;
		int count = 1;
		// Checking and inserting under one lock keeps two concurrent publishes of the same object
		// from claiming the same id.
		synchronized (pddMonitor) {
			while (pddIDs.containsKey(pddID))
				pddID = pddID_base + "_" + (++count);
			
			pddIDs.put(pddID, pdd);
			pddObjects.put(pddID, o);
			pdds.add(pddID);
		}
		
		// Announces the new id together with the infrastructure flag captured when publish was
		// called.
		GenericPublisher.executeTask("published object", pddID, useInfrastructure);
	}
	
	/**
	 * The entry is removed from all three maps first; if the stored object is not an Observable,
	 * the method returns without removing anything from pubsub or sending the notification.
	 */
	private static void unpublish0(String pddID) {
		synchronized (pddMonitor) {
			if (! pdds.contains(pddID))
				return;
			
			pdds.remove(pddID);
			PublishedDeviceDescription pdd = pddIDs.remove(pddID);
			Object o = pddObjects.remove(pddID);

			if (! (o instanceof Observable<?>))
				return;
			
			try {
				PublishSubscribeImpl.getInstance().removeObservable((Observable<?>)o);
			}
			catch (PublishSubscribeException e) {
				LOGGER.error(e);
			}
			
			// The removed description is passed along because it is no longer reachable through
			// pddIDs.
			GenericPublisher.executeTask("unpublished object", pddID, pdd);
		}
	}

	@HandlerMethod(name="subscribe")
	@HandlerHelp("same as subscribe, but infers the class argument from the Observer.")
	public static void subscribe(@Context final Object o, @P("Filter") String filterString) throws Exception {
		// A null class name selects the branch that infers the event class from the Observer's
		// type argument.
		subscribe(o, filterString, null);
	}
	
	@HandlerMethod(name="subscribe")
	@HandlerHelp("The object must be Observable<? super CLASS>.")
	public static void subscribe(@Context final Object o, @P("Filter") String filterString, @P("Class") String className) throws Exception {
		if (! (o instanceof Observer))
			throw new Exception("Object is not an observer");
		
		// the Observer must be Observable<? super CLASS> (!)
		// so we take the first generic arg and make sure it is a subclass of Event
		Class<?> clazz;
		// An explicit class must be loadable by Class.forName and must be Event or one of its
		// subclasses.
		if (className != null) {
			try {
				clazz = Class.forName(className);
			}
			catch (ClassNotFoundException e) {
				throw new Exception("Class not found " + className, e);
			}

			if (! Event.class.isAssignableFrom(clazz))
				throw new Exception(clazz + " is not an Event");
		}
		else {
			// Inference reads the type arguments that o's class gives to Observer and requires
			// exactly one; for example, an Observer<MyEvent> yields MyEvent as its base class.
			GClass[] t = GClass.getGenericsOf(GClass.fromClass(o.getClass()), Observer.class);
			if (t.length != 1)
				throw new Exception("Observer must have exactly one type parameter");
			clazz = t[0].getBaseClass();
		
			if (! Event.class.isAssignableFrom(clazz))
				throw new Exception("Inferred class " + clazz + " is not an Event");
		}
		
		Filter filter = null;
		try {
			filter = Parser.parse(filterString);
		}
		catch (IOException e) {
			throw new Exception("Invalid filter", e); 
		}
		
		// Setup runs only after the class and filter have been validated, so bad input never
		// creates the pubsub instance.
		setupPubSub();
		
		try {
			// o itself receives the events; the returned id is kept for shutdown.
			Integer id = pubsub.subscribe(clazz.asSubclass(Event.class), filter, (Observer)o);
			synchronized (subscribeIDs) {
				subscribeIDs.add(id);
			}
		}
		catch (PublishSubscribeException e) {
			throw new Exception("Could not subscribe", e); 
		}
	}
	
	@HandlerMethod(name="subscribeC")
    @HandlerHelp("same subscribeC, with generic Event class.")
	public static void subscribeC(@Context final Object o, @P("Filter") String filterString, @P("Methodcall") Tree methodCall) throws Exception {
		// Passing Event.class selects the overload that takes a Class rather than a class name.
		subscribeC(o, filterString, Event.class, methodCall);
	}
	
	@HandlerMethod(name="subscribeC")
	@HandlerHelp("The methodcall must be a Tree (methodname arg1 arg2 ...). " +
			"You can refer to different objects:\n" +
			"@EVENT_field to access a field of the event, @EVENT for the whole event, " +
			"@PLAINEVENT a Map<String, Tree>, @SERIAL_EVENT the Tree of the serialized event,\n" +
			"@WORLDSTATE a WorldstateMap extends HashMap<String, Map<String, Tree>>, the " +
			"current worldstate (id → property → value), with get(id, property) method")
	public static void subscribeC(@Context final Object o, @P("Filter") String filterString, @P("Class") String className, @P("Methodcall") Tree methodCall) throws Exception {
		// A single method call is wrapped in a one-element array, so all variants share the
		// method-call path of subscribeMC.
		subscribeMC(o, filterString, className, new Tree[] { methodCall });
	}
	
	@HandlerMethod(name="subscribeMC")
    @HandlerHelp("same subscribeMC, with generic Event class.")
	public static void subscribeMC(@Context final Object o, @P("Filter") String filterString, @P("Methodcalls") Tree[] methodCalls) throws Exception {
		// As with subscribeC, Event.class selects the Class overload, which skips the class
		// lookup.
		subscribeMC(o, filterString, Event.class, methodCalls);
	}
	
	@HandlerMethod(name="subscribeMC")
	@HandlerHelp("The methodcalls must be an array of Trees ((methodname arg1 arg2 ...) .... ). " +
			"You can refer to different objects:\n" +
			"@EVENT_field to access a field of the event, @EVENT for the whole event, " +
			"@PLAINEVENT a Map<String, Tree>, @SERIAL_EVENT the Tree of the serialized event,\n" +
			"@WORLDSTATE a WorldstateMap extends HashMap<String, Map<String, Tree>>, the " +
			"current worldstate (id → property → value), with get(id, property) method")
	public static void subscribeMC(final @Context Object o, @P("Filter") String filterString, @P("Class") String className, final @P("Methodcalls") Tree[] methodCalls) throws Exception {
		Class<?> clazz;
		try {
			clazz = Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new Exception("Class not found " + className, e);
		}

		if (! Event.class.isAssignableFrom(clazz))
			throw new Exception(clazz + " is not an Event");

		// The unchecked cast is backed by the isAssignableFrom check above.
		@SuppressWarnings("unchecked")
		Class<? extends Event> c = (Class<? extends Event>)clazz;
		subscribeMC(o, filterString, c, methodCalls);
	}
	
	
	public static void subscribeC(final Object o, String filterString, final Class<? extends Event> clazz, final Tree methodCalls) throws Exception {
		subscribeMC(o, filterString, clazz, new Tree[] { methodCalls });
	}
	
	public static void subscribeMC(final Object o, String filterString, final Class<? extends Event> clazz, final Tree[] methodCalls) throws Exception {
		Filter filter = null;
		try {
			filter = Parser.parse(filterString);
		}
		catch (IOException e) {
			throw new Exception("Invalid filter", e); 
		}
		
		setupPubSub();
		
		try {
			// Instead of o, an anonymous Observer receives each PlainEvent and turns it into
			// method calls on o, running the whole list once per event.
			Integer id = pubsub.subscribe(clazz, filter, null, new Observer<PlainEvent>() {
				@Override
				public void notify(Observable<? extends PlainEvent> sender, PlainEvent event, Filter filter) {
					addSubscribeMethodCallNotify(o, clazz, methodCalls, event);
				}
			});
		
			synchronized (subscribeIDs) {
				subscribeIDs.add(id);
			}
		}
		catch (PublishSubscribeException e) {
			throw new Exception("Could not subscribe", e); 
		}
	}
	
	@SuppressWarnings("deprecation")
	private static void addSubscribeMethodCallNotify(final Object object, final Class<? extends Event> clazz, final Tree[] methodCalls, final PlainEvent plainEvent) {
		// The variable map starts as a copy of ObjectHandler.idmap, taken under its lock, so
		// method arguments can refer to known objects while the @ keys added below never touch
		// idmap.
		Map<String, Tree> data = plainEvent.getEventData();
		HashMap<String, Object> map;
		synchronized (ObjectHandler.idmap) {
			map = new HashMap<String, Object>(ObjectHandler.idmap);
		}

		LinkedList<Entry<String, Tree>> metaEntries = new LinkedList<Entry<String, Tree>>();
		map.put("@WORLDSTATE", pubsub.getWorldState());
		map.put("@PLAINEVENT", data);
		map.put("@SERIAL_EVENT", plainEvent.getSerializedEvent());
		// Each field gets both @PLAINEVENT_key, holding the raw tree, and @EVENT_key, holding the
		// deserialized value; a field that fails to deserialize gets only the plain entry.
		for (Entry<String, Tree> entry : data.entrySet()) {
			String key = entry.getKey();
			map.put("@PLAINEVENT_" + key, entry.getValue());
			try {
				map.put("@EVENT_" + key, entry.getValue().getAs(Object.class));
			}
			catch (DeserializableException e) {
				// ignore
			}
			
			// check for meta information starting with ":"
			if (key.startsWith(":"))
				metaEntries.add(entry);
		}
		try {
			// Property values of the converted event overwrite the @EVENT_ entries from the first
			// pass. If conversion fails, the failure is logged, @EVENT stays absent and the
			// per-field values remain.
			Event event = EventHelper.plain2event(plainEvent, clazz);
			
			map.put("@EVENT", event);
			for (Entry<String, Object> entry : EventHelper.getPropertyData(event).entrySet())
				map.put("@EVENT_" + entry.getKey(), entry.getValue());
		}
		catch (Throwable t) {
			LOGGER.warn("got exception while deserialising event " + plainEvent, t);
		}
		
		// Meta fields are put again after the property data, so they win over any property of the
		// same name; for example, a key ":source" becomes "@EVENT_:source".
		for (Entry<String, Tree> entry : metaEntries) {
			try {
				map.put("@EVENT_" + entry.getKey(), entry.getValue().getAs(Object.class));
			}
			catch (DeserializableException e) {
				LOGGER.error("Can't deserialize the meta-data field " + entry.getKey(), e);
			}
		}
		
		// The descriptor is looked up once per notification and reused for every call in the list.
		ClassDescriptor descr = ClassDescriptorCache.getClassDescriptor(object.getClass());
		for (int i = 0; i < methodCalls.length; ++i) {
			try {
				// Each call resolves with the object's class loader and the variable map; a failed
				// call is logged, and the remaining calls still run.
				SerializerHelper.invokeObjectMethod(object, descr, methodCalls[i], object.getClass().getClassLoader(), map);
			}
			catch (MethodInvocationException e) {
				LOGGER.error("Could not invoke method " + methodCalls[i] + " on object", e);
			}
			catch (NoMatchingMethodFoundException e) {
				LOGGER.error("Could not invoke method " + methodCalls[i] + " on object", e);
			}
		}
	}
}
