package de.milaro.core.recording.ntp;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;

/**
 * Asks one NTP server for the offset of this machine's clock.
 */
public class NTPClient {

	private final InetAddress server;

	/**
	 * @param host the NTP server
	 * @throws UnknownHostException if the host name cannot be resolved
	 */
	public NTPClient(String host) throws UnknownHostException {
		server = InetAddress.getByName(host);
	}

	/**
	 * @return the milliseconds to add to this machine's clock to get the server's time
	 * @throws IOException if the server does not answer
	 */
	public long getOffset() throws IOException {
		NTPUDPClient client = new NTPUDPClient();
		// a lost answer ends in an IOException, as NTPSync expects, instead of a wait for ever
		client.setDefaultTimeout(Duration.ofSeconds(10));
		try {
			TimeInfo info = client.getTime(server);
			info.computeDetails();
			return info.getOffset();
		} finally {
			client.close();
		}
	}
}
