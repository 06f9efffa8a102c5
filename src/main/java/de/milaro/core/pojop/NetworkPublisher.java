package de.milaro.core.pojop;

import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.util.Toolbox;
import de.milaro.core.pojop.processor.HTTPRequestProcessorFactory;
import de.milaro.core.pojop.processor.RequestProcessorFactory;
import de.milaro.core.pojop.processor.SimpleRequestProcessorFactory;
import de.milaro.core.pojop.processor.TelnetRequestProcessorFactory;
import de.milaro.core.pojop.server.HTTPServer;
import de.milaro.core.pojop.server.Server;
import de.milaro.core.pojop.server.SocketServer;
import de.milaro.core.pojop.server.TelnetServer;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A convenience Class for publishing an object over the network.
 */
public class NetworkPublisher {
	
	/**
	 * Determines the type of service, a {@link NetworkPublisher} should start
	 * for a device.
	 */
	public enum ServerType {
		/**
		 * A Socket based Service.
		 */
		Socket,
		
		/**
		 * A Telnet based Service.
		 */
		Telnet,
		
		/**
		 * A HTTP based Service.
		 */
		HTTP
	}

	/**
	 * Logger for this {@link NetworkPublisher} class.
	 */
	private static final Logger LOGGER = LogManager.getLogger(NetworkPublisher.class);
	
	/**
	 * Handed, together with id and properties, to the request processor factory on every publish
	 * call.
	 */
	private final Object object;
	private final String id;
	private final PropertyMap properties;

	/**
	 * Create a {@link NetworkPublisher} instance to publish a device.
	 * 
	 * @param object
	 *            the object to be published
	 * @param id
	 *            a unique Id, used for the answers of the server
	 */
	public NetworkPublisher(Object object, String id) throws IOException {
		// No initial properties; null is passed through to the factory.
		this(object, id, null);
	}
	
	/**
	 * Create a {@link NetworkPublisher} instance to publish a device.
	 * 
	 * @param object
	 *            the object to be published
	 * @param id
	 *            a unique Id, used for the answers of the server
	 * @param properties
	 *            initial set of device properties
	 * @throws IOException
	 */
	public NetworkPublisher(Object object, String id, PropertyMap properties) throws IOException {
		// Only warns, and construction goes on. A null object throws NullPointerException here.
		if (Toolbox.getAllInterfaces(object.getClass(), null).isEmpty()) {
			LOGGER.warn("Object " + id + " of class " + object.getClass() + " implements no interfaces. Creating a proxy may not work properly.");
		}
		this.object = object;
		this.id = id;
		this.properties = properties;
	}

	/**
	 * starts a publisher server
	 * 
	 * @param type
	 *            chose between implemented servers
	 * @param port
	 *            the port to be used
	 * @return the started {@link Server} server
	 * @throws IOException
	 */
	public Server publish(ServerType type, int port) throws IOException {
		// Defaults are no custom factory and explicit set to true.
		return publish(type, port, null, true);
	}

	/**
	 * starts a publisher server
	 * 
	 * @param type
	 *            chose between implemented servers
	 * @param port
	 *            the port to be used
	 * @param explicit
	 *            flag for publishing object implementing Publishable. set it to
	 *            false when publishing a object which implements Publishable to
	 *            get information about this object. set it to true in order to
	 *            proxy this object. default: true
	 * @return the started {@link Server} server
	 * @throws IOException
	 */
	public Server publish(ServerType type, int port, boolean explicit) throws IOException {
		return publish(type, port, null, explicit);
	}

	/**
	 * starts a publisher server
	 * 
	 * @param type
	 *            chose between implemented servers
	 * @param port
	 *            the port to be used
	 * @param requestProcessorFactory
	 *            provide a custom {@link RequestProcessorFactory}. may be null
	 *            for a default factory.
	 * @return the started {@link Server} server
	 * @throws IOException
	 */
	public Server publish(ServerType type, int port, RequestProcessorFactory<?> requestProcessorFactory) throws IOException {
		return publish(type, port, requestProcessorFactory, true);
	}

	/**
	 * starts a publisher server
	 * 
	 * @param type
	 *            chose between implemented servers
	 * @param port
	 *            the port to be used
	 * @param requestProcessorFactory
	 *            provide a custom {@link RequestProcessorFactory}. may be null
	 *            for a default factory.
	 * @param explicit
	 *            flag for publishing object implementing Publishable. set it to
	 *            false when publishing a object which implements Publishable to
	 *            get information about this object. set it to true in order to
	 *            proxy this object. default: true
	 * @return the started {@link Server} server
	 * @throws IOException
	 */
	public Server publish(ServerType type, int port, RequestProcessorFactory<?> requestProcessorFactory, boolean explicit) throws IOException {
		// Checked first because switching on a null enum below would throw NullPointerException.
		if (type == null) {
			throw new IllegalArgumentException("type must not be null");
		}

		// create a default message processor, if no one was set.
		RequestProcessorFactory rpf = requestProcessorFactory;
		// A supplied factory is used as given for any server type; whether it matches the type is
		// not checked.
		if (rpf == null) {
			switch (type) {
				case Telnet:
					rpf = new TelnetRequestProcessorFactory();
					break;
				case HTTP:
					rpf = new HTTPRequestProcessorFactory();
					break;
				// Socket falls to this branch and gets the plain factory.
				default:
					rpf = new SimpleRequestProcessorFactory();
					break;
			}
		}

		// Runs on every publish call, including for a caller-supplied factory reused across calls.
		rpf.initialize(object, id, properties, explicit);

		// setup the server
		Server newServer = null;

		switch (type) {
			case Telnet:
				newServer = new TelnetServer(port, rpf);
				break;
			case HTTP:
				newServer = new HTTPServer(port, rpf);
				break;
			// Socket ends up here as the plain socket server.
			default:
				newServer = new SocketServer(port, rpf);
				break;
		}

		// The server is started under a name built from the type and the port it reports. For
		// example, HTTP with port 8080 gives "HTTP:8080".
		newServer.start(type.toString() + ":" + newServer.getPort());

		return newServer;
	}
}
