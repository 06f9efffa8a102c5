/*
 * Registers GenericPublisher task handlers when the class is initialized, and offers handler
 * methods that publish the context object over a socket, HTTP or Telnet server. Each publish call
 * starts a thread that builds a request processor factory, starts the server and builds a device
 * description. The thread then stores the description, object and server under a unique pdd ID in
 * maps that are all updated while holding pddMonitor. Unpublishing removes those entries and stops
 * the server listening, and records its still-connected clients in waitingClients. A connection
 * observer drains waitingClients as those clients disconnect and fires "shutdown notify" for each.
 * The shutdown task hands the pending waits back to its caller.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.processor.HTTPRequestProcessorFactory;
import de.milaro.core.pojop.processor.RequestProcessorFactory;
import de.milaro.core.pojop.processor.SimpleRequestProcessorFactory;
import de.milaro.core.pojop.processor.SingleMethodRequestProcessorFactory;
import de.milaro.core.pojop.processor.TelnetRequestProcessorFactory;
import de.milaro.core.pojop.server.HTTPServer;
import de.milaro.core.pojop.server.Server;
import de.milaro.core.pojop.server.SocketServer;
import de.milaro.core.pojop.server.TelnetServer;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.optionparser.DetailMap;
import de.milaro.utilities.optionparser.Handler;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler that publishes objects via POJOP
 */
@Handler.HandlerCategory(name = "POJOP", parent = PublishHandler.class, order = 0)
@Handler.HandlerCategoryHelp("Publishes the current context object using the NetworkPublisher")
public class POJOPHandler extends PublishHandler {
	private static final Logger LOGGER = LogManager.getLogger(POJOPHandler.class);

