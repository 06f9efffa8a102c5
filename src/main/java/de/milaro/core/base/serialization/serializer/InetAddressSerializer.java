/*
 * Turns an InetAddress into a tree of its host name, textual address and raw address bytes, and
 * rebuilds it either from that three-part form or from a single host name. The three-part form
 * restores the address from its bytes and keeps the stored name, so reading it back needs no name
 * lookup.
 */
package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;

/**
 * (de)serializes {@link java.net.InetAddress}.
 */
class InetAddressSerializer implements Serializer<InetAddress>, Deserializer<InetAddress> {

	final static InetAddressSerializer instance = new InetAddressSerializer();
	private final static Type type = new Type(InetAddress.class);

	@Override
	public Tree serialize(final InetAddress object, final boolean explicit, final Map<Object, String> refmap,
			final ClassLoader classLoader) {
		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);
		// getHostName may perform a reverse lookup when the address was created without a name.
		ret.add(Tree.fromObject(object.getHostName(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getHostAddress(), explicit, refmap, classLoader)); // may be redundant but do not
		// risk hostname loss
		ret.add(Tree.fromObject(object.getAddress(), explicit, refmap, classLoader)); // may be redundant but do not
		// risk hostname loss
		return ret;
	}

	@Override
	public InetAddress deserialize(final Tree[] exps, final GClass toClass, final ClassLoader classLoader,
			final String id, final Map<String, Object> idmap) throws DeserializableException {
		try {
			if (exps.length == 3) {
				// The textual address in exps[1] is not read; the bytes in exps[2] decide the
				// address, and exps[0] is attached as its name.
				return InetAddress.getByAddress(exps[0].getAsString(), exps[2].getAs(byte[].class));
			} else if (exps.length == 1) {
				// A single element is resolved with getByName, which may query name resolution.
				return InetAddress.getByName(exps[0].getAsString());
			}
		} catch (UnknownHostException e) {
			throw new DeserializableException(exps[0], e);
		}
		throw new DeserializableException(new InnerNode(exps),
				"InetAddresses must have a 1 (hostname) or 3 (hostname, ip, ip) sub expressions");
	}

}
