/*
 * Runs a scripted method call on a context object whenever the infrastructure reports a device
 * that matches a pattern registered through addDevice or removeDevice. A static initializer
 * registers a task handler with GenericPublisher, and each incoming infrastructure event goes to
 * infrastructureEvent. That method filters the shared addDeviceInfos list under its lock and gives
 * each match its own copy of ObjectHandler.idmap. For add entries it tries to build a Socket or
 * Tuplespace proxy, then adds the @-variables and invokes the stored call through
 * SerializerHelper. After each handled event a daemon thread is asked for a delayed garbage
 * collection.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureEventType;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClient;
import de.milaro.core.pojop.PublisherClientProxy;
import de.milaro.core.tuplespace.TuplespacePublisherClient;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.optionparser.Handler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * this baby just listens for PDDs being added to or removed from the infrastructure
 */
@Handler.HandlerCategory(name = "Infrastructure", parent = Middleware.class)
@Handler.HandlerCategoryHelp("Listens for newly added or removed devices and calls a method on the current context object.\n"
		+ "The ID/Class * parameter will match any ID/Class. The following variables (and their type) can be used (if applicable) in the method call:\n"
		+ "@PROXY:Object, @ID:String" //
		+ ", @PDD:PublishedDeviceDescription" //
		+ ", @PDD_IP:String" //
		+ ", @PDD_HOST_ADDRESS:InetAddress" //
		+ ", @PDD_HOST:String" //
		+ ", @PDD_TYPE:String" //
		+ ", @PDD_PROPERTIES:Map<String, Object>")
public class AddRemoveDeviceHandler {
	private final static Logger LOGGER = LogManager.getLogger(AddRemoveDeviceHandler.class);
	
