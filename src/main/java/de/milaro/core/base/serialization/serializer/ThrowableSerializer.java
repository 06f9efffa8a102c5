package de.milaro.core.base.serialization.serializer;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.serialization.Serializer;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.serialization.util.SerializerTools;
import de.milaro.core.base.type.Type;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 * Serializer, that handles Serialization|Deserialization of {@link Throwable}
 * objects.
 * 
 */
class ThrowableSerializer implements Serializer<Throwable>, Deserializer<Throwable> {

	static final ThrowableSerializer	instance	= new ThrowableSerializer();

	private final static Type			type	= new Type(Throwable.class);


	/**
	 * Serializes the given {@link Throwable} to a {@link Tree}.
	 * 
	 * @param object
	 *            object, that should be serialized
	 */
	@Override
	public Tree serialize(Throwable object, boolean explicit, Map<Object, String> refmap,
			ClassLoader classLoader) {

		InnerNode ret = SerializerTools.makeInnerNode(type, explicit);

		// add the struct info in the order
		// [class, exception's message, stack-trace and cause]
		ret.add(Tree.fromObject(object.getClass(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getMessage(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getStackTrace(), explicit, refmap, classLoader));
		ret.add(Tree.fromObject(object.getCause(), explicit, refmap, classLoader));


		return ret;
	}

	/**
	 * Deserializes the given Tree and creates a Throwable with the informations
	 * given by the Tree.
	 *
	 * @param exps
	 *            elements of the given tree
	 * @throws DeserializableException
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Throwable deserialize(
			Tree[] exps,
			GClass toClass,
			ClassLoader classLoader,
			String id,
			Map<String, Object> idmap
	) throws DeserializableException {

		if (exps.length != 4) {
			throw new DeserializableException(new InnerNode(exps),
					"Throwable Tree has to be a 4-elem struct");
		}

		// components: class, message, stack trace, cause
		Class<? extends Throwable> tclass = (Class<? extends Throwable>) SerializerHelper
				.deserializeObject(exps[0], GClass.fromClass(Class.class), classLoader, idmap);
		if (tclass != null && !Throwable.class.isAssignableFrom(tclass)) {
			throw new DeserializableException(exps[0], "class " + tclass.getName()
					+ " is not a subclass of Throwable");
		}
		String message = exps[1].getAsString();
		StackTraceElement[] stackTrace =
				(StackTraceElement[]) SerializerHelper.deserializeObject(exps[2],
						GClass.fromClass(StackTraceElement[].class), classLoader, idmap);
		Throwable cause = (Throwable) SerializerHelper.deserializeObject(exps[3],
				GClass.fromClass(Throwable.class), classLoader, idmap);

		// try the available constructors, preferring those taking message and cause

		boolean initCause = false;

		Throwable throwable = initThrowable(tclass, new Class<?>[] { String.class, Throwable.class },
				new Object[] { message, cause });
		if (throwable != null) {
			initCause = true;
		}

		if (throwable == null) {
			throwable = initThrowable(tclass, new Class<?>[] { Throwable.class, String.class },
					new Object[] { cause, message });
			if (throwable != null) {
				initCause = true;
			}
		}

		if (throwable == null) {
			throwable = initThrowable(tclass, new Class<?>[] { String.class },
					new Object[] { message });
		}

		if (throwable == null) {
			throwable = initThrowable(tclass, new Class<?>[] { Throwable.class },
					new Object[] { cause });
			if (throwable != null) {
				initCause = true;
			}
		}

		if (throwable == null) {
			throwable = initThrowable(tclass, new Class<?>[] {}, new Object[] {});
		}

		if (throwable == null) {
			// create generic Throwable
			throwable = new Throwable(tclass.getName()
					+ (message == null ? "" : " - " + message), cause);
			initCause = true;
		}



		if (id != null && idmap != null) {
			idmap.put(id, throwable);
		}

		if (!initCause) {
			try {
				throwable.initCause(cause);
			}
			catch (IllegalArgumentException e) {
				// ignore
			}
			catch (IllegalStateException e) {
				// ignore
			}
		}

		throwable.setStackTrace(stackTrace);

		return throwable;
	}

	private static Throwable initThrowable(
			Class<? extends Throwable> tclass,
			Class<?>[] argtypes,
			Object[] args
	) {
		try {
			return tclass.getConstructor(argtypes).newInstance(args);
		}
		catch (SecurityException e) {
			// do nothing
		}
		catch (NoSuchMethodException e) {
			// do nothing
		}
		catch (IllegalArgumentException e) {
			// do nothing
		}
		catch (InstantiationException e) {
			// do nothing
		}
		catch (IllegalAccessException e) {
			// do nothing
		}
		catch (InvocationTargetException e) {
			// do nothing
		}
		return null;
	}

}
