/*
 * Runs the per-host publish/subscribe hub: local clients connect over a loopback TCP socket, and
 * other hosts are reached through the UDP broadcast/unicast methods inherited from the superclass.
 * Each local client gets a thread that parses S-expressions into Message objects and passes them
 * to parseMessage; remote packets take the same route through parseBroadcastPacket. Events are
 * matched against the subscribed filters in inputFilters and written to the matching local
 * clients; local events are also broadcast to other hosts. The shared worldstate maps device IDs
 * to tracked keys and their latest values. Keys are added on subscribe, filled from events and
 * state answers, and pruned by rebuildWorldstate. init() must run before clients can connect, and
 * stop() tears everything down again.
 */
package de.milaro.core.publishsubscribe;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.net.UDPBroadcastProtocol;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.PlainEvent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The PublishSubscribe-Server, available on each host.
 */
class HostManager extends UDPBroadcastProtocol {

    /**
     * Holds one local connection; the streams are created once so that every read and write goes
     * through the same buffers.
     */
    private static class Client {
        Socket socket;

        BufferedInputStream input;

        BufferedOutputStream output;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            input = new BufferedInputStream(socket.getInputStream());
            output = new BufferedOutputStream(socket.getOutputStream());
        }

        @Override
        public String toString() {
            return socket.toString();
        }
    }

    /**
     * Shared by the static client thread group and every instance.
     */
    private static final Logger LOGGER = LogManager.getLogger(HostManager.class);

    private static final ThreadGroup localClientThreads = new ThreadGroup("PubSub local client threads");

    /**
     * Serves one connected client. It greets it with this host's bind address, then loops reading
     * messages until the manager stops or the connection ends, and finally unregisters the client.
     */
    private class LocalClientThread extends Thread {
        private Client client;

        public LocalClientThread(Client client) {
            super(localClientThreads, "PubSub client thread" + client.socket.getRemoteSocketAddress());
            // Daemon threads do not keep the JVM alive if stop() is never called.
            setDaemon(true);
            this.client = client;
        }

        @Override
        public void run() {
            // initialize
            InnerNode hello = new InnerNode(new LeafNode(":hello"));
            // The hello carries the host address from getBindAddress(), so the client learns which
            // address this host uses.
            hello.add(Tree.fromObject(getBindAddress().getHostAddress()));

            sendMessage(client, SExpressionWriter.writeSExpression(hello));

            // wait for messages
            while (running) {
                Tree expr = null;
                try {
                    // Blocks until a full expression arrives, so closing the socket from stop() or
                    // from a failed write is what wakes this thread up.
                    expr = SExpressionParser.parse(client.input, false);
                } catch (TreeParserException e) {
                    // error in parsing
                    if (!client.socket.isClosed() && !e.unexpectedEndOfStreamOccurred())
                        LOGGER.error("Can't parse input of client " + client, e);
                    // An unexpected end of stream is how a normal disconnect shows up, so it is
                    // not logged; every parse error still ends the loop.
                    break;
                } catch (IOException e) {
                    // pipe broke
                    if (!client.socket.isClosed()) LOGGER.error("Can't read input from client " + client, e);
                    break;
                }

                // The socket may have been closed while the parse was blocked; any result is then
                // discarded.
                if (client.socket.isClosed()) break;
                // A null parse result carries no message, so the loop reads again.
                if (expr == null) continue;

                // parse what the client has to say
                Message message;
                try {
                    message = expr.getAs(Message.class);
                } catch (DeserializableException e) {
                    LOGGER.error("Can't deserialize message: " + expr, e);
                    // A message that cannot be deserialized is dropped, but the connection stays
                    // open.
                    continue;
                }
                parseMessage(message, client);
            }

            // close
            try {
                client.socket.close();
            } catch (IOException e) {
                // ignore
            }
            // Drops the client's filters, wakes a waiting stop() if no clients are left, and
            // prunes the worldstate.
            removeClient(client);
        }
    }

    /**
     * Accepts local connections on localSocket for as long as running is true, and starts one
     * LocalClientThread per connection.
     */
    private class LocalListenThread extends Thread {
        public LocalListenThread() {
            super(LocalListenThread.class.getName());
            setDaemon(true);
        }

        @Override
        public void run() {
            while (running) {
                // collect next client
                Socket clientSocket;
                try {
                    clientSocket = localSocket.accept();
                } catch (IOException e) {
                    // An accept failure after stop() comes from the closed socket and is expected.
                    // Any other failure stops the manager, which also ends the client loops.
                    if (running) {
                        LOGGER.error("Can't accept new clients", e);
                        HostManager.this.stop();
                    }
                    break;
                }
                try {
                    Client client = new Client(clientSocket);
                    synchronized (clients) {
                        // The client is registered before its thread starts, so stop() can close
                        // its socket even if the thread has not yet run.
                        clients.add(client);
                    }
                    new LocalClientThread(client).start();
                } catch (IOException e) {
                    // If the streams cannot be opened, the accepted socket is neither registered
                    // nor served.
                    LOGGER.error("Can't add client", e);
                }
            }
        }
    }

    /**
     * Volatile because the listen thread and the client threads poll it without a lock.
     */
    private volatile boolean running = false;

    /**
     * Bound only to the loopback address, so only processes on this host can connect as local
     * clients.
     */
    private ServerSocket localSocket;

    /**
     * Guarded by its own monitor, which stop() also uses to wait until removeClient has emptied
     * the list.
     */
    protected LinkedList<Client> clients = new LinkedList<>();

    /**
     * The info stored with each filter is the subscription ID the client chose, not the ID the
     * manager assigns.
     */
    private final FilterManager<Client, Integer> inputFilters = new FilterManager<Client, Integer>();

    /**
     * Maps (client, client-chosen subscription ID) to the manager's filter ID, so two clients can
     * use the same subscription IDs without clashing.
     */
    private final HashMap<Pair<Client, Integer>, Integer> inputFilterMap =
            new HashMap<Pair<Client, Integer>, Integer>();

    /**
     * Guarded by its own monitor. A null value means the key is tracked but no value has arrived
     * yet.
     */
    private final HashMap<String, Map<String, Tree>> worldstate = new HashMap<String, Map<String, Tree>>();

    private final InetAddress bindAddress;

    /**
     * Only a weak reference is kept, so once no caller holds the instance it can be collected and
     * the next getInstance creates a new one.
     */
    private static WeakReference<HostManager> weakInstance;

    static HostManager getInstance() {
        return getInstance(null);
    }

    /**
     * The bindAddress argument only takes effect when a new instance is created; an existing live
     * instance is returned unchanged.
     */
    static HostManager getInstance(InetAddress bindAddress) {
        HostManager instance = null;
        if (weakInstance != null) instance = weakInstance.get();
        if (instance == null) {
            instance = new HostManager(bindAddress);
            weakInstance = new WeakReference<HostManager>(instance);
        }
        return instance;
    }

    private HostManager(InetAddress bindAddress) {
        super(PublishSubscribeImpl.PUBSUB_PORT);
        this.bindAddress = bindAddress;
    }

    /**
     * A second call while running does nothing. If the remote listener fails, the local socket is
     * closed again so a later init() can bind the port.
     */
    void init() throws PublishSubscribe.PublishSubscribeException {
        if (running) {
            LOGGER.debug("ignoring init, already running");
            return;
        }
        LOGGER.trace("attempting to create sockets");
        try {
            localSocket = new ServerSocket(PublishSubscribeImpl.PUBSUB_PORT, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            throw new PublishSubscribe.PublishSubscribeException("Can't create local socket", e);
        }

        try {
            startListen(bindAddress);
        } catch (IOException e) {
            try {
                localSocket.close();
            } catch (IOException e1) {
                // ignore
            }
            throw new PublishSubscribe.PublishSubscribeException("Can't create remote socket", e);
        }

        // Set before the listen thread starts, because its loop exits at once while running is
        // false.
        running = true;
        new LocalListenThread().start();
        LOGGER.trace("sockets created");
    }

    /**
     * Closing localSocket makes the blocked accept() fail, and closing each client socket ends
     * that client's read loop.
     */
    void stop() {
        if (!running) {
            LOGGER.debug("ignoring stop, already stopped");
            return;
        }
        LOGGER.debug("stopping, closing sockets");
        running = false;
        try {
            localSocket.close();
        } catch (IOException e1) {
            // ignore
        }
        stopListen();
        synchronized (clients) {
            for (Client client : clients) {
                try {
                    client.socket.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (!clients.isEmpty()) try {
                // wait() releases the clients monitor, which lets the exiting client threads enter
                // removeClient, where the last one calls notifyAll.
                clients.wait();
            } catch (InterruptedException e) {
                LOGGER.warn("Could not wait until clients is empty", e);
            }
        }
        LOGGER.debug("stopped");

    }

    /**
     * Dispatches a message from a local client. Subscribe and unsubscribe change the filters and
     * the worldstate, and state requests and answers are relayed to other hosts.
     */
    private void parseMessage(Message message, Client client) {

        LOGGER.trace("Parsing message of local client " + client + ": " + message);
        Message m;
        switch (message.getType()) {
        case EVENT:
            processEvent(message.getEvent(), message.getDeliver(), client);
            break;
        case SUBSCRIBE: {
            Integer id = inputFilters.addFilter(message.getClazz(), message.getFilter(), client, message.getId());
            synchronized (inputFilterMap) {
                inputFilterMap.put(new Pair<Client, Integer>(client, message.getId()), id);
            }
            // Each (deviceID, key) named by the new filter is tracked with a null value. Events
            // and state answers only update keys that already exist, so without this step they
            // would never be stored.
            FilterHelper.ExtractResult result = FilterHelper.extractWorldstateFilter(message.getFilter());
            synchronized (worldstate) {
                for (Pair<String, String> entry : result.worldstateFilter.values()) {
                    String deviceID = entry.getFirst();
                    String key = entry.getSecond();
                    Map<String, Tree> ed = worldstate.get(deviceID);
                    if (ed == null) {
                        LOGGER.debug("Adding device " + deviceID + " to the worldstate");
                        ed = new HashMap<String, Tree>();
                        worldstate.put(deviceID, ed);
                    }
                    // A key that is already tracked keeps its current value.
                    if (!ed.containsKey(key)) {
                        LOGGER.debug("Adding key " + key + " of device " + deviceID + " to the worldstate");
                        ed.put(key, null);
                    }
                }
            }
        }
            break;
        case UNSUBSCRIBE: {
            LinkedList<Integer> ids = new LinkedList<>();
            synchronized (inputFilterMap) {
                for (Integer i : message.getIds()) {
                    // An unknown subscription ID yields null; removeFilter then finds nothing to
                    // remove.
                    ids.add(inputFilterMap.remove(new Pair<Client, Integer>(client, i)));
                }
            }
            for (Integer i : ids) {
                inputFilters.removeFilter(i);
            }
            // The removed filters may have been the last ones that needed some worldstate keys.
            rebuildWorldstate();
        }
            break;
        case STATE_REQUEST:
            // The null IP makes the request a broadcast with no reply address; remote hosts fill
            // in the sender's IP when they receive it.
            m = Message.createStateRequest(message.getDeviceID(), message.getKeys(), null);
            sendBroadcastMessage(m);
            break;
        case STATE_ANSWER:
            // Only keys this host already tracks for the device are copied from the answer.
            synchronized (worldstate) {
                Map<String, Tree> state = worldstate.get(message.getDeviceID());
                if (state != null) {
                    for (Map.Entry<String, Tree> e : message.getState().entrySet()) {
                        String key = e.getKey();
                        if (state.containsKey(key)) {
                            state.put(key, e.getValue());
                        }
                    }
                }
            }
            InetAddress dest;
            try {
                // destIP is the requester's address, added by the remote STATE_REQUEST branch when
                // the request was forwarded to local clients.
                dest = InetAddress.getByName(message.getDestIP());
            } catch (UnknownHostException e) {
                LOGGER.error("Can't create InetAddress from IP " + message.getDestIP(), e);
                break;
            }
            m = Message.createStateAnswer(message.getDeviceID(), message.getState(), null);
            sendUnicastMessage(m, dest);
            break;
        default:
            break;
        }
    }

    /**
     * Updates the worldstate from the event, then sends the event to each local client whose
     * filter matches. The originating client is skipped; for remote events client is null, so no
     * one is skipped.
     */
    private void processEvent(PlainEvent event, boolean deliver, Client client) {
        Message m = Message.createEvent(event, deliver);

        // The worldstate lock is held while filters are matched, so the filters see the values
        // this event just wrote. For example, with d1 tracking {temp: null}, an event from :sender
        // d1 carrying temp 21 sets temp to 21 before any filter is checked.
        synchronized (worldstate) {
            Map<String, Tree> eventData = event.getEventData();
            Tree sender = eventData.get(":sender");
            if (sender != null) {
                try {
                    String id = sender.getAsString();
                    Map<String, Tree> state = worldstate.get(id);
                    if (state != null) {
                        // Only event keys that are already tracked for the sender are copied.
                        for (String key : eventData.keySet()) {
                            if (state.containsKey(key)) {
                                LOGGER.trace("Updating key " + key + " of device " + sender + " in the worldstate");
                                state.put(key, eventData.get(key));
                            }
                        }
                    }
                } catch (DeserializableException e) {
                    LOGGER.error(sender + " is not a string", e);
                }
            }

            for (Client c : inputFilters.getForEvent(event, worldstate).keySet()) {
                if (c != client) sendMessage(c, m);
            }

        }
        // send event to remote subscribers
        if (client != null) sendBroadcastMessage(m);
    }

    /**
     * Rebuilds the set of (deviceID, key) pairs still named by any remaining filter, and removes
     * every worldstate key outside it, along with devices left with no keys. For example, if only
     * (d1, temp) remains while the worldstate holds d1: {temp, hum} and d2: {x}, then hum is
     * removed and d2 is removed entirely.
     */
    private void rebuildWorldstate() {
        LOGGER.trace("rebuilding worldstate");
        HashMap<Filter, Pair<String, String>> filters = new HashMap<Filter, Pair<String, String>>();
        for (FilterManager.FilterEntry<Client, Integer> filterEntry : inputFilters.getAllEntries()) {
            HashMap<Filter, Pair<String, String>> fs =
                    FilterHelper.extractWorldstateFilter(filterEntry.getFilter()).worldstateFilter;
            filters.putAll(fs);
        }
        synchronized (worldstate) {
            Collection<Pair<String, String>> values = filters.values();
            Iterator<Map.Entry<String, Map<String, Tree>>> it = worldstate.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Map<String, Tree>> entry = it.next();
                String id = entry.getKey();
                Map<String, Tree> state = entry.getValue();
                Iterator<String> itState = state.keySet().iterator();
                while (itState.hasNext()) {
                    String key = itState.next();
                    Pair<String, String> pair = new Pair<String, String>(id, key);
                    // Pair equality decides whether the key is still in use.
                    if (values.contains(pair)) continue;
                    LOGGER.trace("removing key " + key + " of device " + id + " from the worldstate");
                    itState.remove();
                }
                if (state.isEmpty()) {
                    LOGGER.trace("remove device " + id + " from the worldstate");
                    it.remove();
                }
            }
        }
    }

    @Override
    protected void parseBroadcastPacket(byte[] data, InetAddress address) {
        // Broadcasts sent from this host's own bind address are ignored.
        if (getBindAddress().equals(address)) return;
        Tree expr;
        try {
            expr = SExpressionParser.parse(data);
        } catch (TreeParserException e) {
            String text = new String(data);
            // Only the first ten characters of the data are logged.
            LOGGER.error("Could not parse S-Expression from data \"" + text.substring(0, Math.min(10, text.length()))
                    + "...\"", e);
            return;
        }
        Message msg;
        try {
            msg = expr.getAs(Message.class);
        } catch (DeserializableException e) {
            LOGGER.error("Could not deserialize message of expression " + expr, e);
            return;
        }
        parseMessage(msg, address);
    }

    /**
     * Dispatches a message from another host; it only affects local clients and the worldstate,
     * never other hosts.
     */
    private void parseMessage(Message message, InetAddress address) {

        LOGGER.trace("Parsing message from remote " + address + ": " + message);
        Message m;
        switch (message.getType()) {
        case EVENT:
            processEvent(message.getEvent(), message.getDeliver(), null);
            break;
        case SUBSCRIBE:
        case UNSUBSCRIBE:
            LOGGER.warn("remote un/subscribe not supported");
            break;
        case STATE_REQUEST:
            // The requester's IP is attached so that a local client's answer can be unicast back
            // to it by the local STATE_ANSWER branch.
            String ip = address.getHostAddress();
            m = Message.createStateRequest(message.getDeviceID(), message.getKeys(), ip);
            sendMessage(m);
            break;
        case STATE_ANSWER:
            synchronized (worldstate) {
                Map<String, Tree> state = worldstate.get(message.getDeviceID());
                if (state != null) {
                    for (Map.Entry<String, Tree> e : message.getState().entrySet()) {
                        String key = e.getKey();
                        if (state.containsKey(key)) {
                            state.put(key, e.getValue());
                        }
                    }
                }
            }
            // After updating the local worldstate, the answer is passed to every local client.
            m = Message.createStateAnswer(message.getDeviceID(), message.getState(), null);
            sendMessage(m);
            break;
        default:
            break;
        }
    }

    /**
     * Unregisters a disconnected client: its filters are dropped, it leaves clients, and the
     * worldstate is pruned to the filters that remain.
     */
    private void removeClient(Client client) {
        LinkedList<Integer> ids = new LinkedList<Integer>();
        synchronized (inputFilterMap) {
            for (FilterManager.FilterEntry<Client, Integer> entry : inputFilters.removeClient(client)) {
                ids.add(inputFilterMap.remove(new Pair<Client, Integer>(client, entry.getID())));
            }
        }
        synchronized (clients) {
            clients.remove(client);
            // This wakes a stop() waiting in clients.wait().
            if (clients.isEmpty()) clients.notifyAll();
        }
        rebuildWorldstate();
    }

    private void sendBroadcastMessage(Message message) {
        Tree e = Tree.fromObject(message);
        LOGGER.trace("Remote: sending broadcast: " + message);
        byte[] b = SExpressionWriter.writeSExpression(e);
        try {
            sendBroadcast(b);
        } catch (IOException ex) {
            LOGGER.error("Sending UDP broadcast failed", ex);
        }
    }

    private void sendUnicastMessage(Message message, InetAddress address) {
        Tree e = Tree.fromObject(message);
        LOGGER.trace("Remote: sending to " + address + ": " + message);
        byte[] b = SExpressionWriter.writeSExpression(e);
        try {
            sendUnicast(b, address);
        } catch (IOException ex) {
            LOGGER.error("Sending UDP broadcast failed", ex);
        }
    }

    private void sendMessage(Message message) {
        Tree e = Tree.fromObject(message);
        LOGGER.trace("Sending to all clients: " + message);

        byte[] b = SExpressionWriter.writeSExpression(e);
        LinkedList<Client> targets;
        synchronized (clients) {
            // The list is copied so that slow socket writes happen without holding the clients
            // monitor.
            targets = new LinkedList<>(clients);
        }
        for (Client c : targets) {
            sendMessage(c, b);
        }
    }

    private void sendMessage(Client client, Message message) {
        Tree e = Tree.fromObject(message);
        LOGGER.trace("Sending to client " + client + ": " + message);
        byte[] b = SExpressionWriter.writeSExpression(e);
        sendMessage(client, b);
    }

    /**
     * Synchronizing on the client keeps writes from different threads from interleaving in one
     * stream. A failed write closes the socket, which makes that client's read loop end and remove
     * the client.
     */
    private void sendMessage(Client client, byte[] b) {
        synchronized (client) {
            try {
                client.output.write(b);
                client.output.flush();
            } catch (IOException e) {
                LOGGER.error("Could not send message to local client " + client, e);
                try {
                    client.socket.close();
                } catch (IOException e1) {
                    // ignore
                }
            }
        }
    }

}
