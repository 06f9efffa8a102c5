/*
 * Holds the name-to-color table shared by the control panel's combo box, renderers and color
 * editor, and turns the device's "color-map" property into a map from tag id to Color.
 * extractColorMap reads the property as a Map of String to Object; a deserialization error is
 * logged and treated like a missing property. It accepts each value that is either a color name
 * from the table or a Color object, and logs and skips any other value. The result is never null,
 * so callers can iterate it directly.
 */
package de.milaro.devices.ubisense.gui;

import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.type.collection.BijectiveMap;
import de.milaro.core.gui.impl.AbstractGUIComponent;
import de.milaro.devices.ubisense.server.Ubisense;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public class UbisenseGUIUtilities
{
	/**
	 * Maps names to colors in both directions: getRight turns a name into a Color, and getLeft
	 * turns a Color back into its name.
	 */
	static final BijectiveMap<String, Color> colorTranslationMap;

	static
	{
		colorTranslationMap = new BijectiveMap<String, Color>();
		colorTranslationMap.put("red", Color.red);
		colorTranslationMap.put("blue", Color.blue);
		colorTranslationMap.put("green", Color.green);
		colorTranslationMap.put("yellow", Color.yellow);
		colorTranslationMap.put("cyan", Color.cyan);
		colorTranslationMap.put("magenta", Color.magenta);
		colorTranslationMap.put("orange", Color.orange);
		colorTranslationMap.put("dark gray", Color.darkGray);
		colorTranslationMap.put("light gray", Color.lightGray);
		colorTranslationMap.put("black", Color.black);
	}
	
	public static Map<String, Color> extractColorMap(Logger logger, AbstractGUIComponent<Ubisense> component)
	{
		// get color map from device
		Map<String, Object> colorNameMap = null;
		try
		{
			GParameterized mapClass = new GParameterized(Map.class,
					GClass.fromClass(String.class), GClass.fromClass(Object.class));

			colorNameMap = (Map<String, Object>) component.getDevice().getPropertyMap()
					.get("color-map", mapClass);
		} catch (DeserializableException e)
		{
			logger.error("invalid color-map", e);
		}

		// translate color specifications

		Map<String, Color> colorMap = new HashMap<String, Color>();

		// A missing or unreadable property gives an empty map, not null.
		if (colorNameMap == null)
		{

			logger.warn("color map is not set properly (was null).");

		} else
		{

			// Example: {"tag1": "red", "tag2": "purple"} gives tag1 mapped to Color.red; "purple"
			// is not in the table, so it is logged as unknown and the result has 1 entry.
			for (Map.Entry<String, Object> e : colorNameMap.entrySet())
			{

				Color c = null;

				Object o = e.getValue();
				if (o instanceof String)
					c = UbisenseGUIUtilities.colorTranslationMap
							.getRight((String) o);
				else if (o instanceof Color)
					c = (Color) o;

				if (c != null)
					colorMap.put(e.getKey(), c);
				else
					logger.error("Unknown color specification "
							+ o);
			}

			logger.info(component.getClass()
					+ " extracted color map with " + colorMap.size() + " entries");
		
		}
		return colorMap;
	}
	
}
