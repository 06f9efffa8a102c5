/*
 * Builds a reflective description of a Java class: its type, every superclass up the chain, the
 * interfaces Toolbox reports, sorted public method and field descriptors, and an event type taken
 * from its Observable generic argument. The reflective constructor derives all of this from a
 * Class and a type variable map that it hands on to each member descriptor; the other constructor
 * takes ready-made parts as they are. isAssignableTo answers by comparing a Type against the
 * stored type, interfaces and superclasses.
 */
package de.milaro.core.base.descriptor;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.HelpText;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.type.Type;
import de.milaro.core.base.util.Toolbox;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ClassDescriptor describes an Java class, including all public fields and methods.
 * 
 */
@TypeName("class-descriptor")
public class ClassDescriptor extends AbstractDescriptor<ClassDescriptor> {
	private final List<FieldDescriptor>	fieldDescriptors;

	private final List<MethodDescriptor>	methodDescriptors;

	/**
	 * Null unless the class's Observable generics resolve to exactly one argument that has a base
	 * class.
	 */
	private final de.milaro.core.base.type.Type			eventType;

	/** A list of types representing the interfaces implemented by this class. */
	private final de.milaro.core.base.type.Type[]			interfaces;

	/** A list of types representing the superclasses of this class. */
	private final de.milaro.core.base.type.Type[]			superclasses;

	public ClassDescriptor(Class<?> clazz) {
		this(clazz, new HashMap<TypeVariable<?>, GClass>());
	}

	public ClassDescriptor(Class<?> clazz, Map<TypeVariable<?>, GClass> typevarmap) {
		super(clazz.getSimpleName(), GClass.fromType(clazz, typevarmap), clazz
				.getAnnotation(Attributes.class), clazz
				.getAnnotation(HelpText.class));

		// Gets the same typevarmap that the method and field descriptors below receive.
		Toolbox.buildTypeTree(clazz,typevarmap);
		
		List<Class<?>> interfaceList = Toolbox.getAllInterfaces(clazz, null);
		interfaces = new de.milaro.core.base.type.Type[interfaceList.size()];
		for (int i = 0; i < interfaceList.size(); i++) {
			interfaces[i] = new de.milaro.core.base.type.Type(interfaceList.get(i));
		}
		
		List<de.milaro.core.base.type.Type> superclassList = new ArrayList<de.milaro.core.base.type.Type>();
		Class<?> supclass = clazz.getSuperclass();
		// Walks getSuperclass until null; for a plain class the last entry is Object, and for an
		// interface the array stays empty.
		while (supclass != null) {
			superclassList.add(new de.milaro.core.base.type.Type(supclass));
			supclass = supclass.getSuperclass();
		}
		superclasses = superclassList.toArray(new de.milaro.core.base.type.Type[0]);

		methodDescriptors = new ArrayList<MethodDescriptor>();
		for (Method m : clazz.getMethods()) {
			try {
				// getMethods can list several public methods with the same name and parameter
				// types, such as an inherited one and one with a narrower return type; keeping
				// only the one getMethod resolves leaves one descriptor per signature.
				if (m.equals(clazz.getMethod(m.getName(), m.getParameterTypes()))) {
					if (Modifier.isPublic(m.getModifiers())) {
						MethodDescriptor methodDescriptor = new MethodDescriptor(m,typevarmap);
						methodDescriptors.add(methodDescriptor);
					}
				}
			} catch (NoSuchMethodException e) {
				// cannot happen, method was returned from clazz.getMethods()
				LOGGER.fatal("cannot happen, method was returned from clazz.getMethods()", e);
			}
		}
		// Sorted by the ordering AbstractDescriptor defines, so the list does not depend on the
		// order reflection returns methods in.
		Collections.sort(methodDescriptors);

		fieldDescriptors = new ArrayList<FieldDescriptor>();
		for (Field f : clazz.getFields()) {
			if (Modifier.isPublic(f.getModifiers())) {
				fieldDescriptors.add(new FieldDescriptor(f,typevarmap));
			}
		}
		Collections.sort(fieldDescriptors);

		GClass[] tmp = GClass.getGenericsOf(getGClass(), Observable.class);
		// Example: if the single generic argument resolves to FooEvent, the event type is a Type
		// of FooEvent; any other result leaves it null.
		if (tmp != null && tmp.length == 1 && tmp[0] != null && tmp[0].getBaseClass() != null) {
			eventType = new de.milaro.core.base.type.Type(tmp[0].getBaseClass());
		} else {
			eventType = null;
		}
	}

	public ClassDescriptor(String name, de.milaro.core.base.type.Type type,
			List<MethodDescriptor> methodDescriptors,
			List<FieldDescriptor> fieldDescriptors,
			de.milaro.core.base.type.Type[] superclasses, de.milaro.core.base.type.Type[] interfaces,
			de.milaro.core.base.type.Type eventType, Map<String, String> attributes, String helpText) {
		super(name, type, attributes, helpText);

		this.eventType = eventType;
		// Lists and arrays are stored as passed, so later changes by the caller show through the
		// getters.
		this.methodDescriptors = methodDescriptors;
		this.fieldDescriptors = fieldDescriptors;
		this.interfaces = interfaces;
		this.superclasses = superclasses;
	}

	public de.milaro.core.base.type.Type getEventType() {
		return eventType;
	}

	public List<FieldDescriptor> getFieldDescriptors() {
		return fieldDescriptors;
	}

	public de.milaro.core.base.type.Type[] getInterfaces() {
		return interfaces;
	}

	public List<MethodDescriptor> getMethodDescriptors() {
		return methodDescriptors;
	}

	public List<MethodDescriptor> getGetterMethodDescriptors() {
		// Builds a new list on each call, filtered from the sorted method list and so keeping its
		// order.
		List<MethodDescriptor> ret = new ArrayList<MethodDescriptor>();
		for (MethodDescriptor md : methodDescriptors) {
			if (md.isGetter()) {
				ret.add(md);
			}
		}
		return ret;
	}

	public de.milaro.core.base.type.Type[] getSuperClasses() {
		return superclasses;
	}

	/**
	 * Checks if the class this is a descriptor of is assignable to an object of a given type.
	 * @param type the type.
	 * @return true if the class is assignable to the given type, false otherwise.
	 */
	public boolean isAssignableTo(de.milaro.core.base.type.Type type) {
		// Matches only by equals against the class's own type, then each stored interface, then
		// each superclass; no other subtype relation is checked.
		if (this.getType().equals(type)) {
			return true;
		}
		for (de.milaro.core.base.type.Type t : this.getInterfaces()) {
			if (t.equals(type)) {
				return true;
			}
		}
		for (de.milaro.core.base.type.Type t : this.getSuperClasses()) {
			if (t.equals(type)) {
				return true;
			}
		}
		return false;
	}
}
