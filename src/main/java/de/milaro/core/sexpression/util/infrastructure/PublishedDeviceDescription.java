package de.milaro.core.sexpression.util.infrastructure;

import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.Struct;
import de.milaro.core.sexpression.serialiser.Deserialisable;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.Serialisable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * The class PublishedDeviceDescription contains all the information a
 * device is publishing to the world: ID, communication type, address and port.
 * 
 *  
 *
 */
public class PublishedDeviceDescription implements Serialisable, Deserialisable {
	
	/**
	 * The supported communication methods.
	 *
	 */
	public enum PublishType {
		SOCKET,
		HTTP,
		TELNET,
		TUPLESPACE
	}
	
	/**
	 * A null field or a port of -1 marks that value as unset. An instance with any unset value
	 * serves as a pattern for matches.
	 */
	private SExpression id;
	private String deviceHost;
	private PublishType type;
	private String host;
	private int port;

	/**
	 * Create a new published device description from the given information.
	 * The device name will be retrieved from the environment.
	 * 
	 * @param id			a globally unique ID
	 * @param type			the communication method
	 * @param host			the host (or interface, depending on communication method)
	 * @param port			the port (-1 stands for not set)
	 */
	public PublishedDeviceDescription(SExpression id, PublishType type, String host, int port) {
		// The local host name is resolved at construction. If it cannot be resolved, "unknown" is
		// stored and the trace is printed.
		String deviceHost;
		try {
			deviceHost = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			deviceHost = "unknown";
			e.printStackTrace();
		}
		setFields(id, deviceHost, type, host, port);
	}
	
	/**
	 * Create a new published device description from the given information.
	 * 
	 * @param id			a globally unique ID
	 * @param deviceHost	the hostname of the device
	 * @param type			the communication method
	 * @param host			the host (or interface, depending on communication method)
	 * @param port			the port (-1 stands for not set)
	 */
	public PublishedDeviceDescription(SExpression id, String deviceHost, PublishType type, String host, int port) {
		setFields(id, deviceHost, type, host, port);
	}
	
	private void setFields(SExpression id, String deviceHost, PublishType type, String host, int port) {
		this.id = id;
		this.deviceHost = deviceHost;
		this.type = type;
		this.host = host;
		this.port = port;
	}
	
	/**
	 * @return	the ID for this device
	 */
	public SExpression getID() {
		return id;
	}
	
	/**
	 * @return	the communication type (or better: method) for this device
	 */
	public PublishType getType() {
		return type;
	}
	
	/**
	 * @return the hostname for this device
	 */
	public String getDeviceHost() {
		return deviceHost;
	}
	
	/**
	 * @return	either the host of the device or the interface name (for servers)
	 */
	public String getHost() {
		return host;
	}
	
	/**
	 * @return	the port on which the device can be accessed
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Each pattern field that is null, and a port of -1, matches anything; every other field must
	 * be equal. A pattern with only type HTTP set matches every HTTP description. A null pattern
	 * throws a NullPointerException.
	 */
	public boolean matches(PublishedDeviceDescription pattern) {
		if (pattern.id != null && !pattern.id.equals(id)) {
			return false;
		}
		if (pattern.type != null && !pattern.type.equals(type)) {
			return false;
		}
		if (pattern.deviceHost != null && !pattern.deviceHost.equals(deviceHost)) {
			return false;
		}
		if (pattern.host != null && !pattern.host.equals(host)) {
			return false;
		}
		if (pattern.port != -1 && pattern.port != port) {
			return false;
		}
		return true;
	}
	
	/**
	 * ({@link #id} {@link #deviceHost} {@link #type} {@link #host} {@link #port})
	 */
	@Override
	public String toString() {
		return SExpression.fromObject(this).toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof PublishedDeviceDescription) {
			PublishedDeviceDescription o = (PublishedDeviceDescription) obj;
			// equals and hashCode both compare the serialised form, which keeps them consistent
			// with each other and with toString.
			return SExpression.fromObject(this).equals(SExpression.fromObject(o));
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return SExpression.fromObject(this).hashCode();
	}
	
	// the atom "?" stands for an unset value
	private static <T> T deAst(SExpression e, Class<T> clazz) throws Deserialiser.DeserialisableException {
		// Any other expression is converted to clazz, and a failed conversion propagates as
		// DeserialisableException.
		if (e.equals(new Atom("?"))) {
			return null;
		}
		return e.getAs(clazz);
	}
	
	@Deserialisable.DeserialisationMethod
	public static PublishedDeviceDescription deserialise(SExpression e, Hashtable<String,Object> idmap) throws Deserialiser.DeserialisableException {
		if (!(e instanceof Struct)) {
			throw new Deserialiser.DeserialisableException(e, "Expression must be a struct");
		}
		Struct s = (Struct) e;
		// The field order is fixed as id, device host, type, host, port, the same order serialise
		// writes.
		if (s.getNumberOfSubExpressions() != 5) {
			throw new Deserialiser.DeserialisableException(e, "Expression must have 5 sub-expressions");
		}

		SExpression s0 = s.getSubExpression(0);
		SExpression s1 = s.getSubExpression(1);
		SExpression s2 = s.getSubExpression(2);
		SExpression s3 = s.getSubExpression(3);
		SExpression s4 = s.getSubExpression(4);
		
		SExpression id = deAst(s0, SExpression.class);
		String deviceHost = deAst(s1, String.class);
		PublishType type = deAst(s2, PublishType.class);
		String host = deAst(s3, String.class);
		Integer port = deAst(s4, Integer.class);
		
		// A "?" port becomes -1, the unset marker that matches and isPattern check for.
		return new PublishedDeviceDescription(id, deviceHost, type, host, port == null ? -1 : port);
	}

	@Override
	public SExpression serialise() {
			Struct result = new Struct();
			result.add(SExpression.fromObject(id));
			result.add(SExpression.fromObject(deviceHost));
			result.add(SExpression.fromObject(type));
			result.add(SExpression.fromObject(host));
			// A port of -1 is written as the number itself, so it reads back as -1.
			result.add(SExpression.fromObject(new Integer(port)));
			return result;
		}

	/**
	 * One unset field is enough. A complete description whose port is -1 is still a pattern.
	 */
	public boolean isPattern() {
		if (id == null || deviceHost == null || type == null || host == null || port == -1) {
			return true;
		}
		return false;
	}

}
