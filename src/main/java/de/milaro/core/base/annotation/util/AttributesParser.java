package de.milaro.core.base.annotation.util;

import de.milaro.core.base.annotation.Attributes;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class for parsing the content of an {@link Attributes} annotation.
 * 
 */
public abstract class AttributesParser {
	private final static Logger LOGGER = LogManager.getLogger(AttributesParser.class);

	/**
	 * Parses an {@link Attributes} annotation and retrieves all the attributes in form of String-String key-value pairs.
	 * The attribute must be in format key=value.
	 * 
	 * @param attributes
	 *            the annotation object
	 * 
	 * @return a Map with all attributes, or null if attributes was null
	 */
	public static Map<String, String> parseAttributes(Attributes attributes) {
		if (attributes == null) {
			return null;
		}

		Map<String, String> ret = new HashMap<String, String>();

		for (String entry : attributes.value()) {
			// Splits at the first '=' only, so "a=b=c" gives key "a" and value "b=c", and "=x"
			// gives an empty key.
			int sepIndex = entry.indexOf('=');
			if (sepIndex == -1) {
				LOGGER.warn("No equals sign found in \"" + entry + "\", ignoring it.");
				continue;
			}
			String key = entry.substring(0, sepIndex);
			String value = entry.substring(sepIndex + 1);
			// A later entry with the same key replaces the earlier one.
			ret.put(key, value);
		}

		return ret;
	}
}
