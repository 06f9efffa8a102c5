/*
 * Discovers a local IPv4 address, opens a send socket on it and a receive socket on a fixed port,
 * and runs a daemon thread that hands every received datagram to the subclass through
 * parseBroadcastPacket. startListen must run before any send, or sendUnicast throws. The volatile
 * running flag is shared between callers and the receive thread: startListen sets it before
 * starting the thread, and stopListen clears it before closing the receive socket, so the receive
 * error caused by the close is read as shutdown. Sends always go to the same port the receiver
 * listens on.
 */
package de.milaro.core.base.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles UDP broadcast packets receiving and sending.
 * 
 */
public abstract class UDPBroadcastProtocol {
    /** logger */
    private final static Logger LOGGER = LogManager.getLogger(UDPBroadcastProtocol.class);

    /**
     * Child logger named after the main one plus ".bench", so receive timing can be switched on
     * without the rest of the trace output.
     */
    private final static Logger BENCH_LOGGER = LogManager.getLogger(LOGGER.getName() + ".bench");

    /** default socket buffer size */
    private final static int SOCKET_BUFFER_SIZE = 10485760;

    /** udp receiving thread */
    private Thread remoteReceiveThread = null;

    /** true while the receiving thread loop is active */
    private volatile boolean running;

    /** udp broadcast port */
    private final int port;

    /** address to bind on and to broadcast to */
    private InetAddress bindAddress = null, broadcastAddress;

    /** socket to send/receive packets */
    private BigDatagramSocket udpRecvSocket, udpSendSocket;

    /**
     * Only stores the port; no socket exists until startListen is called.
     */
    public UDPBroadcastProtocol(int port) {
        this.port = port;
    }

    /**
     * Bind on the specified ip address.<br>
     * If the ip address is not specified, try to use a non-loopback ip interface address. If no non-loopback
     * ip interface could be found, use the loopback interface.
     * 
     * @throws IOException if no address to bind on could be found or the sockets could not be created
     */
    protected void startListen(InetAddress bindAddress) throws IOException {
        if (bindAddress == null) {
            // try to find a "best" address
            lookup: for (InetAddress ia : getPossibleBindAddresses()) {
                // Each candidate overwrites the field, so when no address matches the prefix
                // below, the last address in the list is kept.
                this.bindAddress = ia;

                // An address whose text starts with this prefix is taken at once, ending the
                // search.
                if (ia.getHostAddress().startsWith("203.0.113.")) {
                    LOGGER.trace("Found preferrable network interface " + ia);
                    break lookup;
                }
            }

            // Only reached with null when the search left the field unset, for example when there
            // are no non-loopback interfaces with a broadcast address.
            if (this.bindAddress == null) {
                LOGGER.debug("No none-loopback network interface found");

                this.bindAddress = getLoopbackAddress();
                if (this.bindAddress == null) {
                    throw new IOException("No loopback IPv4 address found");
                }
            }

            // Both branches use the limited broadcast address; if it cannot be created the field
            // stays as it was and only an error is logged.
            try {
                broadcastAddress = InetAddress.getByName("255.255.255.255");
            } catch (final UnknownHostException e) {
                LOGGER.error("could not create InetAddress 255.255.255.255", e);
            }
        } else {
            try {
                this.broadcastAddress = InetAddress.getByName("255.255.255.255");
            } catch (final UnknownHostException e) {
                LOGGER.error("could not create InetAddress 255.255.255.255", e);
            }
            this.bindAddress = bindAddress;
        }

        LOGGER.info("bindAddress: " + this.bindAddress + " - broadcast: " + this.broadcastAddress);

        // Closes the send socket from an earlier call so that restarting does not leave the old
        // socket open.
        if (udpSendSocket != null) {
            udpSendSocket.close();
        }
        // Sending uses its own socket, created with port 0 on the chosen address, separate from
        // the receive socket on the shared port.
        udpSendSocket = new BigDatagramSocket(0, this.bindAddress);
        boolean recvOpened = false;
        // If the receive socket cannot be opened, the finally block closes and clears the send
        // socket, so later sends fail with "sockets not initialized" while the exception still
        // reaches the caller.
        try {
            udpRecvSocket = new BigDatagramSocket(port);
            recvOpened = true;
        } finally {
            if (!recvOpened) {
                udpSendSocket.close();
                udpSendSocket = null;
            }
        }
        udpRecvSocket.setBroadcast(true);

        // A buffer size that cannot be set is only logged; the trace shows the size the socket
        // actually reports.
        try {
            udpSendSocket.setSendBufferSize(SOCKET_BUFFER_SIZE);
            LOGGER.trace("send buffer size: " + udpSendSocket.getSendBufferSize());
        } catch (final SocketException e) {
            LOGGER.error("", e);
        }

        try {
            udpRecvSocket.setReceiveBufferSize(SOCKET_BUFFER_SIZE);
            LOGGER.trace("receive buffer size: " + udpRecvSocket.getReceiveBufferSize());
        } catch (final SocketException e) {
            LOGGER.error("", e);
        }

        // Must be set before the thread starts, because the loop tests it on entry and would exit
        // at once otherwise.
        running = true;

        remoteReceiveThread = new RemoteServerReceiveThread();
        remoteReceiveThread.start();

    }

    protected InetAddress getBindAddress() {
        return bindAddress;
    }

    protected InetAddress getBroadcastAddress() {
        return broadcastAddress;
    }

