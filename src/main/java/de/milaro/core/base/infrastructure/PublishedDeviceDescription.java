/*
 * Describes a device published to an infrastructure directory and decides whether it fits a search
 * pattern. The class is held as a descriptor, a Tree and a set of type names. The deserialization
 * constructor receives only the tree and names, and getClazz rebuilds the descriptor lazily. In
 * matches, null fields and port -1 in the pattern act as wildcards. For type "PubSub", host and
 * port are ignored by matches, equals and hashCode alike.
 */
package de.milaro.core.base.infrastructure;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;

import java.net.InetAddress;
import java.util.HashSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * description of a device that can be published to an infrastructure
 *
 */
@TypeName("infrastructure/published-device-description")
public final class PublishedDeviceDescription {

	private static final Logger LOGGER = LogManager.getLogger(PublishedDeviceDescription.class);

	private String id;
	
	private ClassDescriptor clazz;

	/**
	 * class description as a tree. The tree is only turned back into the
	 * descriptor object when the descriptor is needed.
	 *
	 */
	private Tree clazzTree;

	/**
	 * List of names of the super types and interfaces of this class. Contains also
	 * the name of the class itself.
	 *
	 */
	private HashSet<String> clazzNames;

	private String deviceHost;

	private String type;

	private InetAddress host;

	private int port;

	private PropertyMap properties;
	
	/**
	 * All fields are unset and the port is -1, so the result matches any description and isPattern
	 * returns true.
	 */
	public PublishedDeviceDescription() {
		this(null, null, null, null, null, -1);
	}
	
	public PublishedDeviceDescription(String id, ClassDescriptor clazz, String deviceHost, String type, InetAddress host, int port) {
		this(id, clazz, deviceHost, type, host, port, null);
	}

	public PublishedDeviceDescription(String id, ClassDescriptor clazz, String deviceHost, String type, InetAddress host,  int port, PropertyMap properties) {
		// The tree and name set are derived from the descriptor before delegating; the descriptor
		// is then kept so getClazz needn't rebuild it.
		this(id, clazz==null? null : Tree.fromObject(clazz, false), clazz == null ? null : getClazzNames( clazz ), deviceHost, type, host, port, properties);
		this.clazz = clazz;
	}

	/**
	 * Adds the abstract names of the superclasses, the interfaces and the class's own type. A
	 * pattern naming any of them is therefore a subset of the result.
	 */
	private static HashSet<String> getClazzNames(ClassDescriptor clazz)
	{
		HashSet<String> result = new HashSet<String>();
		for(Type t: clazz.getSuperClasses())
			result.add(t.getAbstractName());
		for(Type t: clazz.getInterfaces())
			result.add(t.getAbstractName());
		result.add(clazz.getType().getAbstractName());
		return result;
	}

	@DeserializationConstructor
	public PublishedDeviceDescription(@P("ID") String id, @P("ClazzTree") Tree clazzTree, @P("ClazzNames") HashSet<String> clazzNames, @P("DeviceHost") String deviceHost, @P("Type") String type, @P("Host") InetAddress host, @P("Port") int port, @P("Properties") PropertyMap properties) {
		this.id = id;
		this.clazzTree = clazzTree;
		this.clazzNames = clazzNames;
		this.deviceHost = deviceHost;
		this.type = type;
		this.host = host;
		this.port = port;
		// A null map is replaced by an empty one, because matches calls entrySet on both this and
		// the pattern's properties.
		if (properties != null) {
			this.properties = properties;
		} else {
			this.properties = new PropertyMap();
		}
	}

	public String getID() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@NoProperty
	public ClassDescriptor getClazz() {
		// On a failed conversion the error is logged and null is returned; clazz stays null, so
		// the next call tries again.
		if (clazz == null && clazzTree != null) {
			try {
				clazz = clazzTree.getAs(ClassDescriptor.class);
			} catch (DeserializableException e) {
				LOGGER.warn("deserialization failed", e);
			}
		}
		return clazz;
	}
	
	public Tree getClazzTree() {
		return clazzTree;
	}
	
	@Deprecated
	public HashSet<String> getClazzNames() {
		return clazzNames;
	}