	static {
		// The handler ignores every task name but "infrastructure event", returning null, and
		// expects args[0] to be the InfrastructureEvent.
		TaskHandler event = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				if (!"infrastructure event".equals(task))
					return null;
				
				InfrastructureEvent event = (InfrastructureEvent) args[0];
				infrastructureEvent(event);
				
				return null;
			}
		};
		
		// Registration happens once, when this class is initialized.
		GenericPublisher.registerTaskHandler("infrastructure event", event);
	}
	
	/**
	 * Merges garbage collection requests. Each runGC call adds a permit, and the thread waits for
	 * one, sleeps a second, drops any permits added meanwhile and then calls System.gc once. For
	 * example, five events inside that second lead to a single collection.
	 */
	private static class GCDispatcher extends Thread {
		private static Semaphore lock;
		
		static {
			GCDispatcher instance = new GCDispatcher();
			instance.start();
			lock = new Semaphore(0);
		}
		
		public static void runGC() {
			lock.release(1);
		}
		
		private GCDispatcher() {
			super("GC Dispatcher");
			// As a daemon, this endless loop does not keep the JVM alive.
			setDaemon(true);
		}
		
		@Override
		public void run() {
			
			while (true) {
				try {
					lock.acquireUninterruptibly();
					// Waiting before draining lets requests that arrive during the sleep be
					// absorbed into this round.
					sleep(1000);
					lock.drainPermits();
					System.gc();
				} catch (InterruptedException e) {
					
				}
			}
			
		}
		
	}
	
	/**
	 * One registered callback. The add flag separates addDevice entries from removeDevice entries.
	 * answerDevices holds the IDs for which an add callback has already run successfully, so
	 * repeated ANSWER_DEVICE events for that ID do not run it again.
	 */
	private static class AddDeviceInfo {
		private Object object;
		private Tree methodCall;
		private PublishedDeviceDescription pattern;
		private String id;
		private boolean add;
		private HashSet<String> answerDevices = new HashSet<String>();
		
		public AddDeviceInfo(Object object, Class<?> clazz, String id, Tree methodCall, String type, boolean add) {
			this.object = object;
			this.methodCall = methodCall;
			this.id = id;
			
			// An ID of "*" and a missing class both go into the pattern as null, which the help
			// text describes as matching any ID or class. Type may also be null.
			this.pattern = new PublishedDeviceDescription(id.equals("*") ? null : id, clazz == null ? null : ClassDescriptorCache.getClassDescriptor(clazz), null, type, null, -1);
			this.add = add;
		}
		
		@Override
		public String toString() {
			return "methodCall=" + methodCall + ", id=" + id + ", add=" + add;
		}
	}
	
	/**
	 * Shared by the handler methods and the event thread, always guarded by synchronizing on the
	 * list itself. The shown code only adds entries and never removes them.
	 */
	private static final List<AddDeviceInfo> addDeviceInfos;
	
	static {
		addDeviceInfos = new ArrayList<AddDeviceInfo>();
	}
	
	@Handler.HandlerMethod(name = "addDevice")
	@Handler.HandlerHelp("addDevice with Type = null.")
	public static void addDevice(@Handler.Context Object o, @P("Class") String className, @P("ID") String id, @P("Methodcall") Tree methodcall) throws de.milaro.utilities.genericPublisher.Exception {
		// Delegates with a null Type, so the device type is not restricted.
		addDevice(o, className, id, methodcall, null);
	}
	
	@Handler.HandlerMethod(name = "addDevice")
	@Handler.HandlerHelp("For each (new) device creates a proxy (id able to do so) and calls the method, e.g. (add @PROXY @ID).\n" + 
	"A proxy (@PROXY) can only be created if Class is non-null and an Interface and Type is either Socket or Tuplespace, a null Type will create a proxy of one of these type.\n")
	public static void addDevice(@Handler.Context Object o, @P("Class") String className, @P("ID") String id, @P("Methodcall") Tree methodCall, @P("Type") String type) throws de.milaro.utilities.genericPublisher.Exception {
		Class<?> clazz = null;
		// "*" leaves clazz null, meaning any class. Otherwise the name must be fully qualified for
		// Class.forName, and a failure is rethrown as the publisher exception.
		if (!"*".equals(className)) {
			try {
				clazz = Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new de.milaro.utilities.genericPublisher.Exception("Unknown class " + className, e);
			}
		}
		
		// The info is stored before the search starts, so events produced by that search can
		// already be matched against it.
		AddDeviceInfo info = new AddDeviceInfo(o, clazz, id, methodCall, type, true);
		LOGGER.trace("addDevice called with " + info);
		synchronized (addDeviceInfos) {
			addDeviceInfos.add(info);
		}
		
		// The search uses the same pattern, so devices already present can be reported through
		// events and are not missed.
		Infrastructure infrastructure = InfrastructureHandler.setupInfrastructure(null);
		
		try {
			infrastructure.searchDevice(info.pattern);
		} catch (InfrastructureException e) {
			throw new de.milaro.utilities.genericPublisher.Exception("Could not search for device", e);
		}
	}
	
	@Handler.HandlerMethod(name = "removeDevice")
	@Handler.HandlerHelp("removeDevice with Type = null.")
	public static void removeDevice(@Handler.Context Object o, @P("Class") String className, @P("ID") String id, @P("Methodcall") Tree methodCall) throws de.milaro.utilities.genericPublisher.Exception {
		removeDevice(o, className, id, methodCall, null);
	}
	
	@Handler.HandlerMethod(name = "removeDevice")
	@Handler.HandlerHelp("for each removed device of the infrastructure with the ID (or * for every) calls the method, e.g. (remove @ID)")
	public static void removeDevice(@Handler.Context Object o, @P("Class") String className, @P("ID") String id, @P("Methodcall") Tree methodCall, @P("Type") String type) throws de.milaro.utilities.genericPublisher.Exception {
		Class<?> clazz = null;
		if (!"*".equals(className)) {
			try {
				clazz = Class.forName(className);
			} catch (ClassNotFoundException e) {
				throw new de.milaro.utilities.genericPublisher.Exception("Unknown class " + className, e);
			}
		}
		
		// With add false, this entry reacts only to DEVICE_REMOVED events.
		AddDeviceInfo info = new AddDeviceInfo(o, clazz, id, methodCall, type, false);
		LOGGER.trace("removeDevice called with " + info);
		synchronized (addDeviceInfos) {
			addDeviceInfos.add(info);
		}
		
		// No search is started here. The call only makes sure the infrastructure is set up so
		// removal events can arrive.
		InfrastructureHandler.setupInfrastructure(null);
	}
	
	private static void infrastructureEvent(InfrastructureEvent event) {
		InfrastructureEventType type = event.getEventType();
		
		switch (type) {
		case NEW_DEVICE:
        case ANSWER_DEVICE:
		case DEVICE_REMOVED:
			PublishedDeviceDescription device = event.device;
			LOGGER.trace("addDeviceNotify: got InfrastructureEvent " + event);
			long start = System.nanoTime();
			String id = device.getID();
			InetAddress host = device.getHost();
			String hostString = host.getHostAddress();
			int port = device.getPort();
			
			// The size is read outside the lock and serves only as a capacity hint.
			final ArrayList<AddDeviceInfo> matchingInfos = new ArrayList<AddDeviceInfo>(addDeviceInfos.size());
			synchronized(addDeviceInfos) {
				for (AddDeviceInfo info : addDeviceInfos) {
					// The pattern must match, and the direction must agree. Add entries accept
					// NEW_DEVICE or ANSWER_DEVICE, and remove entries accept only DEVICE_REMOVED.
					if (device.matches(info.pattern) && ((info.add && (type == InfrastructureEventType.ANSWER_DEVICE || type == InfrastructureEventType.NEW_DEVICE)) || (!info.add && type == InfrastructureEventType.DEVICE_REMOVED))) {
	                    // NEW_DEVICE always passes. A second ANSWER_DEVICE for an ID already
	                    // recorded in this entry is skipped.
	                    if (type != InfrastructureEventType.ANSWER_DEVICE || !info.answerDevices.contains(id)) {
	                        // in case of an answer device we create a client only once (per add device info)
	                        matchingInfos.add(info);
	                    }
					}
				}
			}
			
			// Each matching entry gets its own copy of idmap, taken under the idmap lock. The
			// @-variables added below therefore never reach the shared map or another entry's
			// call.
			HashMap<AddDeviceInfo, HashMap<String, Object>> mapCache = new HashMap<AddDeviceInfo, HashMap<String,Object>>();
			synchronized(ObjectHandler.idmap) {
				for (AddDeviceInfo info : matchingInfos) {
					mapCache.put(info, new HashMap<String, Object>(ObjectHandler.idmap));
				}
			}
			
			for (AddDeviceInfo info : matchingInfos) {
				HashMap<String, Object> map = mapCache.get(info); // must exist!
				
				// create proxy for that address
				if (info.add) {
					// A device type other than Socket or Tuplespace leaves client null, so no
					// @PROXY is added.
					PublisherClient client = null;
					if ("Socket".equals(device.getType())) {
						try {
							client = new NetworkPublisherClient(hostString, port);
						} catch (Exception e) {
							LOGGER.error("Can't create NetworkClient for device " + id, e);
						}
					} else if ("Tuplespace".equals(device.getType())) {
						try {
							client = new TuplespacePublisherClient(hostString, port, id);
						} catch (Exception e) {
							LOGGER.error("Can't create TuplespaceClient for device " + id, e);
						}
					}
					
					if (client != null) {
						try {
							// Failures while creating the client or proxy are only logged. The
							// method call still runs, just without a fresh @PROXY.
							map.put("@PROXY", PublisherClientProxy.createProxy(client));
						} catch (PublisherClient.PublisherClientException e) {
							LOGGER.error("Can't create Proxy for device " + id, e);
						}
					}
				}
				
				// build map
				map.put("@ID", id);
				map.put("@PDD", device);
				// @PDD_IP and @PDD_HOST hold the same host address string.
				map.put("@PDD_IP", device.getHost().getHostAddress());
				map.put("@PDD_HOST_ADDRESS", host);
				map.put("@PDD_HOST", hostString);
				map.put("@PDD_TYPE", device.getType());
				map.put("@PDD_PROPERTIES", device.getProperties());
				
				// call method
				LOGGER.trace("Invoking method call " + info.methodCall + " for device id " + id);
				// The call is resolved against the runtime class of the context object and loaded
				// with that class's loader. The map supplies the values for the @-variables.
				ClassDescriptor descr = ClassDescriptorCache.getClassDescriptor(info.object.getClass());
				try {
					SerializerHelper.invokeObjectMethod(info.object, descr, info.methodCall, info.object.getClass().getClassLoader(), map);
					// The ID is recorded only after a successful add call, so a failed invocation
					// can be retried on a later answer for the same device.
					if (info.add) {
					    info.answerDevices.add(id);
					}
				} catch (MethodInvocationException e) {
					LOGGER.error("Could not invoke method " + info.methodCall + " on object", e);
				} catch (NoMatchingMethodFoundException e) {
					LOGGER.error("Could not invoke method " + info.methodCall + " on object", e);
				}
			}
			
			long time = System.nanoTime() - start;
			// Integer division gives whole milliseconds, so 2,500,000 ns is logged as 2 ms.
			LOGGER.trace("addDeviceNotify: " + (time / 1000000) + " ms");
			
			// A collection is requested after every handled device event, even when no entry
			// matched.
			GCDispatcher.runGC();
			
			break;

		// All other infrastructure event types are ignored.
		default:
			break;
		}
	}
	
}