    protected void stopListen() {
        if (!running) { return; }

        // Cleared before the socket is closed so the thread treats the resulting receive exception
        // as shutdown rather than logging an error.
        running = false;
        udpRecvSocket.close();
        udpRecvSocket = null;

        try {
            // Waits for the receive loop to leave, so parseBroadcastPacket is not called after
            // this method returns.
            remoteReceiveThread.join();
        } catch (final InterruptedException e) {
            LOGGER.error("unexpected InterruptedException", e);
        }

        remoteReceiveThread = null;
    }

    protected void sendBroadcast(byte[] buf) throws IOException {
        sendBroadcast(buf, 0, buf.length);
    }

    /**
     * A broadcast is a send to the address chosen in startListen, on the same port peers listen
     * on.
     */
    protected void sendBroadcast(byte[] buf, int offset, int length) throws IOException {
        sendUnicast(buf, offset, length, broadcastAddress);
    }

    protected void sendUnicast(byte[] buf, InetAddress address) throws IOException {
        sendUnicast(buf, 0, buf.length, address);
    }

    protected void sendUnicast(byte[] buf, int offset, int length, InetAddress address) throws IOException {
        System.out.println("try to send a unicast to "+address);
        if (udpSendSocket == null) { throw new IOException("sockets not initialized"); }

        // The destination port is always the listening port, so every instance both sends to and
        // receives on that one port.
        final DatagramPacket p = new DatagramPacket(buf, offset, length, address, port);
        udpSendSocket.send(p);
    }

    /**
     * Called on the receive thread with exactly the payload bytes and the sender's address.
     */
    protected abstract void parseBroadcastPacket(byte[] data, InetAddress sender);

    /**
     * @return a list of network interface addresses that are non-loopback with a broadcast address
     */
    public static List<InetAddress> getPossibleBindAddresses() {
        // Returns an empty list when the interfaces cannot be listed; otherwise the order follows
        // the system enumeration.
        final List<InetAddress> result = new LinkedList<InetAddress>();

        Enumeration<NetworkInterface> nis;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (final SocketException e1) {
            LOGGER.warn("can't get network interfaces", e1);
            return result;
        }

        while (nis.hasMoreElements()) {
            final NetworkInterface ni = nis.nextElement();

            try {
                // If the loopback check fails, the interface is kept as if it were non-loopback.
                if (ni.isLoopback()) {
                    continue;
                }
            } catch (final SocketException e) {
                // treat the interface as non-loopback
            }

            final List<InterfaceAddress> addresses = ni.getInterfaceAddresses();
            for (final InterfaceAddress address : addresses) {
                // Only addresses with a broadcast address are kept; IPv6 addresses have none, so
                // in practice the result holds IPv4 addresses only.
                if (address.getBroadcast() != null) {
                    result.add(address.getAddress());
                }
            }

        }

        return result;
    }

    /**
     * Returns the first IPv4 address of the first loopback interface, or null if listing fails, no
     * loopback interface exists or it has no IPv4 address.
     */
    public static InetAddress getLoopbackAddress() {
        Enumeration<NetworkInterface> nis;
        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (final SocketException e1) {
            return null;
        }

        NetworkInterface loopback = null;
        while (nis.hasMoreElements()) {
            final NetworkInterface ni = nis.nextElement();

            try {
                if (ni.isLoopback()) {
                    loopback = ni;
                    break;
                }
            } catch (final SocketException e) {
                // Unlike getPossibleBindAddresses, an interface whose check fails is skipped here.
                continue;
            }
        }

        if (loopback == null) { return null; }

        for (final InterfaceAddress ia : loopback.getInterfaceAddresses()) {
            if (ia.getAddress() instanceof Inet4Address) { return ia.getAddress(); }
        }

        return null;
    }

    /**
     * Thread for receiving broadcasts on port {@link UDPBroadcastProtocol#port}.
     */
    class RemoteServerReceiveThread extends Thread {

        /**
         * Daemon thread, so it does not keep the JVM running; its name starts with the concrete
         * subclass's simple name.
         */
        public RemoteServerReceiveThread() {
            super(UDPBroadcastProtocol.this.getClass().getSimpleName() + " RemoteServerThread");
            setDaemon(true);
        }

        @Override
        public void run() {
            final ArrayList<Object> replyMsgKey = new ArrayList<Object>(2);
            replyMsgKey.add(null);
            replyMsgKey.add(null);

            while (running) {
                DatagramPacket packet;
                try {

                    final long start = System.currentTimeMillis();
                    // Blocks until a datagram arrives or the socket is closed by stopListen.
                    packet = udpRecvSocket.receive();
                    final long end = System.currentTimeMillis();
                    final long duration = end - start;
                    
                    BENCH_LOGGER.trace("receive bench: " + duration + " ms");

                    // Checked again because stopListen may have run while receive was blocked.
                    if (!running) {
                        break;
                    }

                    final byte[] data = packet.getData();
                    final int len = packet.getLength();
                    final int off = packet.getOffset();
                    // The backing array is passed as is only when the payload fills it from offset
                    // 0; otherwise the exact range is copied, e.g. a 1024-byte buffer holding 120
                    // bytes at offset 0 yields copyOfRange(data, 0, 120), a 120-byte array.
                    if (data.length == len && off == 0) {
                        parseBroadcastPacket(data, packet.getAddress());
                    } else {
                        parseBroadcastPacket(Arrays.copyOfRange(data, off, off + len), packet.getAddress());
                    }
                } catch (final IOException e) {
                    // While running, a receive error is logged and the loop goes on; after
                    // stopListen it means the socket was closed, so the thread ends.
                    if (running) {
                        LOGGER.error("Could not receive UDP packet", e);
                    } else {
                        // socket closed
                        break;
                    }
                }
            }
        }

    }

}
