/*
 * Keeps a PropertyMap per device object and offers commands that write into the map of the current
 * context object. Maps are found by identity in the shared properties map, which each access
 * locks, and the writing commands require that a map already exists for the object. Values become
 * Trees, either converted from typed Java values or parsed from an S-expression string, and
 * changes made through property(...) are announced with TASK_NEW_DEVICE_PROPERTY. A TASK_GET_INFO
 * handler lets BasicHandler's info command list the maps under type "properties".
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.type.Type;
import de.milaro.utilities.genericPublisher.Exception;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.genericPublisher.handler.BasicHandler.Info;
import de.milaro.utilities.optionparser.DetailMap;
import de.milaro.utilities.optionparser.Handler.Context;
import de.milaro.utilities.optionparser.Handler.HandlerCategory;
import de.milaro.utilities.optionparser.Handler.HandlerCategoryHelp;
import de.milaro.utilities.optionparser.Handler.HandlerHelp;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * This handler allows to set property map values.
 */
@HandlerCategory(name = "Device properties")
@HandlerCategoryHelp("Set properties for the current context object. This should be used before the object is published.")
public class DevicePropertyHandler {

	public static final String TASK_NEW_DEVICE_PROPERTY = "new device info";

	/**
	 * Keyed by identity, not equals, so equal but distinct device objects keep separate maps.
	 * Accesses synchronize on this map.
	 */
	public static IdentityHashMap<Object, PropertyMap> properties = new IdentityHashMap<Object, PropertyMap>();

	static {
		String propString = "properties";

		// Type "properties" yields one Info per map, type "info" a top-level detail-only Info
		// announcing the "properties" type; anything else, including null, yields null, which
		// getInfos skips. So "info" without a type does not list properties.
		TaskHandler info = new TaskHandler() {

			@Override
			public Object run(String task, Object... args) {
				if (propString.equals(args[0])) {
					ArrayList<Info> infos;

					// createPropertiesInfo locks properties again; Java monitors are reentrant, so
					// the nested lock does not block.
					synchronized (properties) {
						infos = new ArrayList<BasicHandler.Info>(properties.size());

						for (Object o : properties.keySet())
							infos.add(createPropertiesInfo(o));
					}

					return infos;
				} else if ("info".equals(args[0])) {
					DetailMap<String, Object> map = new DetailMap<String, Object>();
					map.put(propString, "Shows the properties of the object");
					// Object "" with null info and null parent forms a detail-only top-level
					// entry, which printInfos merges into the root details of its listing.
					return new BasicHandler.Info("", null, map, null);
				}

				return null;
			}
		};

		GenericPublisher.registerTaskHandler(BasicHandler.TASK_GET_INFO, info);
	}

	private static Info createPropertiesInfo(Object o) {
		PropertyMap p;
		synchronized (properties) {
			p = properties.get(o);
		}

		String id;
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(o);
		}

