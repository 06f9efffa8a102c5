/*
 * Publishes objects onto remote tuplespaces, hooking into GenericPublisher through task handlers
 * registered in the static initializer. The set-space commands choose or create a space, either by
 * host and port or by discovering a device ID in a background thread. publish then starts a thread
 * that waits for the chosen space, wraps the object in a TuplespacePublisher and records it under
 * a generated pdd ID. Static maps keyed by SpaceID and pdd ID are shared by command methods,
 * publishing threads and event handlers. In spaces, a null value marks a SpaceID that is reserved
 * but not yet connected, and spaces also serves as the monitor waiters block on.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.infrastructure.Infrastructure;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureEventType;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClient;
import de.milaro.core.pojop.PublisherClientProxy;
import de.milaro.core.tuplespace.Tuplespace;
import de.milaro.core.tuplespace.TuplespaceException;
import de.milaro.core.tuplespace.TuplespacePublisher;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.optionparser.DetailMap;
import de.milaro.utilities.optionparser.Handler;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.xml.ws.Holder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Handler.HandlerCategory(
	name = "Tuplespace",
	parent = PublishHandler.class
)
public class TuplespaceHandler extends PublishHandler {
	private static final Logger LOGGER = LogManager.getLogger(TuplespaceHandler.class);
	
	/**
	 * Thread running publish0 for each pdd ID, kept so unpublish0 can interrupt a publish still
	 * waiting for its space.
	 */
	private static final HashMap<String,Thread> pddThreadMap = new HashMap<>();
	/**
	 * Publisher per pdd ID; holds null while the publish is pending. The unpublish task only acts
	 * on keys present here.
	 */
	private static final HashMap<String, TuplespacePublisher> pddServerMap = new HashMap<>();
	/**
	 * SpaceID each pdd ID ended up on, used by unpublish0 to drop the ID from that space's set in
	 * spacePDDIds.
	 */
	private static final HashMap<String, String> pddSpaceMap = new HashMap<>();
	
	/**
	 * Read at the moment publish is called; when false, the publisher gets an empty PropertyMap
	 * instead of the object's device properties.
	 */
	private static boolean writeDeviceProperties = true;
	
	/**
	 * SpaceID the next publish targets; null makes publish0 discover any tuplespace under the
	 * SpaceID "defaultspace".
	 */
	public static String lastSpace = null;
	
	/**
	 * SpaceID to proxy. A present key with a null value is a reservation still being connected;
	 * whoever fills or removes it calls notifyAll so publish0 can stop waiting.
	 */
	public static final HashMap<String, Tuplespace> spaces = new HashMap<>();
	/**
	 * Host and port per SpaceID, read by publish0 for the device description and thread name.
	 */
	public static final HashMap<String, Pair<InetAddress, Integer>> spaceHosts = new HashMap<>();
	/**
	 * maps spaceIDs to PDDIDs
	 */
	public static final HashMap<String, String> spaceIds = new HashMap<>();
	
	/**
	 * pdd IDs currently published on each SpaceID, so removing a space's device can unpublish
	 * everything placed there.
	 */
	public static final HashMap<String, Set<String>> spacePDDIds = new HashMap<>();
	
	static {
		// The Tuplespace publish type takes no parameters, so all three arrays are empty.
		TaskHandler getPublishType = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				Class<?>[] parameterTypes = new Class<?>[0];
				String[] parameterNames = new String[0];
				String[][] parameterAttrs = new String[0][];
				
				return new PublishTypeDescription("Tuplespace", parameterTypes, parameterNames, parameterAttrs);
			}
		};
		
		// args are the publish type name, the object and its parameter array. Any other type name,
		// or a non-empty parameter array, yields FALSE. TRUE only means the publishing thread was
		// started, since publish returns before the space is reached.
		TaskHandler publish = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				if (!"Tuplespace".equals(args[0])) return Boolean.FALSE;
				
				Object o = args[1];
				Object[] pars = (Object[])args[2];
				if (pars.length != 0) {
					LOGGER.warn("parameter length does not match expected value", new Exception("Stacktrace"));
					return Boolean.FALSE;
				}
				
				publish(o);
				
				return Boolean.TRUE;
			}
		};
		
		TaskHandler unpublish = new TaskHandler() {			
			@Override
			public Object run(String task, Object... args) {
				String pddID = (String)args[0];
				
				// Membership is checked under the monitor, but unpublish0 is called outside it
				// because it takes the monitor itself.
				synchronized (pddMonitor) {
					if (!pddServerMap.containsKey(pddID)) return null;
				}

				unpublish0(pddID);
				
				return null;
			}
		};

		// Discovery threads are interrupted first so none connects a space after the objects are
		// gone. Both collections are copied under their locks because the threads and unpublish0
		// modify them while the loops run.
		TaskHandler shutdown = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				Collection<Thread> threads;
				synchronized (discoverSpaceThreads) {
					threads = new HashSet<Thread>(discoverSpaceThreads);
				}
				for (Thread t : threads)
					t.interrupt();
				
				Set<String> pddIDsToUnpublish;
				synchronized (pddMonitor) {
					pddIDsToUnpublish = new HashSet<String>(pddServerMap.keySet());
				}
				for (String pddID : pddIDsToUnpublish)
					unpublish0(pddID);
				
				return null;
			}
		};
		
		// Handles only DEVICE_REMOVED. It finds the SpaceID by reverse lookup of the device ID in
		// spaceIds, which has entries only for spaces created from a discovered description.
		// Spaces set by host and port are therefore never matched here.
		TaskHandler removedSpace = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				InfrastructureEvent event = (InfrastructureEvent)args[0];
				
				if (event.getEventType() != InfrastructureEventType.DEVICE_REMOVED)
					return null;
				
				PublishedDeviceDescription pdd = event.getDevice();
				String id = pdd.getID();
				
				String spaceID = null;
				synchronized (spaceIds) {
					for (Map.Entry<String, String> e : spaceIds.entrySet()) 
						if (e.getValue().equals(id)) {
							spaceID = e.getKey();
							break;
						}
				}
				if (spaceID == null) return null;
					
				
				// Clearing lastSpace makes the next publish search for a default space rather than
				// wait on a vanished one.
				if (spaceID.equals(lastSpace)) lastSpace = null;
				synchronized (spacePDDIds) {
					// Copied because unpublish0 removes entries from this same set while the loop
					// runs.
					Set<String> pddIds = new HashSet<>(spacePDDIds.get(spaceID));
					if (!pddIds.isEmpty()) {
						String info = "A tuplespace was unpublished, unpublishing objects that were published there.";
						DetailMap<String, Object> details = new DetailMap<>();
						details.put("Tuplespace", id);
						details.put("SpaceID", spaceID);
						details.put("pddIDs to unpublish", pddIds);
						GenericPublisher.executeTask("new info", new BasicHandler.Info(spaceID, info, details, null));
						
						for (String pddID : pddIds)
							unpublish0(pddID);
					}
				}
			
				// All per-space entries are removed, so the SpaceID can be reused by a later
				// set-space.
				synchronized (spaceHosts) {
					spaceHosts.remove(spaceID);
				}
				synchronized (spacePDDIds) {
					spacePDDIds.remove(spaceID);
				}
				synchronized (spaceIds) {
					spaceIds.remove(spaceID);
				}
				synchronized (spaces) {
					spaces.remove(spaceID);
				}
				return null;
			}
		};
		
		GenericPublisher.registerTaskHandler("get publish type", getPublishType);
		GenericPublisher.registerTaskHandler("publish object", publish);
		GenericPublisher.registerTaskHandler("unpublish object", unpublish);
		GenericPublisher.registerTaskHandler("shutdown", shutdown);
		GenericPublisher.registerTaskHandler("infrastructure event", removedSpace);
	}
	
	/**
	 * Discovery threads started by set-space with an ID; each removes itself when done, and
	 * shutdown interrupts those still running.
	 */
	private static final Collection<Thread> discoverSpaceThreads = new HashSet<Thread>();
	/**
	 * 
	 * @return a device description of the found (and published) tuplespace
	 * @throws de.milaro.utilities.genericPublisher.Exception
	 * @throws InterruptedException
	 */
	private static PublishedDeviceDescription discoverSpace() throws de.milaro.utilities.genericPublisher.Exception, InterruptedException {
		return discoverSpace(null);
	}
	/**
	 * Builds a pattern for a Tuplespace over "Socket", with the given device ID or null for any.
	 * It registers a temporary event handler, asks the infrastructure to search, then blocks on
	 * the latch until a matching ANSWER_DEVICE or NEW_DEVICE event arrives. With no match, only an
	 * interrupt ends the wait.
	 */
	private static PublishedDeviceDescription discoverSpace(final String id) throws de.milaro.utilities.genericPublisher.Exception, InterruptedException {
		// Checked before any setup, so a thread cancelled early registers no handler and starts no
		// search.
		if (Thread.interrupted()) throw new InterruptedException();
		
		final PublishedDeviceDescription pattern = 
			new PublishedDeviceDescription(
				id, 
				ClassDescriptorCache.getClassDescriptor(Tuplespace.class),
				null, 
				"Socket", 
				null, 
				-1);	
		
		CountDownLatch wait = new CountDownLatch(1);
		final Holder<PublishedDeviceDescription> holder = new Holder<PublishedDeviceDescription>();
		try {
			Infrastructure infrastructure = InfrastructureHandler.setupInfrastructure(null);
			TaskHandler handler = new TaskHandler() {
				@Override
				public Object run(String task, Object... args) {
					InfrastructureEvent event = (InfrastructureEvent)args[0];
					if (event.getEventType() != InfrastructureEventType.ANSWER_DEVICE &&
						event.getEventType() != InfrastructureEventType.NEW_DEVICE) return null;
					
					PublishedDeviceDescription descr = event.device;
					if (!descr.matches(pattern)) return null;
					
					LOGGER.trace("found space " + id);
					holder.value = descr;
					wait.countDown();
					return null;
				}		
			};
			// Registered before searchDevice so an answer arriving right away is not missed.
			GenericPublisher.registerTaskHandler("infrastructure event", handler);
			
			infrastructure.searchDevice(pattern);		

			while (wait.getCount() > 0) {
				try { wait.await(); }
				catch (InterruptedException e) { 
					// Removes the handler before rethrowing so it does not keep matching events
					// after the caller gave up.
					GenericPublisher.unregisterTaskHandler("infrastructure event", handler);
					throw e; 
				}
				// Once await returns the count is zero, so the handler is removed exactly once and
				// the loop ends.
				GenericPublisher.unregisterTaskHandler("infrastructure event", handler);
			}
		} catch (InfrastructureException e) {
			throw new de.milaro.utilities.genericPublisher.Exception(e);
		}
		
		return holder.value;
	}
	
	@Handler.HandlerMethod(
		name = "write-device-info",
		category = DevicePropertyHandler.class
	)
	@Handler.HandlerHelp("write or don't write subsequently specified device properties to tuplespace (only if object is published).")
	public static void writeDeviceInfo(boolean write) {
		// Affects only objects published after this call, because publish copies the flag when it
		// is called.
		writeDeviceProperties = write;
	}
	
	@Handler.HandlerMethod(
		name = "set-space",
		order = -15
	)
	@Handler.HandlerHelp("create and set the tuplespace to publish the next object to. It can be later referred to by its SpaceID." )
	public static void setSpace(
			@P("Host") InetAddress host,
			@P("Port") int port,
			@P("SpaceID") String spaceID) throws de.milaro.utilities.genericPublisher.Exception {
		// The duplicate check and the insert in createSpace use separate lock sections, and the
		// connection is made on the calling thread.
		synchronized (spaces) {
			if (spaces.containsKey(spaceID)) throw new de.milaro.utilities.genericPublisher.Exception("Tuplespace with spaceID " + spaceID + " already created");
		}
		createSpace(host, port, null, spaceID);
		lastSpace = spaceID;
	}
	
	@Handler.HandlerMethod(
		name = "set-space",
		order = -15
	)
	@Handler.HandlerHelp("create and set the tuplespace to publish the next object to. It can be later referred to by its SpaceID." )
	public static void setSpace(
			@P("ID") final String id,
			@P("SpaceID") final String spaceID) throws de.milaro.utilities.genericPublisher.Exception {
		// The null reservation lets publishes issued right after this command wait in publish0
		// until the discovery thread stores the proxy or rewinds.
		synchronized (spaces) {
			if (spaces.containsKey(spaceID)) throw new de.milaro.utilities.genericPublisher.Exception("Tuplespace with spaceID " + spaceID + " already created");
			spaces.put(spaceID, null);
		}
		lastSpace = spaceID;
		
		Thread thread = new Thread("Discover space " + id) {
			@Override
			public void run() {
				try {
					PublishedDeviceDescription pdd = discoverSpace(id);
					createSpace(pdd.getHost(), pdd.getPort(), pdd.getID(), spaceID);
					System.out.println("Connected to tuplespace " + id + ", it's now available under the space id " + spaceID);
				} catch (de.milaro.utilities.genericPublisher.Exception e) {
					LOGGER.error("Could not create tuplespace " + id, e);
					rewind();
				} catch (InterruptedException e) {
					LOGGER.warn("Interrupted while waiting for tuplespace " + id, e);
					rewind();
				}
				synchronized (discoverSpaceThreads) {
					discoverSpaceThreads.remove(this);
				}
			}
			
			// Removing the reservation and notifying makes a waiting publish0 leave its loop with
			// a null space, unpublish and report an error.
			private void rewind() {
				synchronized (spaces) {
					spaces.remove(spaceID);
					spaces.notifyAll();
				}
			}
		};
		synchronized (discoverSpaceThreads) {
			discoverSpaceThreads.add(thread);
		}
		thread.start();
	}
	
	@Handler.HandlerMethod(
		name = "set-space",
		order = -15
	)
	@Handler.HandlerHelp("set the (already created) tuplespace to publish the next object to." )
	public static void setSpace(@P("SpaceID") String id) throws de.milaro.utilities.genericPublisher.Exception {
		synchronized (spaces) {
			// A pending reservation counts as created, so this can select a space still being
			// discovered.
			if (!spaces.containsKey(id)) throw new de.milaro.utilities.genericPublisher.Exception("No space with SpaceID " + id + " created");
		}
		lastSpace = id;
	}
	
	/**
	 * Connects a network proxy, then records host and port, an empty pdd set and, when id is
	 * non-null, the device ID. The proxy is stored last, with notifyAll, so a woken publisher
	 * finds the other maps already filled. id is null for spaces set by host and port.
	 */
	private static Tuplespace createSpace(InetAddress host, int port, String id, String spaceID) throws de.milaro.utilities.genericPublisher.Exception {
		Tuplespace space;
		try {
			space = PublisherClientProxy.createProxy(Tuplespace.class, new NetworkPublisherClient(host.getHostAddress(), port));
		} catch (PublisherClient.PublisherClientException e) {
			throw new de.milaro.utilities.genericPublisher.Exception("Could not connect to tuplespace " + host + ":" + port, e);
		}
		
		
		synchronized (spaceHosts) {
			spaceHosts.put(spaceID, new Pair<>(host, port));
		}
		synchronized (spacePDDIds) {
			spacePDDIds.put(spaceID, new HashSet<String>());
		}
		if (id != null) synchronized (spaceIds) {
			spaceIds.put(spaceID, id);
		}
		synchronized (spaces) {
			spaces.put(spaceID, space);
			spaces.notifyAll();
		}
		
		return space;
	}
	
	@Handler.HandlerMethod(
		name = "tuplespace",
		order = -10
	)
	@Handler.HandlerHelp("Publish the context object on the current tuplespace (if not set search for a default one).")
	public static void publish(@Handler.Context final Object o) {
		String id;
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(o);
		}
		
		// the flags hold as they stand now, not when the thread publishes
		final boolean writeDeviceProperties = TuplespaceHandler.writeDeviceProperties;
		final Long leaseTime = TuplespaceHandler.leaseTime;
		final boolean useInfrastructure = InfrastructureHandler.useInfrastructure;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					publish0(o, writeDeviceProperties, leaseTime, useInfrastructure);
				} catch (de.milaro.utilities.genericPublisher.Exception e) {
					LOGGER.error(e);
				}
			}
		}, "Publish " + id + " on Tuplespace");
		thread.start();
	}
	
	/**
	 * Picks a free pdd ID and may register it as pending. It resolves the space, discovering a
	 * default one if none is set, waits for its proxy and creates the publisher. It then records
	 * the result and reports "published object".
	 */
	private static void publish0(Object o, boolean writeDeviceProperties, Long leaseTime, boolean useInfrastructure) throws de.milaro.utilities.genericPublisher.Exception {
		// Read once into a local, so a concurrent set-space does not switch the target midway.
		String lastSpace = TuplespaceHandler.lastSpace;
		
		// determine next empty pdd id
		String id;
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(o);
		}
		// Example: object ID "lamp" tries "space_lamp", then "space_lamp_2", then "space_lamp_3";
		// count starts at 1 and is pre-incremented.
		String baseID = "space_" + id;
		String candidateID = baseID;
		int count = 1;
		synchronized (pddMonitor) {
			while (pddIDs.containsKey(candidateID)) 
				candidateID = baseID + "_" + ++count;
		}
		String pddID = candidateID;
		
		// store own thread for possible interruption (e.g. when unpublishing)
		{
			// When the space is not ready, the pdd ID is registered with null entries and reported
			// early. That keeps it visible and unpublishable while waiting, and it is reported
			// again once the publisher exists.
			boolean pending;
			synchronized (pddMonitor) {
				pddThreadMap.put(pddID, Thread.currentThread());
				pending = lastSpace == null;
			}
			if (!pending) synchronized (spaces) {
				pending = spaces.get(lastSpace) == null;
			}
			if (pending) {
				synchronized (pddMonitor) {
					pddIDs.put(pddID, null);
					pddObjects.put(pddID, o);
					pddServerMap.put(pddID, null);
				}
				GenericPublisher.executeTask("published object", pddID, useInfrastructure);
			}
		}
		
		// if not set, search default space
		if (lastSpace == null) {
			final String spaceID = "defaultspace";
			boolean discover;
			synchronized (spaces) {
				// Reserves the SpaceID so concurrent publishes wait for one discovery.
				discover = !spaces.containsKey(spaceID);
				if (discover) spaces.put(spaceID, null);
			}
			// Only the publisher that made the reservation discovers; others fall through and wait
			// on spaces below.
			if (discover) try {
				LOGGER.info("Searching for any tuplespace");
				final PublishedDeviceDescription pdd = discoverSpace();
				// The default space always uses the fixed SpaceID "defaultspace".
				createSpace(pdd.getHost(), pdd.getPort(), pdd.getID(), "defaultspace");
				lastSpace = "defaultspace";
			} catch (InterruptedException e) {
				LOGGER.debug("Interrupted while waiting for tuplespace");
				dropSpaceReservation(spaceID);
				unpublish0(pddID);
				return;
			} catch (de.milaro.utilities.genericPublisher.Exception e) {
				LOGGER.error("Cannot find tuplespace", e);
				dropSpaceReservation(spaceID);
				unpublish0(pddID);
				throw e;
			}
			// Also reached when another thread is discovering, so this publish waits on the shared
			// "defaultspace" reservation.
			lastSpace = spaceID;
		}
		
		// get space or wait if it's not yet created
		Tuplespace space;
		// Waits while the key exists with a null value; it ends when the proxy is stored or the
		// reservation is removed.
		synchronized (spaces) {
			space = spaces.get(lastSpace);
			boolean first = true;
			while (spaces.containsKey(lastSpace) && space == null) {
				if (first) {
					LOGGER.info("Waiting for tuplespace " + lastSpace);
					first = false;
				}
				
				try { spaces.wait(); }
				catch (InterruptedException e) {
					LOGGER.debug("Interrupted while waiting for tuplespace");
					unpublish0(pddID);
					return;
				}
				space = spaces.get(lastSpace);
			}
		}
		// A null space here means the reservation was removed, for example after a failed
		// discovery.
		if (space == null) {
			unpublish0(pddID);
			throw new de.milaro.utilities.genericPublisher.Exception("Unexpected error: space not set");
		}
		InetAddress host;
		int port;
		synchronized (spaceHosts) {
			Pair<InetAddress, Integer> hostPort = spaceHosts.get(lastSpace);
			host = hostPort.getFirst();
			port = hostPort.getSecond();
		}
		// Stores the resolved SpaceID, so a discovered "defaultspace" becomes the target for later
		// publishes.
		TuplespaceHandler.lastSpace = lastSpace;
		
		// change own thread name (nice for debugging)
		Thread.currentThread().setName(Thread.currentThread().getName() + " " + 
			host + ":" + port);
		
		TuplespacePublisher server;
		try {
			server = new TuplespacePublisher(o, id, (writeDeviceProperties?
				DevicePropertyHandler.properties.get(o):new PropertyMap()), space);
			// Null leaves the publisher's own setting; no-history passes 0.
			if (leaseTime != null) {
				server.setCommandHistoryLease(leaseTime);
			}
		} catch (TuplespaceException e) {
			unpublish0(pddID);
			throw new de.milaro.utilities.genericPublisher.Exception("Could not publish " + id + " on tuplespace " + 
				host + ":" + port, e);
		}
		
		final PublishedDeviceDescription pdd = getDescr(o, "Tuplespace", host, port);
		
		// Replaces the pending null entries with the real description and publisher.
		synchronized (pddMonitor) {
			pddIDs.put(pddID, pdd);
			pddServerMap.put(pddID, server);
			pddSpaceMap.put(pddID, lastSpace);
		}
		
		synchronized (spacePDDIds) {
			Set<String> pddIDs = spacePDDIds.get(lastSpace);
			pddIDs.add(pddID);
		}
		
		GenericPublisher.executeTask("published object", pddID, useInfrastructure);
	}
	
	/**
	 * Removes the SpaceID only while it is still a null reservation, so a space connected
	 * meanwhile stays. It always wakes waiters so they re-check.
	 */
	private static void dropSpaceReservation(String spaceID) {
		synchronized (spaces) {
			if (spaces.get(spaceID) == null) spaces.remove(spaceID);
			spaces.notifyAll();
		}
	}
	
	/**
	 * Removes the pdd ID from every map and closes its publisher if one exists. "unpublished
	 * object" is reported only when the ID was still in pddIDs, so repeated calls report it once.
	 */
	private static void unpublish0(String pddID) {
		PublishedDeviceDescription pdd = null;
		boolean reallyUnpublished = false;
		String spaceID;
		synchronized (pddMonitor) {
			// interrupt own thread, if it exists
			Thread thread = pddThreadMap.remove(pddID);
			if (thread != null) thread.interrupt();
			
			// close publisher server (if it exists)
			TuplespacePublisher server = pddServerMap.remove(pddID);
			if (server != null) server.close();
			
			pddObjects.remove(pddID);
			if (pddIDs.containsKey(pddID)) {
				reallyUnpublished = true;
				pdd = pddIDs.remove(pddID);
			}
			
			spaceID = pddSpaceMap.remove(pddID);
		}
		synchronized (spacePDDIds) {
			// spaceID is null if the publish never reached a space; the lookup then finds no set.
			Set<String> pddIDs = spacePDDIds.get(spaceID);
			if (pddIDs != null) pddIDs.remove(pddID);
		}
		
		if (reallyUnpublished) 
			GenericPublisher.executeTask("unpublished object", pddID, pdd);
	}
	
	/**
	 * Null until history or no-history is called, leaving each publisher's own lease setting.
	 */
	private static Long leaseTime = null;
	@Handler.HandlerMethod(
		name = "history",
		order = -19
	)
	@Handler.HandlerHelp("Set the command history queue lease time to the specified value in seconds, or 0 to disable.\nThis option applies to all subsequently Tuplespace-published objects, independent from the space they are published to.")
	public static void history(int time) {
		// Seconds become milliseconds, for example 30 gives 30000. Zero and negative values become
		// 0.
		if (time > 0)
			leaseTime = time * 1000L;
		else
			leaseTime = 0l;
	}
	
	@Handler.HandlerMethod(
		name = "no-history",
		order = -19
	)
	@Handler.HandlerHelp("same as history 0")
	public static void history() {
		history(0);
	}
	
}
