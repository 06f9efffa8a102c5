/*
 * Converts events to and from PlainEvent. event2plain collects the names of the event's concrete
 * classes and all their interfaces, and reads getter values through ClassDescriptorCache into a
 * property map. It converts each value to a Tree, adds the ":time", ":sender" and ":classes"
 * entries, and keeps a serialized Tree of the whole event. plain2event first tries to restore that
 * serialized Tree. Otherwise it calls the best-matching @DeserializationConstructor of a class, or
 * for an interface returns a dynamic proxy whose getters convert data map values on demand.
 */
package de.milaro.core.base.util;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.type.PlainEvent;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Event generation helper
 * 
 */
public class EventHelper {
	private static final Logger LOGGER = LogManager.getLogger(EventHelper.class);

	/**
	 * Plain HashMap from property name to value, with its own name for use in signatures and
	 * results.
	 */
	public static class PropertyDataMap extends HashMap<String, Object> {
		public PropertyDataMap() {
			super();
		}

		public PropertyDataMap(Map<? extends String, ?> map) {
			super(map);
		}
	}

	private EventHelper() {
	}

	/* Constructor info */

	public static boolean hasDeserializationConstructor(Class<?> clazz) {
		for (@SuppressWarnings("rawtypes")
		Constructor cons : clazz.getConstructors()) {
			if (cons.getAnnotation(DeserializationConstructor.class) != null) {
				return true;
			}
		}
		return false;
	}

	/* Event to Plain Event */

	public static PropertyDataMap getPropertyData(Object obj) {
		PropertyDataMap result = new PropertyDataMap();
		ClassDescriptor descr = ClassDescriptorCache.getClassDescriptor(obj.getClass());
		for (MethodDescriptor m : descr.getGetterMethodDescriptors()) {
			String key = m.getGetterName();
			if (key == null) {
				continue;
			}
			if (key.isEmpty()) {
				LOGGER.error("Key name must not be empty - ignoring");
				continue;
			}
			try {
				result.put(key, m.invoke(obj));
			} catch (IllegalArgumentException e) {
				LOGGER.error("Could not invoke getter method, ignoring", e);
			} catch (IllegalAccessException e) {
				LOGGER.error("Could not invoke getter method, ignoring", e);
			} catch (InvocationTargetException e) {
				LOGGER.error("Could not invoke getter method, ignoring", e);
			}
		}
		return result;
	}

	public static PlainEvent event2plain(Event event, String sender) {
		Set<String> classes = new HashSet<String>();
		Class<?> baseClass = event.getClass();

		// Walks from the event's class up the superclass chain; Object is skipped, and abstract
		// classes contribute only their interfaces, not their own name.
		for (Class<?> clazz = baseClass; clazz != null; clazz = clazz.getSuperclass()) {
			if (Object.class.equals(clazz)) {
				continue;
			}
			if (!Modifier.isAbstract(clazz.getModifiers())) {
				classes.add(clazz.getName());
			}

			LinkedList<Class<?>> interfaces = new LinkedList<Class<?>>(Arrays.asList(clazz.getInterfaces()));

			while (!interfaces.isEmpty()) {
				Class<?> i = interfaces.removeFirst();
				classes.add(i.getName());
				interfaces.addAll(Arrays.asList(i.getInterfaces()));
			}
		}

		PropertyDataMap propertyData = new PropertyDataMap(getPropertyData(event));

		Map<String, Tree> plainPropertyData = new HashMap<String, Tree>();
		for (Map.Entry<String, Object> entry : propertyData.entrySet()) {
			String key = entry.getKey();
			Tree value = Tree.fromObject(entry.getValue(), false);
			plainPropertyData.put(key, value);
		}

		// Metadata keys start with ':' and are put after the properties, so they replace a
		// property of the same name; EventInvocationHandler skips such keys when building its
		// results.
		plainPropertyData.put(":time", Tree.fromObject(new Long(System.currentTimeMillis())));
		plainPropertyData.put(":sender", Tree.fromObject(sender));
		plainPropertyData.put(":classes", Tree.fromObject(classes));

		// The whole event is also kept serialized so plain2event can restore it directly, without
		// a constructor or a proxy.
		Tree serialized = Tree.fromObject(event);

		return new PlainEvent(baseClass.getName(), classes, plainPropertyData, serialized);
	}

	/* Plain Event to Event */

	public static <T extends Event> T plain2event(PlainEvent event, Class<T> clazz) {
		if (event.getSerializedEvent() != null) {
			try {
				return event.getSerializedEvent().getAs(clazz);
			} catch (DeserializableException e) {
				// A failed restore is logged at trace level only, and the event is rebuilt from
				// the data map instead.
				LOGGER.trace("Deserialization of event from original serialized event failed - trying creating new event", e);
			}
		}

		int mod = clazz.getModifiers();
		// Interfaces also carry the abstract modifier, hence the extra check; they are served by a
		// proxy below.
		if (Modifier.isAbstract(mod) && !Modifier.isInterface(mod)) {
			LOGGER.error("Can't instantiate the abstact class " + clazz);
			return null;
		}

		Map<String, Tree> eventData = event.getEventData();

		if (clazz.isInterface()) {
			return plain2event_interface(eventData, clazz);
		} else {
			return plain2event_class(eventData, clazz);
		}
	}