	static {					
		// Lists the accepted call shapes. Socket, HTTP and Telnet each take no parameters or a
		// single Port, and "POJOP" takes Type, Port and Implicit. The publish task below accepts
		// exactly these shapes.
		TaskHandler getPublishType = new TaskHandler() {
			// Shared empty attribute list, reused for every parameter of every description.
			private final String[] empty = new String[0];
			
			@Override
			public Object run(String task, Object... args) {
				final Class<?>[] noTypes = new Class<?>[0];
				final String[] noNames = new String[0];
				final String[][] noAttrs = new String[0][];
				Class<?>[] portTypes = new Class<?>[]{Integer.class};
				String[] portNames = {"Port"};
				String[][] portAttrs = {empty};
				Class<?>[] pojopTypes = new Class<?>[]{NetworkPublisher.ServerType.class, Integer.class, Boolean.class};
				String[] pojopNames = {"Type", "Port", "Implicit"};
				String[][] pojopAttrs = {empty, empty, empty};
				PublishTypeDescription[] descriptions = new PublishTypeDescription[]{
						new PublishTypeDescription("Socket", noTypes, noNames, noAttrs),
						new PublishTypeDescription("Socket", portTypes, portNames, portAttrs),
						new PublishTypeDescription("HTTP", noTypes, noNames, noAttrs),
						new PublishTypeDescription("HTTP", portTypes, portNames, portAttrs),
						new PublishTypeDescription("Telnet", noTypes, noNames, noAttrs),
						new PublishTypeDescription("Telnet", portTypes, portNames, portAttrs),
						new PublishTypeDescription("POJOP", pojopTypes, pojopNames, pojopAttrs)						
					};
				return Arrays.asList(descriptions);
			}
		};
		
		// Expects args[0] as the type name, args[1] as the object and args[2] as the parameter
		// array. TRUE only means the publish thread was started, because the server itself is
		// created asynchronously and any failure there is only logged.
		TaskHandler publish = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				String typeString = (String) args[0];
				Object object = args[1];
				Object[] pars = (Object[]) args[2];
				int port;
				NetworkPublisher.ServerType type;
				boolean implicit;
				// The named protocols fix the serialization: Telnet is implicit, Socket and HTTP
				// are explicit. Only the port may be given, for example pars {8080} gives port
				// 8080 and empty pars gives port 0, which the handler help describes as a random
				// port.
				if ("Socket".equals(typeString) || "HTTP".equals(typeString) || "Telnet".equals(typeString)) {
					if ("Socket".equals(typeString)) {
						type = NetworkPublisher.ServerType.Socket;
						implicit = false;
					} else if ("HTTP".equals(typeString)) {
						type = NetworkPublisher.ServerType.HTTP;
						implicit = false;
					} else {
						type = NetworkPublisher.ServerType.Telnet;
						implicit = true;
					}					
					if (pars.length > 1) {
						// The created exception only carries a stack trace into the log so the
						// caller can be located; it is not thrown.
						LOGGER.warn("parameter length does not match expected value", new Exception("Stacktrace"));
						return Boolean.FALSE;
					} else if (pars.length == 1) {
						try {
							port = (Integer) pars[0];
						} catch (ClassCastException e) {
							LOGGER.error("Could not cast port parameter", e);
							return Boolean.FALSE;
						}
					} else {
						port = 0;
					}
				} else if ("POJOP".equals(typeString)) {
					// "POJOP" needs all three values in order, for example {ServerType.HTTP, 0,
					// Boolean.TRUE}.
					if (pars.length != 3) {
						LOGGER.warn("parameter length does not match expected value", new Exception("Stacktrace"));
						return Boolean.FALSE;
					}
					try {
						type = (NetworkPublisher.ServerType) pars[0];
						port = (Integer) pars[1];
						implicit = (Boolean) pars[2];
					} catch (ClassCastException e) {
						LOGGER.error("Could not cast publish parameters", e);
						return Boolean.FALSE;
					}
				} else {
					// Unknown type names are rejected without logging.
					return Boolean.FALSE;
				}
				// The five-argument overload publishes with lineBased set to true.
				publish(object, port, type, null, implicit);
				return Boolean.TRUE;
			}
		};
		
		// Unknown IDs are ignored, and null is returned either way. The check and the removal run
		// under one hold of pddMonitor so the ID cannot vanish in between; unpublish0 takes the
		// same monitor again, which Java's reentrant locks allow.
		TaskHandler unpublish = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				String pddID = (String) args[0];
				synchronized (PublishHandler.pddMonitor) {
					if (!pddMap.containsKey(pddID)) {
						return null;						
					}			
					unpublish0(pddID);
				}
				return null;
			}
		};
		
		TaskHandler shutdown = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				synchronized (PublishHandler.pddMonitor) {
					// Iterates over a copy of the keys because unpublish0 removes from pddMap, and
					// removing during iteration of the live key set would throw
					// ConcurrentModificationException.
					for (String pddID : new HashSet<>(pddMap.keySet())) {
						unpublish0(pddID);
					}
				}
				HashSet<GenericPublisher.ShutdownWait> set;
				// Copied under the waitingClients lock because connection observers remove entries
				// from other threads. The returned set holds one wait per client that was still
				// connected when its server was unpublished.
				synchronized (waitingClients) {
					set = new HashSet<>(waitingClients.values());
				}
				return set;
			}
		};
		
		// Moves every registered description to a new bind address. IDs in pddMap that have no
		// entry in pddIDs are skipped.
		TaskHandler rebind = new TaskHandler() {
			@Override
			public Object run(String task, Object... args) {
				InetAddress bindAddress = (InetAddress) args[0];
				synchronized (PublishHandler.pddMonitor) {
					for (String pddID : pddMap.keySet()) {		
						PublishedDeviceDescription pdd = pddIDs.get(pddID);
						if (pdd != null) {
							pdd.setHost(bindAddress);						
						}
					}
				}
				return null;
			}
		};
		
		// With a null argument it returns one Info per server with its connection count. With
		// "connections" it returns host-to-ports detail, and with "info" it returns a help entry.
		// Any other argument gives null.
		TaskHandler info = new TaskHandler() {
			final String connString = "connections";
			
			@Override
			public Object run(String task, Object... args) {
				if (args[0] == null) {					
					ArrayList<BasicHandler.Info> result;
					synchronized (PublishHandler.pddMonitor) {												
						result = new ArrayList<>(pddMap.size());
						for (Map.Entry<String, Server> e : pddMap.entrySet()) {
							Server s = e.getValue();
							int n = s.getActiveClients().size();
							DetailMap<String, Object> details = new DetailMap<>();
							details.put(connString, n);
							result.add(new BasicHandler.Info(s, null, details, e.getKey()));
						}
					}
					return result;
				} else if (connString.equals(args[0])) {
					ArrayList<BasicHandler.Info> result;
					synchronized (PublishHandler.pddMonitor) {																		
						result = new ArrayList<>(pddMap.size());
						for (Map.Entry<String, Server> e : pddMap.entrySet()) {
							String pddID = e.getKey();
							Server s = e.getValue();
							DetailMap<String, List<Integer>> details = new DetailMap<>();
							// Groups client ports by host. Clients (a,1), (a,2) and (b,3) give
							// {a=[1,2], b=[3]}.
							for (Pair<String, Integer> c : s.getActiveClients()) {
								String host = c.getFirst();
								Integer port = c.getSecond();
								List<Integer> ports = details.get(host);
								if (ports == null) {
									ports = new ArrayList<>();
									details.put(host, ports);
								}
								ports.add(port);
							}
							// A DetailMap of lists is not assignable to DetailMap<String, Object>,
							// so the copy is cast through a wildcard type.
							@SuppressWarnings("unchecked")
							DetailMap<String, Object> r = (DetailMap<String, Object>) (DetailMap<String, ? extends Object>) new DetailMap<>(details);
							result.add(new BasicHandler.Info(s, null, r, pddID));
						}						
					}
					return result;
				} else if ("info".equals(args[0])) {
					DetailMap<String, Object> map = new DetailMap<>();
					map.put(connString, "Shows all active connections");
					return new BasicHandler.Info("", null, map, null);
				} else {
					return null;
				}
			}
		};
				
		// These names are the keys GenericPublisher dispatches tasks on.
		GenericPublisher.registerTaskHandler("get publish type", getPublishType);
		GenericPublisher.registerTaskHandler("publish object", publish);
		GenericPublisher.registerTaskHandler("unpublish object", unpublish);
		GenericPublisher.registerTaskHandler("shutdown", shutdown);
		GenericPublisher.registerTaskHandler("infrastructure rebind", rebind);
		GenericPublisher.registerTaskHandler("get info", info);
	}
	
	/**
	 * Maps each pdd ID to its running server. Every access in this class holds pddMonitor.
	 */
	private static final HashMap<String, Server> pddMap = new HashMap<>();
	/**
	 * Keys are host and port of clients that were still connected when their server was
	 * unpublished. Guarded by synchronizing on the map itself, separately from pddMonitor.
	 */
	private static final HashMap<Pair<String, Integer>, POJOPShutdownWait> waitingClients = new HashMap<>();
	
	/**
	 * Port 0 requests a random port, and the one- and two-argument forms default to explicit
	 * serialization.
	 */
	@Handler.HandlerMethod(name = "socket")
	@Handler.HandlerHelp("Publish as Socket on a random port with explicit serialization.")		
	public static void socket(@Handler.Context Object object) {
		socket(object, 0);
	}

	@Handler.HandlerMethod(name = "socket")
	@Handler.HandlerHelp("Publish as Socket on the given port with explicit serialization.")
	public static void socket(@Handler.Context Object object, @P("Port") int port) {
		socket(object, port, false);
	}
		
	@Handler.HandlerMethod(name = "socket")
	@Handler.HandlerHelp("Publish as Socket on the given port. The (boolean) implicit parameter specifies the type of serialization.")
	public static void socket(@Handler.Context Object object, @P("Port") int port, @P("Implicit") boolean implicit) {
		publish(object, port, NetworkPublisher.ServerType.Socket, null, implicit);
	}

	/**
	 * Empty class that only serves as the category target for the singleMethod handler
	 * annotations.
	 */
	@Handler.HandlerCategory(name = "SingleMethod", parent = POJOPHandler.class)
	@Handler.HandlerCategoryHelp(
			"Like publishing as Socket, but only one method can be executed (specified by the template), and the data is used as the parameter.\n" + 
			"The method template is a Tree (methodname p1 p2 p3 ...), which says what method should be executed using the specified parameters.\n" +
			"Except for singleMethod/1, \"ParameterNumbers\" is an int[] which specifies how many parameters are read (the length of the array), " +
			"and in which order they are inserted into the method template (the values in the template are simply overwritten).\n" +
			"(2 1) will swap the parameter order (the first read S-Expression will be inserted as parameter 2)."
			)
	private static class SingleMethod {}
	
	@Handler.HandlerMethod(name = "singleMethod", category = SingleMethod.class)
	@Handler.HandlerHelp("Simple version for methods with only one parameter")
	public static void singleMethod(
			@Handler.Context Object object,
			@P("MethodName") Tree methodName
		) throws de.milaro.utilities.genericPublisher.Exception {
			// Wraps the name in an InnerNode so it passes the inner-node check, reads a single
			// parameter into position 1, and uses port 0.
			singleMethod(object, new InnerNode(methodName, null), new int[]{1}, 0);
	}
	
	@Handler.HandlerMethod(name = "singleMethod", category = SingleMethod.class)
	@Handler.HandlerHelp("")
	public static void singleMethod(
			@Handler.Context Object object,
			@P("Template") Tree callTemplate,
			@P("ParameterNumbers") int[] argNums
		) throws de.milaro.utilities.genericPublisher.Exception {
			singleMethod(object, callTemplate, argNums, 0);
	}
	
	@Handler.HandlerMethod(name = "singleMethod", category = SingleMethod.class)
	@Handler.HandlerHelp("")
	public static void singleMethod(
			@Handler.Context Object object,
			@P("Template") Tree callTemplate,
			@P("ParameterNumbers") int[] argNums,
			@P("Port") int port
		) throws de.milaro.utilities.genericPublisher.Exception {
			singleMethod(object, callTemplate, argNums, port, false);
	}
	
	@Handler.HandlerMethod(name = "singleMethod", category = SingleMethod.class)
	@Handler.HandlerHelp("")
	public static void singleMethod(
			@Handler.Context Object object,
			@P("Template") Tree callTemplate,
			@P("ParameterNumbers") int[] argNums,
			@P("Port") int port,
			@P("Implicit") boolean implicit
		) throws de.milaro.utilities.genericPublisher.Exception {
		// A leaf template is rejected right away on the calling thread, before any publish thread
		// starts.
		if (!(callTemplate instanceof InnerNode)) {
			throw new de.milaro.utilities.genericPublisher.Exception("The call template must be a inner node, but is a leaf node"); 
		}
		SingleMethodRequestProcessorFactory rpf = new SingleMethodRequestProcessorFactory((InnerNode) callTemplate, argNums);
		// Unlike the other socket publications, this one runs the socket server with lineBased set
		// to false.
		publish(object, port, NetworkPublisher.ServerType.Socket, rpf, implicit, false);
	}
	
	@Handler.HandlerMethod(name = "http")
	@Handler.HandlerHelp("Publish as HTTP on a random port with explicit serialization.")
	public static void http(@Handler.Context Object object) {
		http(object, 0);
	}
			
	@Handler.HandlerMethod(name = "http")
	@Handler.HandlerHelp("Publish as HTTP on the given port with explicit serialization.")
	public static void http(@Handler.Context Object object, @P("Port") int port) {
		http(object, port, false);
	}
			
	@Handler.HandlerMethod(name = "http")
	@Handler.HandlerHelp("Publish as HTTP on the given port. The (boolean) implicit parameter specifies the type of serialization.")
	public static void http(@Handler.Context Object object, @P("Port") int port, @P("Implicit") boolean implicit) {
		publish(object, port, NetworkPublisher.ServerType.HTTP, null, implicit);
	}
	
	@Handler.HandlerMethod(name = "telnet")
	@Handler.HandlerHelp("Publish as Telnet on a random port with implicit serialization.")		
	public static void telnet(@Handler.Context Object object) {
		telnet(object, 0);
	}

	@Handler.HandlerMethod(name = "telnet")
	@Handler.HandlerHelp("Publish as Telnet on the given port with implicit serialization.")
	public static void telnet(@Handler.Context Object object, @P("Port") int port) {
		telnet(object, port, true);
	}
		
	@Handler.HandlerMethod(name = "telnet")
	@Handler.HandlerHelp("Publish as Telnet on the given port. The (boolean) implicit parameter specifies the type of serialization.")
	public static void telnet(@Handler.Context Object object, @P("Port") int port, @P("Implicit") boolean implicit) {
		publish(object, port, NetworkPublisher.ServerType.Telnet, null, implicit);
	}
	
	/**
	 * @see #publish(Object, int, de.milaro.core.pojop.NetworkPublisher.ServerType, RequestProcessorFactory, boolean, boolean)
	 */
	protected static void publish(Object object, int port, NetworkPublisher.ServerType type, RequestProcessorFactory<?> rpf, boolean implicit) {
		publish(object, port, type, rpf, implicit, true);
	}
	
	/**
	 * Publishes an object.
	 * This method starts a new thread to actually publish the object
	 *
	 * @param object The current object
	 * @param rpf	If rpf is not null, this is used instead of the type to determine the RequestProcessorFactory. 
	 * @param lineBased Only relevant when using socket.
	 */
	protected static void publish(final Object object, int port, final NetworkPublisher.ServerType type,
			final RequestProcessorFactory<?> rpf, final boolean implicit, boolean lineBased) {	
		final String id;
		// The ID is looked up here only to name the thread, for example "Publish lamp HTTP 0".
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(object);
		}
		// use-infrastructure holds as it stands now, not when the thread has published
		final boolean useInfrastructure = InfrastructureHandler.useInfrastructure;
		Thread publishThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The implicit flag is inverted, because publish0 expects an explicit flag.
					publish0(object, port, type, rpf, !implicit, lineBased, useInfrastructure);
				} catch (de.milaro.utilities.genericPublisher.Exception e) {
					// Errors are only logged; the caller has already returned and never sees them.
					LOGGER.error(e);
				}
			}
		}, "Publish " + id + " " + type + " " + port);
		publishThread.start();
	}
	
	/**
	 * Creates and starts the server for the given object and registers its device description.
	 * @param object The device object
	 * @throws de.milaro.utilities.genericPublisher.Exception if the server could not be started
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void publish0(Object object, int port, NetworkPublisher.ServerType type, RequestProcessorFactory rpf, boolean explicit, boolean lineBased, boolean useInfrastructure) throws de.milaro.utilities.genericPublisher.Exception {
		String id;
		// Looked up again on the publish thread; this value becomes part of the pdd ID.
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(object);
		}
		PropertyMap props;
		synchronized (DevicePropertyHandler.properties) {
			props = DevicePropertyHandler.properties.get(object);
		}
				
		Server server;
		try {								
			if (type == null) {
				throw new IllegalArgumentException("type must not be null");
			}		
			// create request processor
			if (rpf == null) {
				// Without a supplied factory, the server type chooses one. Socket falls to the
				// default branch and gets the simple factory.
				switch (type) {
				default:
					rpf = new SimpleRequestProcessorFactory();				
					break;
				case HTTP:
					rpf = new HTTPRequestProcessorFactory();
					break;
				case Telnet:
					rpf = new TelnetRequestProcessorFactory();
					break;
				}
			}
			
			// Initialized before the server is built, so the factory is ready before the server is
			// started.
			rpf.initialize(object, id, props, explicit);
			
			// start server
			switch (type) {
			// Socket, and any type without its own case, gets a SocketServer; lineBased is only
			// used here.
			default:
				server = new SocketServer(port, rpf, lineBased);
				break;
			case HTTP:
				server = new HTTPServer(port, rpf);
				break;
			case Telnet:
				server = new TelnetServer(port, rpf);
				break;
			}
			
			// The server name combines the type and its reported port, for example "HTTP:8080".
			server.start(type.toString() + ":" + server.getPort());
						
		} catch (IOException e) {
			throw new de.milaro.utilities.genericPublisher.Exception(e);
		}				
		
		// build pdd
		port = server.getPort();
		PublishedDeviceDescription pdd = getDescr(object, server.getInterfaceIdentifier(), InfrastructureHandler.infrastructureBindAddress, port);
					
		// For type HTTP and id "lamp" the base is "http_lamp". If that is taken, the loop tries
		// "http_lamp_2", then "_3", because count is pre-incremented from 1.
		String pddID_base = type.toString().toLowerCase() + "_" + id;
		String pddID = pddID_base;
		int count = 1;
		
		// register pdd
		
		synchronized (pddMonitor) {
			// The search for a free ID and the three puts share one lock, so two publish threads
			// cannot claim the same ID.
			while (pddIDs.containsKey(pddID)) {
				pddID = pddID_base + "_" + ++count;
			}
			pddIDs.put(pddID, pdd);
			pddObjects.put(pddID, object);
			pddMap.put(pddID, server);
		}
		// Announced after the lock is released, with the infrastructure flag captured when publish
		// was called.
		GenericPublisher.executeTask("published object", pddID, useInfrastructure);
	}
	
	/**
	 * An unknown ID still clears pddIDs and pddObjects and fires "unpublished object", with a null
	 * description in that case.
	 */
	protected static void unpublish0(String pddID) {				
		synchronized (pddMonitor) {
			Server server = pddMap.remove(pddID);
			if (server != null) {
				// Stops accepting new clients while existing connections stay open; the observer
				// then turns each ended connection into a shutdown notification.
				server.stopListening();
				server.addObserver(new Observer<Server.ConnectionEvent>() {									
					@Override
					public void notify(
							Observable<? extends Server.ConnectionEvent> sender,
							Server.ConnectionEvent event,
							Filter filter) {
						if (event.getEventType() != Server.ConnectionEvent.Type.CONNECTION_ENDED) {
							return;
						}
						Pair<String, Integer> client = new Pair<String, Integer>(event.getHost(), event.getPort());
						synchronized (waitingClients) {	
							// Clients that have no waiting entry, or whose entry has already been
							// handled, are ignored.
							GenericPublisher.ShutdownWait sw = waitingClients.remove(client);
							if (sw == null) {
								return;
							}
							GenericPublisher.executeTask("shutdown notify", sw);
						}
					}
				});
				synchronized (waitingClients) {
					for (Pair<String, Integer> client : server.getActiveClients()) {
						// One wait per client connected at this moment, each tied to this server
						// so an abort can close it.
						waitingClients.put(client, new POJOPShutdownWait(client.getFirst(), client.getSecond(), server));
					}
				}
			}
			PublishedDeviceDescription pdd = pddIDs.remove(pddID);
			pddObjects.remove(pddID);
			GenericPublisher.executeTask("unpublished object", pddID, pdd);
		}
	}
	
	/**
	 * Represents one client connection that a shutdown waits on; aborting it tries to close that
	 * connection on its server.
	 */
	protected static class POJOPShutdownWait implements GenericPublisher.ShutdownWait {
		private final String host;
		private final int port;
		private final Server server;
		
		public POJOPShutdownWait(String host, int port, Server server) {
			this.host = host;
			this.port = port;
			this.server = server;
		}

		@Override
		public String getAbortableDescription() {
			return "Disconnect";
		}

		@Override
		public void abort() {
			// If closing fails, the entries are reconciled against the server's current client
			// list instead.
			if (!server.closeClient(host, port)) {
				LOGGER.warn("Client " + host + ":" + port + " could not be disconnected");
				synchronized (waitingClients) {		
					// Closing failed, so reconcile instead. Any waiting entry of this server that is
					// not in its active client list is treated as already disconnected, removed and
					// notified.
					List<Pair<String, Integer>> activeClients = server.getActiveClients();					
					// Waiting entries no longer in the active list count as disconnected. With
					// waiting (a,1) and (b,2) and active [(b,2)], only (a,1) is removed and
					// notified.
					Set<Pair<String, Integer>> removeClients = new HashSet<>(waitingClients.keySet());	
					removeClients.removeAll(activeClients);
					LOGGER.debug("The following clients were suddenly disconnected: " + removeClients);
					for (Pair<String, Integer> client : removeClients) {
						POJOPShutdownWait sw = waitingClients.get(client);
						// Entries that belong to other servers are left untouched.
						if (sw == null || sw.server != server) {
							continue;
						}
						waitingClients.remove(client);
						GenericPublisher.executeTask("shutdown notify", sw);						
					}
				}									
			}
		}
		
		@Override
		public String toString() {
			return "Client disconnect " + this.host + ":" + this.port;
		}
	}
}
