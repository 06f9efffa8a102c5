/*
 * Links published devices to the singleton DistributedInfrastructure through three task handlers
 * that the static block registers with GenericPublisher. "published object" adds a description,
 * then records its id in publishedPDDs. "unpublished object" removes only recorded ids, and "get
 * info" reports status. setupInfrastructure creates or reuses the instance and forwards its events
 * as tasks. The init-infrastructure, rebind and use-infrastructure commands sit on top of these.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.infrastructure.DistributedInfrastructure;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.genericPublisher.gui.SelectBindAddressDialog;
import de.milaro.utilities.optionparser.DetailMap;
import de.milaro.utilities.optionparser.Handler.HandlerCategory;
import de.milaro.utilities.optionparser.Handler.HandlerHelp;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.IdentityHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@HandlerCategory(name = "Infrastructure", order = -10)
public class InfrastructureHandler {
	
	private static final Logger LOGGER = LogManager.getLogger(InfrastructureHandler.class);

	/**
	 * Resolved once in the static block, and null if resolution fails. The publish handler
	 * compares description hosts against this exact object.
	 */
	public static final InetAddress infrastructureBindAddress;

	public static final String TASK_INFRASTRUCTURE_EVENT = "infrastructure event";
	public static final String TASK_INFRASTRUCTURE_REBIND = "infrastructure rebind";

	/**
	 * Passed as the first argument of the Info built by "get info"; nothing here locks on it.
	 */
	private static final Object infrastructureMonitor;
	/**
	 * Used as an identity set of instances that already have the event-forwarding observer; values
	 * are always null. Guarded by setupInfrastructure being synchronized.
	 */
	private static final IdentityHashMap<Infrastructure, Object> observedInfrastructures;

	/**
	 * Ids this class actually added to the distributed infrastructure, locked on the set itself. A
	 * skipped or failed add is never recorded, so it is never removed.
	 */
	private static final HashSet<String> publishedPDDs;

	/**
	 * Set to true at the end of the static block. The publish task gets its value through args[1]
	 * instead of reading it.
	 */
	static boolean useInfrastructure;

	static {
		InetAddress address;
		try {
			// For an IP literal, getByName only checks the format and does no name lookup.
			address = InetAddress.getByName("192.0.2.42");
		} catch (UnknownHostException e) {
			e.printStackTrace();
			address = null;
		}
		infrastructureBindAddress = address;
		infrastructureMonitor = new Object();

		observedInfrastructures = new IdentityHashMap<Infrastructure, Object>();

		publishedPDDs = new HashSet<String>();

		// args[0] is the description id, args[1] use-infrastructure as it stood when the publishing
		// command ran. The description is looked up under the publish handler's monitor. The first
		// publish creates the infrastructure with a random bind address.
		TaskHandler publish = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				if (!(Boolean) args[1])
					return null;

				String pddID = (String) args[0];
				PublishedDeviceDescription pdd;
				synchronized (PublishHandler.pddMonitor) {
					pdd = PublishHandler.pddIDs.get(pddID);
				}
				// Ends the task before any infrastructure is created.
				if (pdd == null)
					return null;

				DistributedInfrastructure infrastructure;
				try {
					infrastructure = setupInfrastructure(null);
				} catch (de.milaro.utilities.genericPublisher.Exception e) {
					// A failed setup is logged, and the id stays unrecorded.
					LOGGER.error("Could not initialize infrastructure.", e);
					return null;
				}

				// This is a reference comparison: only a host that is the same InetAddress object
				// gets the running instance's bind address.
				if (infrastructureBindAddress == pdd.getHost()) {
					// replace infrastructure address
					pdd.setHost(infrastructure.getBindAddress());
				}

				try {
					infrastructure.addDevice(pdd);
					// The id is recorded only after addDevice returns, so an exception leaves it
					// out of publishedPDDs.
					synchronized (publishedPDDs) {
						publishedPDDs.add(pddID);
					}
				} catch (InfrastructureException e) {
					LOGGER.error("could not add device to infrastructure", e);
				}

				return null;
			}
		};
		
		TaskHandler unpublish = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				DistributedInfrastructure infrastructure = DistributedInfrastructure
						.getInstance();
				// With no instance running, nothing can have been added.
				if (infrastructure == null)// ignore unpublish
					return null;

				String pddID = (String) args[0];
				// The description comes from args[1] directly, not from PublishHandler's map.
				PublishedDeviceDescription pdd = (PublishedDeviceDescription) args[1];

				if (pdd == null)
					return null;

				synchronized (publishedPDDs) {
					// remove returns false for an id never added or already removed, so a
					// duplicate unpublish of "a" removes the device once.
					if(!publishedPDDs.remove(pddID))
						return null;
				}

				try {
					// The id has already left the set, so a failed removal is logged and not
					// retried later.
					infrastructure.removeDevice(pdd);
				} catch (InfrastructureException e) {
					LOGGER.error("could not remove device from infrastructure", e);
				}

				return null;
			}
		};

		TaskHandler info = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				DistributedInfrastructure infrastructure = DistributedInfrastructure
						.getInstance();

				// Any non-null argument yields null; only a null request builds the summary.
				if (args[0] == null) {
					// create info

					DetailMap<String, Object> details = new DetailMap<String, Object>();

					// With no instance, the details hold just "running" = "false".
					details.put("running",
							Boolean.toString(infrastructure != null));
					if (infrastructure != null) {
						details.put("bind Address", infrastructure
								.getBindAddress().getHostAddress());
						details.put("is running host server (UDP)", Boolean
								.toString(infrastructure.isRunningHostServer()));
					}

					return new BasicHandler.Info(infrastructureMonitor, "Infrastructure",
							details, null);
				} else
					return null;
			}
		};

		// These are registered once, when the class is initialized.
		GenericPublisher.registerTaskHandler("published object", publish);
		GenericPublisher.registerTaskHandler("unpublished object", unpublish);
		GenericPublisher.registerTaskHandler("get info", info);

		useInfrastructure = true;
	}

	@HandlerMethod(name = "init-infrastructure")
	@HandlerHelp("Initializes the infrastructure using a random bind address, if not already done so.")
	public static void initInfrastructure() throws de.milaro.utilities.genericPublisher.Exception {
		initInfrastructure(null);
	}

	@HandlerMethod(name = "init-infrastructure", dialog = SelectBindAddressDialog.class)
	@HandlerHelp("Initializes the infrastructure using the given bind address, if not already done so.")
	public static void initInfrastructure(@P(value = "bindAddress") String address)
			throws de.milaro.utilities.genericPublisher.Exception {

		DistributedInfrastructure infrastructure;
		try {
			// A null address is passed on as null, which asks for a random bind address.
			infrastructure = setupInfrastructure(address == null ? null
					: InetAddress.getByName(address));
		} catch (UnknownHostException e) {
			throw new de.milaro.utilities.genericPublisher.Exception("error in bind address", e);
		}

		// The address is read back from the instance, so a reused instance shows its own bind
		// address.
		System.out.println("Infrastructure successfully initialized. bind address is "
				+ infrastructure.getBindAddress().getHostAddress());
	}

	/**
	 * This reuses the running instance if there is one, and bindAddress is then ignored. Null asks
	 * createInstance for a random bind address. Every instance it returns forwards its events as
	 * the "infrastructure event" task, once: callers on other threads (a publishing thread and a
	 * command) wait for each other.
	 */
	public static synchronized DistributedInfrastructure setupInfrastructure( InetAddress bindAddress)
			throws de.milaro.utilities.genericPublisher.Exception {
		DistributedInfrastructure infrastructure = DistributedInfrastructure
				.getInstance();
		if (infrastructure == null) {
			try {
				infrastructure = DistributedInfrastructure
						.createInstance(bindAddress);
			} catch (InfrastructureException e) {
				throw new de.milaro.utilities.genericPublisher.Exception(
						"could not initialize infrastructure", e);
			}
		}
		// Keys are compared by identity, so each distinct instance gets exactly one observer.
		if (!observedInfrastructures.containsKey(infrastructure)) {
			infrastructure.addObserver(new Observer<InfrastructureEvent>() {

				@Override
				public void notify(
						Observable<? extends InfrastructureEvent> sender,
						InfrastructureEvent event, Filter filter) {
					// The event becomes the task's only argument.
					GenericPublisher.executeTask(TASK_INFRASTRUCTURE_EVENT,
							event);
				}
			});
			observedInfrastructures.put(infrastructure, null);
		}
		return infrastructure;
	}
	
	@HandlerMethod(name = "rebind", dialog = SelectBindAddressDialog.class)
	@HandlerHelp("Rebinds the infrastructure to the new bind address.")
	public static void rebind(@P(value = "bindAddress") String address)
			throws de.milaro.utilities.genericPublisher.Exception {
		try {
			// A null string reaches the other overload, which rejects it.
			rebind(address == null ? null : InetAddress.getByName(address));
		} catch (UnknownHostException e) {
			throw new de.milaro.utilities.genericPublisher.Exception("error in bind address", e);
		}

		System.out.println("Infrastructure successfully rebinded. bind address is "
				+ DistributedInfrastructure.getInstance().getBindAddress().getHostAddress());
	}

	public static void rebind( InetAddress bindAddress) throws de.milaro.utilities.genericPublisher.Exception {
		DistributedInfrastructure infrastructure = DistributedInfrastructure.getInstance();
		if (infrastructure == null)
			throw new de.milaro.utilities.genericPublisher.Exception("infrastructure is not running");
		
		if(bindAddress == null)
			throw new de.milaro.utilities.genericPublisher.Exception("new bind address must not be null");
		
		// An unchanged address returns without running the rebind tasks.
		if(bindAddress.equals(infrastructure.getBindAddress()))
			return;
		
		// Rebind task handlers run before the actual rebind, while the old binding is still in
		// place. The bind is tried before them, so an address that cannot be bound changes nothing.
		try {
			DistributedInfrastructure.tryBind(bindAddress);
			GenericPublisher.executeTask(TASK_INFRASTRUCTURE_REBIND, bindAddress);
			infrastructure.rebind(bindAddress);
		} catch (InfrastructureException e) {
			throw new de.milaro.utilities.genericPublisher.Exception("Could not rebind", e);
		}
	}

	@HandlerMethod(name = "use-infrastructure")
	@HandlerHelp("add or don't add subsequently published objects to the infrastructure.")
	public static void useInfrastructure(boolean use) {
		// This only affects later publishes; the publish task gets the value as it stood at
		// publish time.
		useInfrastructure = use;
	}
}
