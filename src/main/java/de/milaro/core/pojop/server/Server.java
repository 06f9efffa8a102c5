/*
 * Declares a runnable server that also lets observers subscribe to ConnectionEvent notifications.
 * Each event carries a started or ended type plus a host, a port and a client count.
 */
package de.milaro.core.pojop.server;

import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.type.Pair;

import java.util.List;

public interface Server extends Runnable, Observable<Server.ConnectionEvent> {

	public static class ConnectionEvent extends AbstractTypedEvent<ConnectionEvent.Type> {

		public static enum Type {
			CONNECTION_STARTED, CONNECTION_ENDED;
		};

		private String host;

		private int port;

		private int numClients;

		@Deprecated
		public ConnectionEvent() {
			super(null);
		}

		public ConnectionEvent(Server.ConnectionEvent.Type type, String host, int port, int numClients) {
			super(type);
			this.host = host;
			this.port = port;
			this.numClients = numClients;
		}

		public int getNumberOfClients() {
			return numClients;
		}

		public void setNumberOfClients(int numClients) {
			this.numClients = numClients;
		}

		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public int getPort() {
			return port;
		}

		public void setPort(int port) {
			this.port = port;
		}

	}

	int getPort();

	Thread start(String interfaceIdentifier);

	void stopListening();

	void stopAllClients();

	List<Pair<String, Integer>> getActiveClients();

	/**
	 * Takes a String client id together with an int request id and reports the outcome as a
	 * boolean.
	 */
	boolean closeClient(String clientID, int requestID);

	String getInterfaceIdentifier();

}
