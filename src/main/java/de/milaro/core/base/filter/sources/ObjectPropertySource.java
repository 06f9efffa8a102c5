/*
 * Exposes an object's getter values, plus the pseudo-properties :sender and :time, as trees for
 * filter evaluation. Getter values are read on first request and cached, and misses are cached
 * too, so each name is resolved at most once per instance. The class descriptor is fetched on the
 * first lookup rather than in the constructor.
 */
package de.milaro.core.base.filter.sources;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.filter.PropertySource;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ObjectPropertySource implements PropertySource {
	private static final Logger LOGGER = LogManager.getLogger(ObjectPropertySource.class);
	
	private final Map<String, Tree> properties = new HashMap<String, Tree>();
	/**
	 * Records for each name looked up whether it exists; a FALSE entry stops repeated getter scans
	 * for missing names.
	 */
	private final Map<String, Boolean> propertyAvail = new HashMap<String, Boolean>();
	private final Object o;
	
	private ClassDescriptor cd;
	
	public ObjectPropertySource(Object o, String sender) {
		this.o = o;
		
		if ((sender == null) || sender.isEmpty()) {
			// A null or empty sender marks :sender absent, so lookups of it never fall through to
			// the getters.
			propertyAvail.put(":sender", Boolean.FALSE);
		} else {
			propertyAvail.put(":sender", Boolean.TRUE);
			properties.put(":sender", Tree.fromObject(sender, false));
		}
		
		propertyAvail.put(":time", Boolean.TRUE);
		// The time is taken once at construction, so every filter run against this source sees the
		// same value.
		properties.put(":time", Tree.fromObject(new Long(System.currentTimeMillis())));
	}
	
	private void init() {
		if (cd != null) {
			return;
		}
		
		cd = ClassDescriptorCache.getClassDescriptor(o.getClass());
	}
	
	private boolean loadProperty(String name) {
		for (MethodDescriptor m : cd.getGetterMethodDescriptors()) {
			String n = m.getGetterName();
			
			if (name.equals(n)) {
				Object val;
				
				try {
					val = m.invoke(o);
				} catch (IllegalArgumentException e) {
					LOGGER.error("Could not invoke getter method, ignoring", e);
					continue;
				} catch (IllegalAccessException e) {
					LOGGER.error("Could not invoke getter method, ignoring", e);
					continue;
				} catch (InvocationTargetException e) {
					LOGGER.error("Could not invoke getter method, ignoring", e);
					continue;
				}
				
				Tree t = Tree.fromObject(val, false);
				
				propertyAvail.put(name, Boolean.TRUE);
				properties.put(name, t);
				
				return true;
			}
		}
		
		propertyAvail.put(name, Boolean.FALSE);
		
		return false;
	}
	
	public boolean hasProperty(String name) {
		init();
		
		Boolean avail = propertyAvail.get(name);
		
		if (avail != null) {
			return avail.booleanValue();
		}
		
		return loadProperty(name);
	}
	
	public Tree getProperty(String name) {
		init();
		
		Boolean avail = propertyAvail.get(name);
		
		if ((avail != null) && (avail.booleanValue() == false)) {
			return null;
		}
		
		// An unknown name is resolved now; loadProperty records the outcome either way.
		if (avail == null) {
			if (!loadProperty(name)) {
				return null;
			}
		}
		
		return properties.get(name);
	}
}
