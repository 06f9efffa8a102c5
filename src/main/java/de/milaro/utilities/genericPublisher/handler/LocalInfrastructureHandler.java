/*
 * Keeps one LocalInfrastructure and a LocalDeviceInformationProvider over it, registered in
 * ObjectHandler as "_LINF" and "_LDIP". "local" adds the context object as a localhost device
 * built from its id, class descriptor and property map. It then registers the given classes with
 * the provider as control or representation components. "labgui" parses a "panel" option whose
 * java-object expression refers to those two ids. The "shutdown" task stops the infrastructure.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.infrastructure.InfrastructureException;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.gui.interfaces.DeviceControlComponent;
import de.milaro.core.gui.interfaces.DeviceRepresentationComponent;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.genericPublisher.localInfrastructure.LocalDeviceInformationProvider;
import de.milaro.utilities.genericPublisher.localInfrastructure.LocalInfrastructure;
import de.milaro.utilities.optionparser.Handler.Context;
import de.milaro.utilities.optionparser.Handler.HandlerCategory;
import de.milaro.utilities.optionparser.Handler.HandlerCategoryHelp;
import de.milaro.utilities.optionparser.Handler.HandlerHelp;
import de.milaro.utilities.optionparser.Handler.HandlerMethod;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

@HandlerCategory(name = "Local Infrastructure")
@HandlerCategoryHelp("The local infrastructure maintains local devices, which shall be displayed using --labgui.")
public class LocalInfrastructureHandler {
	
	private static final LocalInfrastructure inf;
	private static final LocalDeviceInformationProvider dip;
	
	static {
		inf = new LocalInfrastructure();
		
		dip = new LocalDeviceInformationProvider(inf);
		
		// These ids are what @_LINF and @_LDIP resolve to in the labgui expression.
		ObjectHandler.addToIdmap( "_LINF", inf);
		ObjectHandler.addToIdmap( "_LDIP", dip);
		
		TaskHandler shutdown = new TaskHandler() {
			
			@Override
			public Object run(String task, Object... args) {
				inf.stop();
				return null;
			}
		};
		GenericPublisher.registerTaskHandler("shutdown", shutdown);
	}
	
	@HandlerMethod(name = "local")
	@HandlerHelp("Adds the object to the local infrastructure")
	public static void addToLocal( @Context Object object) throws de.milaro.utilities.genericPublisher.Exception{
		// Both entries are null and skipped, so only the device is added.
		addToLocal(object, null,null);
	}
	
	@HandlerMethod(name = "local")
	@HandlerHelp("Adds the object to the local infrastructure, using these two classes as control and representation components.")
	public static void addToLocal(@Context Object object, @P(value="Control") String controlClass, @P(value="Representation") String repClass) throws de.milaro.utilities.genericPublisher.Exception {
		// The position in the array has no effect; each class is classified by the interfaces it
		// implements.
		addToLocal(object, new String[]{controlClass, repClass});
	}
	
	@HandlerMethod(name = "local")
	@HandlerHelp("Adds the object to the local infrastructure, using the given classes as control/representation components. (\"org.ex.A\" \"org.ex.B\")")
	public static void addToLocal(@Context Object object, @P(value="Classes") String[] classes) throws de.milaro.utilities.genericPublisher.Exception {
		String id;
		synchronized (ObjectHandler.objects) {
			id = ObjectHandler.objects.getRight(object);
		}
		
		PropertyMap properties;
		synchronized (DevicePropertyHandler.properties) {
			// Properties are keyed by the object itself, while the id comes from ObjectHandler's
			// reverse lookup.
			properties = DevicePropertyHandler.properties.get(object);
		}
		
		try {
			// The device is added before any class is checked. A bad class name therefore throws
			// after the device is already in the local infrastructure.
			inf.addDevice(new PublishedDeviceDescription(id, ClassDescriptorCache.getClassDescriptor(object.getClass()), "localhost", "Local", InetAddress.getByName("localhost"), 1, properties));
		} catch (InfrastructureException e) {
			throw new de.milaro.utilities.genericPublisher.Exception( "Could not add device to local infrastructure", e);
		} catch (UnknownHostException e) {
			throw new de.milaro.utilities.genericPublisher.Exception( "Could not find localhost", e);
		}
		
		for(String clazz : classes) {
			// no component class given
			if (clazz == null)
				continue;

			Class<?> c;
			try {
				c = Class.forName(clazz);
			} catch (ClassNotFoundException e) {
				throw new de.milaro.utilities.genericPublisher.Exception(e);
			}

			// A class implementing both interfaces is added as both control and representation.
			boolean used = false;

			if (DeviceControlComponent.class.isAssignableFrom(c)) {
				used = true;
				dip.addControl(c);
			}

			if (DeviceRepresentationComponent.class.isAssignableFrom(c)) {
				used = true;
				dip.addRepresentation(c);
			}

			// For example, "java.lang.String" loads but implements neither interface, so this
			// throws.
			if (!used)
				throw new de.milaro.utilities.genericPublisher.Exception("Class " + clazz + " is neither control nor representation component");
		}
	}
	
	@HandlerMethod(name = "labgui")
	@HandlerHelp("Adds the LabGUI as a tab. The LabGUI must be in the classpath")
	public static void labgui() throws de.milaro.utilities.genericPublisher.Exception {
		labgui("LabGUI");
	}
	
	@HandlerMethod(name = "labgui")
	@HandlerHelp("Adds the LabGUI as a tab with the given title. The LabGUI must be in the classpath")
	public static void labgui(@P(value="Title") String title) throws de.milaro.utilities.genericPublisher.Exception{
		// The three strings are parsed as one option, so the LabGUI class is only loaded when the
		// java-object expression is evaluated.
		GenericPublisher.parseOption(Arrays.asList(new String[]{
			"panel",
			title,
			"($java-object (de.milaro.applications.labgui.LabGUI @_LINF @_LDIP))",
		}));
	}
}
