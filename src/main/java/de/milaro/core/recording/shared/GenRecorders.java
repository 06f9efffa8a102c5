package de.milaro.core.recording.shared;

import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.type.Type;
import de.milaro.core.recording.annotations.RecorderConstructor;
import de.milaro.core.recording.recorders.Recorder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This Class encapsulates generating recorders for a device.
 */
public class GenRecorders {
	private static final Logger LOGGER = LogManager.getLogger(GenRecorders.class);
	
	private ClassDescriptor cd;
	
	private String id;
	
	private Object obj;

	/**
	 * Constructs an instance of this class.
	 * @param object recorded device
	 * @param deviceID ID of recorded device
	 * @param classDescriptor class descriptor
	 */
	public GenRecorders(Object object, String deviceID, ClassDescriptor classDescriptor) {
		cd = classDescriptor;
		id = deviceID;
		obj = object;
	}

	/**
	 * Finds recorders in classpath point to <i>name</i>.<br>
	 * Therefore it searches a particular folder for a text file named
	 * as its argument. This file has to contain one full classname of a
	 * recorder per line.
	 * @param name name of a class
	 * @return list of full classnames of recorders
	 * @throws IOException if reading the resource fails
	 */
	private List<String> findRecorders(String name) throws IOException {
		LinkedList<String> ret = new LinkedList<>();
		// Dots become hyphens to form the resource name, e.g. "a.b.C" is looked up as
		// "de/milaro/core/recording/types/a-b-C".
		String help = name.replace('.', '-');
		ClassLoader cl = this.getClass().getClassLoader();
		InputStream res = cl.getResourceAsStream("de/milaro/core/recording/types/" + help);
		// No resource means no recorders for this interface, so an empty list is returned.
		if (res == null)
			return ret;
		
		try (InputStreamReader reader = new InputStreamReader(res);
				BufferedReader breader = new BufferedReader(reader)) {
			// Each line is taken as read, without trimming; every line is treated as one class name.
			while ((help = breader.readLine()) != null)
				ret.add(help);
		}
		
		return ret;
	}
	
	/**
	 * Collects all recorders for the managed device.
	 * @return list of recorders
	 */
	public List<Recorder> generateRecorders() {
		// One interface may yield several recorders, one per class listed in its resource.
		List<Recorder> ret = new ArrayList<>();
		for (Type iface : cd.getInterfaces()) {
			Class<?> interClass = iface.getJavaClass();
			String interName = iface.getJavaClassName();
			List<GClass> generics = null;
			// generics stays null when the interface class is missing, and recorders are still
			// looked up by name and receive null as their fourth argument.
			if (interClass == null) {
				// TODO: what to do in this case?
				LOGGER.warn("Can't find " + iface + " in the classpath!");
			} else {
				ClassDescriptor interDescriptor;
				generics = new ArrayList<GClass>();
				interDescriptor = ClassDescriptorCache.getClassDescriptor(interClass);
				// Type arguments are collected for all super-interfaces first, then superclasses,
				// and passed on as one flat list in that order.
				for (Type superType : interDescriptor.getInterfaces())
					generics.addAll(Arrays.asList(GClass.getGenericsOf(GClass.fromClass(interClass), superType.getJavaClass())));
				for (Type superType : interDescriptor.getSuperClasses())
					generics.addAll(Arrays.asList(GClass.getGenericsOf(GClass.fromClass(interClass), superType.getJavaClass())));
			}
			List<String> recorders;
			try {
				recorders = this.findRecorders(interName);
			} catch (IOException e) {
				e.printStackTrace();
				// A read failure skips only this interface; the others are still processed.
				continue;
			}
			
			for (String rec : recorders) {
				Class<?> recorder;
				Constructor<?>[] constructors;
				try {
					recorder = Class.forName(rec);
					constructors = recorder.getConstructors();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					continue;
				}
				// Only constructors annotated with RecorderConstructor are tried, with arguments
				// (device object, device ID, class descriptor, generics). The first one that
				// succeeds is kept; failures are logged and the next annotated constructor is
				// tried.
				for (Constructor<?> con : constructors) {
					if (con.isAnnotationPresent(RecorderConstructor.class)) {
						try {
							ret.add((Recorder) con.newInstance(new Object[] { this.obj, this.id, this.cd, generics }));
							break;
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return ret;
	}
}
