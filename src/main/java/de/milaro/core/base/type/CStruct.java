/*
 * Holds the named values of a struct type in a mutable map; getMap exposes that same map, so edits
 * made through it show up in get.
 */
package de.milaro.core.base.type;

import de.milaro.core.base.annotation.TypeName;

import java.util.HashMap;
import java.util.Map;

@TypeName("struct")
public class CStruct {
	private final Map<String, Object> propertyMap = new HashMap<String, Object>();

	public Map<String, Object> getMap() {
		return propertyMap;
	}

	public Object get(String key) {
		return propertyMap.get(key);
	}

	public void set(String key, Object value) {
		propertyMap.put(key, value);
	}

}