	/**
	 * Doesn't touch clazzTree or clazzNames, so equals, hashCode and the name-set check still see
	 * the earlier values.
	 */
	public void setClazz(ClassDescriptor clazz) {
		this.clazz = clazz;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getDeviceHost() {
		return deviceHost;
	}

	public void setDeviceHost(String deviceHost) {
		this.deviceHost = deviceHost;
	}

	public InetAddress getHost() {
		return host;
	}

	public void setHost(InetAddress host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public PropertyMap getProperties() {
		return properties;
	}
	
	public void setProperties(PropertyMap properties) {
		this.properties = properties;
	}

	public boolean matches(PublishedDeviceDescription pattern) {
		// Each check returns false on the first mismatch. The pattern's properties must be a
		// subset of ours, so an empty pattern map passes.
		if (pattern.id != null && !pattern.id.equals(this.id)) 
			return false;
		if (pattern.type != null && !pattern.type.equals(this.type))
			return false;
		if (pattern.deviceHost != null && !pattern.deviceHost.equals(deviceHost))
			return false;
		if (!this.properties.entrySet().containsAll(pattern.properties.entrySet()))
			return false;
		
		// The PubSub test uses this description's type, not the pattern's.
		boolean isPubSub = type != null && type.equals("PubSub"); 
		if (!isPubSub) {
			if (pattern.host != null && !pattern.host.equals(this.host))
				return false;
			if (pattern.port != -1 && pattern.port != this.port)
				return false;
		}
		if (!clazzMatches(pattern))
			return false;
		return true;
	}
	
	/**
	 * The name-set check runs only while this description has no descriptor loaded. For example,
	 * pattern names {"Sensor"} against ours {"Device","Sensor"} passes.
	 */
	private boolean clazzMatches(PublishedDeviceDescription pattern) {
		// without a descriptor, compare the class name sets;
		// if both descriptors are available, check assignability
		if (clazz == null && pattern.clazzNames != null && clazzNames != null)
			if (!clazzNames.containsAll(pattern.clazzNames))
				return false;
		
		// Assignability is checked only when both descriptors are available, possibly rebuilt from
		// trees; otherwise the class test passes.
		if (pattern.getClazz() != null && getClazz() != null) {
			if (!getClazz().isAssignableTo(pattern.getClazz().getType()))
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		// Prints only the property keys, not their values.
		return "PublishedDeviceDescription [id=" + id + ", type=" + type + ", port=" + port + ", deviceHost="
				+ deviceHost + ", host=" + host + ", classes=" + clazzNames + ", properties=" + properties.keySet()
				+ "]";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PublishedDeviceDescription other = (PublishedDeviceDescription) obj;
		if (deviceHost == null) {
			if (other.deviceHost != null)
				return false;
		} else if (!deviceHost.equals(other.deviceHost))
			return false;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		if (this.clazzTree == null) {
			if(other.clazzTree!=null)
				return false;
		} else if (!clazzTree.equals(other.clazzTree))
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		if (this.properties == null) {
			if(other.properties != null)
				return false;
		} else if (!this.properties.equals(other.properties))
			return false;
		// Compares clazzTree rather than the descriptor, and skips host and port for PubSub, the
		// same as hashCode, so equal objects hash equally.
		boolean isPubSub = type != null && type.equals("PubSub"); 
		if (!isPubSub) {
			if (host == null) {
				if (other.host != null)
					return false;
			} else if (!host.equals(other.host))
				return false;
			if (port != other.port)
				return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((deviceHost == null) ? 0 : deviceHost.hashCode());
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((clazzTree == null) ? 0 : clazzTree.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		
		boolean isPubSub = type != null && type.equals("PubSub"); 
		if (!isPubSub) {
			result = prime * result + ((host == null) ? 0 : host.hashCode());
			result = prime * result + port;
		}
		return result;
	}
	
	@NoProperty
	public boolean isPattern() {
		// True when any identifying field is unset. For example, a fully filled description with
		// port -1 still counts as a pattern; the class fields aren't considered.
		return id==null || deviceHost == null || type == null || host == null || port == -1;
	}
}
