/*
 * Keeps a line-based text connection to an EIB gateway over TCP, sends commands on it and turns
 * incoming lines into events for observers. The constructor connects and starts a daemon read
 * thread. That thread fires lines shaped like telegrams as EIBEvents and puts every other line in
 * msgqueue, where sendInternal waits for the reply to its command. connect, disconnect and all
 * send methods synchronize on the instance. Commands are spaced at least minTimeBetweenCommands
 * apart, and the read thread keeps reconnecting while the link is down.
 */
package de.milaro.devices.eib.gateway;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.devices.eib.EIB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class EIBGateway extends AbstractObservable<EIB.EIBEvent> implements EIB, Runnable
{

    /**
     * Milliseconds that sendInternal waits for a reply line before giving up.
     */
    private static final int RESPONSE_TIMEOUT = 10000;

    private String gatewayHost = "device.example";
    private int gatewayPort = 10001;

    private Socket socket;
    private volatile BufferedReader in;
    private BufferedWriter out;

    /**
     * Holds the gateway's non-telegram lines, meaning replies. The read thread adds them;
     * sendInternal clears the queue before a command and polls it afterwards.
     */
    private LinkedBlockingQueue<String> msgqueue = new LinkedBlockingQueue<String>();

    private boolean connected;
    private boolean keepListening = true;

    /**
     * Moment of the last command, in epoch milliseconds; 0 lets the first command go out at once.
     */
    private long lastCommandTimeMillis;
    private long minTimeBetweenCommands = 500; // ms

    private Thread listeningThread;

    public EIBGateway(String gatewayHost, int gatewayPort)
    {
        this.gatewayHost = gatewayHost;
        this.gatewayPort = gatewayPort;

        this.connected = false;
        this.lastCommandTimeMillis = 0;

        // If this first connect fails, the read thread started below retries every 2 seconds, so
        // construction does not fail.
        connect();

        listeningThread = new Thread(this);
        listeningThread.setDaemon(true);
        listeningThread.setName("EIBGateway read");
        listeningThread.start();
    }

    public synchronized boolean connect()
    {
        // Closing the previous socket makes a readLine blocked on it fail, and the read thread
        // then drops that old reader.
        disconnect();

        try
        {
            socket = new Socket(gatewayHost, gatewayPort);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));

            connected = true;

            // Fired on every successful connect, including the first one. It runs on its own
            // thread, outside this lock, because observers answer it with reads whose "OK" only
            // the read thread can take.
            new Thread("EIBGateway reconnect")
            {
                @Override
                public void run()
                {
                    fireEvent(new EIBEvent("reconnect"));
                }
            }.start();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return connected;
    }

    @Override
    public void run()
    {
        String msg;
        while (keepListening)
        {
            if (!connected)
                connect();

            // Still down after the retry in connect, so wait 2 seconds rather than spin.
            if (!connected)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                continue;
            }

            // Reads through a local copy so that, after a failure, the thread can tell whether
            // connect has already installed a new reader meanwhile.
            BufferedReader reader = in;
            try
            {
                msg = reader.readLine();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                // Only a failure of the current link marks it down; a reader already replaced by
                // a reconnect is simply dropped.
                if (reader == in)
                    connected = false;
                continue;
            }

            // end of stream: the gateway closed the connection
            if (msg == null)
            {
                if (reader == in)
                    connected = false;
                continue;
            }

            // A telegram has any two characters, a space, 4 hex digits of sender, '>', 4 hex
            // digits of group address and '=' or '*' at index 12. For example, "xx 1102>0a01=01"
            // gives sender 0x1102 = 4354, group 0x0a01 = 2561 and data "01". Any other line is
            // treated as a reply.
            if (msg.length() < 13 || msg.charAt(2) != ' ' || msg.charAt(7) != '>' || (msg.charAt(12) != '=' && msg.charAt(12) != '*'))
            {
                msgqueue.add(msg);
                continue;
            }

            int senderHardwareAddress;
            int groupAddress;

            try
            {
                senderHardwareAddress = Integer.parseInt(msg.substring(3, 7), 16);
                groupAddress = Integer.parseInt(msg.substring(8, 12), 16);
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
                // A line that is well placed but not hex is still queued, so a waiting command may
                // receive it as its reply.
                msgqueue.add(msg);
                continue;
            }

            // Data is everything after the separator; the '=' or '*' itself is not passed on.
            String data = msg.substring(13);

            EIBEvent event = new EIBEvent(senderHardwareAddress, groupAddress, data);
            fireEvent(event);
        }
    }

    private synchronized void disconnect()
    {
        connected = false;

        if (socket != null && !socket.isClosed())
        {
            try
            {
                socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        socket = null;
    }

    @Override
    public synchronized void sendWriteMessage(String groupAddress, String data) throws EIBException
    {
        // A write does not wait for an answer, so it neither clears nor polls the reply queue.
        sendInternal("W" + groupAddress + "=" + data, false);
    }

    @Override
    public synchronized void sendWriteMessage(String groupAddress, long outValue) throws EIBException
    {
        // Builds hex two digits per pass, so the string always has an even length, at least "00"
        // for 0. For 300: "c", rest 18, then "2c", rest 1, then "12c", rest 0, then "012c".
        long rest = outValue;
        String strval = "";
        do
        {
            strval = Long.toHexString(rest % 16) + strval;
            rest = rest / 16;
            strval = Long.toHexString(rest % 16) + strval;
            rest = rest / 16;
        }
        while (rest != 0);

        sendWriteMessage(groupAddress, strval);
    }

    @Override
    public synchronized void sendReadMessage(String groupAddress) throws EIBException
    {
        // Waits for the gateway's reply line; anything other than exactly "OK", including another
        // unexpected line, becomes an exception.
        String response = sendInternal("R" + groupAddress);
        if (!"OK".equals(response))
        {
            throw new EIBException("got error response: " + response);
        }
    }

    private synchronized String sendInternal(String commandLine) throws EIBException
    {
        return sendInternal(commandLine, true, true);
    }

    private synchronized String sendInternal(String commandLine, boolean answer) throws EIBException
    {
        return sendInternal(commandLine, answer, true);
    }

    private synchronized String sendInternal(String commandLine, boolean answer, boolean retry) throws EIBException
    {
        // Connects on demand, so sending works even before the read thread has restored the link.
        if (!connected)
        {
            if (!connect())
                throw new EIBException("cannot connect to EIB gateway");
        }

        long curTime = System.currentTimeMillis();
        // Spaces commands out, holding the instance lock while it sleeps. With a minimum of 500,
        // last command at 10000 and now at 10200, it sleeps 300 ms.
        if (curTime - lastCommandTimeMillis < minTimeBetweenCommands)
        {
            try
            {
                Thread.sleep(minTimeBetweenCommands + lastCommandTimeMillis - curTime);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }
        }
        // Taken after any sleep, so the next gap is measured from the actual send.
        lastCommandTimeMillis = System.currentTimeMillis();

        // Lines left over from earlier commands are not answers to this one.
        if (answer)
            msgqueue.clear();

        try
        {
            out.write(commandLine + "\r\n");
            out.flush();
        }
        catch (IOException e)
        {
            // Marking the link down makes the single retry reconnect first; the retry passes
            // false, so a second write failure throws instead of recursing again.
            if (retry)
            {
                connected = false;
                return sendInternal(commandLine, answer, false);
            }
            else
            {
                throw new EIBException("IOException occurred", e);
            }
        }

        String response = null;
        if (answer)
        {
            try
            {
                // The first queued line within the timeout is taken as the reply. If the thread is
                // interrupted, response stays null and this reports as a timeout.
                response = msgqueue.poll(RESPONSE_TIMEOUT, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                // thread interrupted while polling -> do nothing
            }

            if (response == null)
            {
                throw new EIBException("timed out while waiting for EIB gateway response");
            }
        }

        return response;
    }

    public long getMinTimeBetweenCommands()
    {
        return minTimeBetweenCommands;
    }

    @Override
    public void setMinTimeBetweenCommands(long minTimeBetweenCommands)
    {
        this.minTimeBetweenCommands = minTimeBetweenCommands;
    }
}