		// The PropertyMap itself is the Info's object and the device its parent, so the properties
		// print indented under the device's own entry if that is listed, otherwise at top level.
		return new Info(p, "Properties of " + id, new DetailMap<String, Object>(p), o);
	}

	@HandlerMethod(name = "name")
	@HandlerHelp("Set all display names of the device in the language (ISO-639-3). E. g. ((\"eng\" \"NAME\") (\"deu\" \"NAME\"))")
	public static void name(@Context Object object, @P("Map") Tree t) throws Exception {

		// The tree is deserialized as Map<String,String>, e.g. (("eng" "Lamp")) becomes
		// {eng=Lamp}, then converted back into a Tree when stored.
		GParameterized clazz = new GParameterized(Map.class, GClass.fromClass(String.class),
				GClass.fromClass(String.class));

		Map<String, String> map;
		try {
			map = t.getAs(clazz);
		} catch (DeserializableException e) {
			throw new Exception("Invalid display names map", e);
		}

		property(object, "display-name", map);
	}

	@HandlerMethod(name = "position")
	@HandlerHelp("The position of the device relative to a location. E. g. ((\"SmartLab 218\" (x y z)))")
	public static void position(@Context Object object, @P("Map") Tree t) throws Exception {

		GParameterized clazz = new GParameterized(Map.class, GClass.fromClass(String.class),
				GClass.fromClass(Position.class));

		Map<String, Position> map;
		try {
			map = t.getAs(clazz);
		} catch (DeserializableException e) {
			throw new Exception("Invalid position map", e);
		}

		property(object, "position", map);
	}

	@HandlerMethod(name = "hide")
	@HandlerHelp("This object should be hidden from the user.")
	public static void hide(@Context Object object) throws Exception {
		hide(object, "user");
	}

	@HandlerMethod(name = "hide")
	@HandlerHelp("This object should be hidden from \"What\". Documented possibilities for What:\nuser")
	public static void hide(@Context Object object, @P("What") String what) throws Exception {

		PropertyMap p;
		synchronized (properties) {
			p = properties.get(object);
		}

		List<String> hides;

		try {
			// Read-modify-write: the existing list is read, extended and stored again, so the same
			// value may appear more than once. Writing straight into the map executes no
			// TASK_NEW_DEVICE_PROPERTY task.
			hides = p.get("hide", new GParameterized(List.class, GClass.fromClass(String.class)));
		} catch (DeserializableException e) {
			throw new Exception("unable to deserialize hide property of object " + object, e);
		}

		if (hides == null) {
			hides = new ArrayList<String>();
		}

		hides.add(what);

		p.put("hide", Tree.fromObject(hides));
	}

	@HandlerMethod(name = "guicomponent")
	@HandlerHelp("Add the given class name to the list of applicable guicomponents.")
	public static void guicomponent(@Context Object object, @P("Classname") String classname)
			throws Exception {

		PropertyMap p;
		synchronized (properties) {
			p = properties.get(object);
		}

		List<Type> guicomponents;

		try {
			guicomponents = p.get("guicomponents",
					new GParameterized(List.class, GClass.fromClass(Type.class)));
		} catch (DeserializableException e) {
			throw new Exception("unable to deserialize guicomponents property of object " + object,
					e);
		}

		if (guicomponents == null) {
			guicomponents = new ArrayList<Type>();
		}

		// Appended like hide: the existing list is read, extended and written back to the map
		// directly.
		guicomponents.add(new Type(classname));

		p.put("guicomponents", Tree.fromObject(guicomponents));
	}

	/**
	 * From Java, a Tree value resolves to the private Tree overload and a String to the parsing
	 * overload; other values, such as the maps from name and position, land here and are converted
	 * with Tree.fromObject.
	 */
	public static void property(@Context Object object, @P("Key") String key,
			@P("Value") Object valueObject) {
		property(object, key, Tree.fromObject(valueObject));
	}

	private static void property(Object object, String key, Tree value) {
		PropertyMap p;
		synchronized (properties) {
			p = properties.get(object);
		}

		// Stored before announcing, so task handlers that read the map already see the new value.
		p.put(key, value);

		GenericPublisher.executeTask(TASK_NEW_DEVICE_PROPERTY, object, key, value);
	}

	@HandlerMethod(name = "property")
	@HandlerHelp("Add an arbitrary entry to the property map.")
	public static void property(@Context Object object, @P("Key") String key,
			@P("Value") String valueString) throws Exception {

		Tree value;
		try {
			// E.g. the option value (1 2 3) is parsed into a Tree before storing.
			value = SExpressionParser.parseUTF8(valueString);
		} catch (TreeParserException e) {
			throw new Exception("error parsing the property value tree", e);
		}

		property(object, key, value);
	}

	@HandlerMethod(name = "showProperties")
	@HandlerHelp("Shows the property map for the current context object.")
	public static void showProperties(@Context Object object) throws Exception {

		PropertyMap p;

		synchronized (properties) {
			p = properties.get(object);
		}

		// Uses the map's string form; with no map for the object, string concatenation prints
		// "null".
		System.out.println("Property-map for current context object:\n" + p);
	}

}