	private static <T extends Event> T plain2event_class(Map<String, Tree> eventData, Class<T> clazz) {
		Constructor<T> cons = null;
		int matchCount = 0;

		for (@SuppressWarnings("rawtypes")
		Constructor con : clazz.getConstructors()) {
			@SuppressWarnings("unchecked")
			Constructor<T> c = (Constructor<T>) con;
			if (c.getAnnotation(DeserializationConstructor.class) != null) {
				// A set of names, so two parameters with the same @P name count once.
				HashSet<String> ps = new HashSet<String>();
				boolean matches = true;
				int parCount = 0;
				for (Annotation[] as : c.getParameterAnnotations()) {
					++parCount;
					boolean hadP = false;
					for (Annotation a : as) {
						if (a instanceof P) {
							hadP = true;
							ps.add(((P) a).value());
						}
					}
					if (!hadP) {
						LOGGER.warn("parameter " + parCount + " of constructor is not annotated with " + P.class + ": " + c);
						matches = false;
						break;
					}
				}

				if (matches && eventData.keySet().containsAll(ps) && ps.size() > matchCount) {
					matchCount = ps.size();
					cons = c;
				}
			}
		}

		if (cons == null) {
			LOGGER.error("No matching constructor found");
			return null;
		}

		Class<?>[] paraTypes = cons.getParameterTypes();
		Object[] parameters = new Object[paraTypes.length];

		int i = 0;
		// i is the parameter position; a parameter whose value fails to deserialize stays null,
		// which newInstance rejects with IllegalArgumentException for a primitive type.
		for (Annotation[] as : cons.getParameterAnnotations()) {
			for (Annotation a : as) {
				if (a instanceof P) {
					String key = ((P) a).value();
					Tree value = eventData.get(key);
					Class<?> p_class = paraTypes[i];
					try {
						parameters[i] = value.getAs(p_class);
					} catch (DeserializableException e) {
						LOGGER.error("Could not deserialize event data", e);
					}
				}
			}
			++i;
		}

		// Any reflection failure is logged, and the method returns null instead of throwing.
		try {
			return cons.newInstance(parameters);
		} catch (IllegalArgumentException e) {
			LOGGER.error("Could not create event of class " + clazz, e);
		} catch (InstantiationException e) {
			LOGGER.error("Could not create event of class " + clazz, e);
		} catch (IllegalAccessException e) {
			LOGGER.error("Could not create event of class " + clazz, e);
		} catch (InvocationTargetException e) {
			LOGGER.error("Could not create event of class " + clazz, e);
		}

		return null;
	}

	/**
	 * Answers getter calls on an interface proxy from the event data, converting each value to the
	 * getter's return type and caching it in results.
	 */
	private static class EventInvocationHandler implements InvocationHandler {
		private static final Logger LOGGER = LogManager.getLogger(EventInvocationHandler.class);
		private final Map<String, Tree> eventData;
		private final PropertyDataMap results = new PropertyDataMap();
		private final Class<?> clazz;

		public EventInvocationHandler(Map<String, Tree> eventData, Class<?> clazz) {
			this.eventData = eventData;
			this.clazz = clazz;
		}

		/**
		 * Fills results for each key not starting with ':' and not yet cached, using the public
		 * method "get"+key or else "is"+key to learn the target type; key "Name" uses getName.
		 */
		private void buildResults() {
			for (Map.Entry<String, Tree> entry : eventData.entrySet()) {
				String key = entry.getKey();
				if (!key.startsWith(":")) {
					if (!results.containsKey(key)) {
						Method m = null;
						try {
							m = clazz.getMethod("get" + key);
						} catch (SecurityException e) {
							// try something else
						} catch (NoSuchMethodException e) {
							// try something else
						}

						if (m == null) {
							try {
								m = clazz.getMethod("is" + key);
							} catch (SecurityException e) {
								// handled below
							} catch (NoSuchMethodException e) {
								// handled below
							}
						}

						if (m == null) {
							// Keys without a matching method are logged and left out of results.
							LOGGER.warn("No corresponding method for key " + key + " found in class " + clazz);
						} else {
							try {
								results.put(key, entry.getValue().getAs(m.getReturnType()));
							} catch (DeserializableException e) {
								LOGGER.error("Could not deserialize value", e);
							}
						}
					}
				}
			}
		}

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

			// The key is the method name minus its prefix: "isValid" gives "Valid" and "getName"
			// gives "Name". Methods with neither prefix throw UnsupportedOperationException,
			// including toString, equals and hashCode, which the proxy also routes here.
			String key = null;
			String name = method.getName();
			if (name.startsWith("is")) {
				key = name.substring(2);
			} else if (name.startsWith("get")) {
				key = name.substring(3);
			}

			if (key == null) {
				throw new UnsupportedOperationException("The method " + method + " is not a getter");
			} else {
				if (results.containsKey(key)) {
					return results.get(key);
				} else if (key.equals("EventData")) {
					buildResults();
					return results;
				} else {
					Tree exp = eventData.get(key);

					Class<?> retClass = method.getReturnType();
					Object result = exp.getAs(retClass);

					// Because of the cache, later calls return the same object without converting
					// again.
					results.put(key, result);

					return result;
				}
			}
		}
	}

	/**
	 * The proxy implements only clazz and is defined in clazz's own class loader.
	 */
	private static <T extends Event> T plain2event_interface(Map<String, Tree> eventData, Class<T> clazz) {
		InvocationHandler ih = new EventInvocationHandler(eventData, clazz);

		@SuppressWarnings("unchecked")
		T result = (T) Proxy.newProxyInstance(clazz.getClassLoader(), new Class<?>[] { clazz }, ih);

		return result;
	}
}
