package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.interfaces.SerializableNetworkInvocationHandler;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

class ProxySerializer implements Serializer<Proxy>, Deserializer<Proxy> {


	static final ProxySerializer			instance	= new ProxySerializer();

	private final static Type	type	= new Type(Proxy.class);

	/**
	 * Serializes the given proxy object to a tree. The object has to be a
	 * proxy, that handles a SerializableNetworkInvocationHandler.
	 *
	 * @param object
	 *            object, that should be serialized
	 * @return serialized tree
	 * @throws IllegalArgumentException
	 *             if the invocation handler of the passed object is not a
	 *             SerializableNetworkInvocationHandler
	 */
	@Override
	public Tree serialize(Proxy object, boolean explicit, Map<Object, String> refmap,
			ClassLoader classLoader) {
		// cast invocationhandler to SerializableInvocationHandler and throw
		// exception, if its
		// not a SerializableInvocationHandler

		InvocationHandler inv = Proxy.getInvocationHandler(object);
		if (!(inv instanceof SerializableNetworkInvocationHandler)) {
			throw new IllegalArgumentException("The passed object (" + object
					+ ") is not a serializable proxy object");
		}
		SerializableNetworkInvocationHandler sinv = (SerializableNetworkInvocationHandler) inv;

		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);

		// write ID
		ret.add(Tree.fromObject(sinv.getID(), explicit, refmap, classLoader));

		// write proxyCreationClass
		ret.add(Tree.fromObject(sinv.getProxyCreationClass(), explicit, refmap, classLoader));

		// write implementing interfaces
		ret.add(Tree.fromObject(sinv.getImplementingInterfaces(), explicit, refmap, classLoader));

		// write host and port
		ret.add(Tree.fromObject(sinv.getHost(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(new Integer(sinv.getPort()), explicit, refmap, classLoader));

		return ret;
	}

	/**
	 * Deserializes the given Tree and creates a Proxy object to it by calling
	 * the static createProxy method of the stored proxy creation class.
	 */
	@Override
	public Proxy deserialize(
			Tree[] exps,
			GClass toClass,
			ClassLoader classLoader,
			String id,
			Map<String, Object> idmap
	) throws DeserializableException {

		if (exps.length != 5) {
			throw new DeserializableException(new InnerNode(exps),
					"Proxy Tree needs 5 parameters");
		}

		String objID = exps[0].getAs(String.class, classLoader);
		Class<?> proxyClass = exps[1].getAs(Class.class, classLoader);
		Class<?>[] interfaces = exps[2].getAs(Class[].class, classLoader);
		String host = exps[3].getAs(String.class, classLoader);
		Integer port = exps[4].getAs(int.class, classLoader);


		Method m;
		try {
			m = proxyClass.getMethod("createProxy", String.class, ClassLoader.class,
					Class[].class, String.class, int.class);
		}
		catch (SecurityException e) {
			throw new DeserializableException(new InnerNode(exps), e,
					"error while getting proxy creation method");
		}
		catch (NoSuchMethodException e) {
			throw new DeserializableException(new InnerNode(exps), e,
					"error while getting proxy creation method");
		}


		Object ret;
		try {
			ret = m.invoke(null, objID, classLoader, interfaces, host, port);
		}
		catch (IllegalArgumentException e) {
			throw new DeserializableException(new InnerNode(exps), e,
					"error while invoking proxy creation method");
		}
		catch (IllegalAccessException e) {
			throw new DeserializableException(new InnerNode(exps), e,
					"error while invoking proxy creation method");
		}
		catch (InvocationTargetException e) {
			throw new DeserializableException(new InnerNode(exps), e,
					"error while invoking proxy creation method");
		}

		return (Proxy) ret;
	}


}
