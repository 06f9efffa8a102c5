/*
 * Describes one method: its name and generic return type, one ParameterDescriptor per parameter,
 * and whether it counts as a property getter. The reflective constructor derives these from a
 * Method and a type variable map and keeps the Method for invoke; the value constructor has no
 * Method, so invoke on such a descriptor throws. getGetterName, equals, hashCode and toString all
 * build on the getter flag and the parameter list.
 */
package de.milaro.core.base.descriptor;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.HelpText;
import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.gclass.GClass;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A MethodDescriptor describes a method of a Java class.
 * 
 */
@TypeName("method-descriptor")
public class MethodDescriptor extends AbstractDescriptor<MethodDescriptor> {
	private final boolean					getter;
	private final Method					method;
	private final List<ParameterDescriptor>	parameterDescriptors;

	public MethodDescriptor(Method method) {
		this(method,new HashMap<TypeVariable<?>, GClass>());
	}

	public MethodDescriptor(Method method, Map<TypeVariable<?>, GClass> typevarmap) {
		super(method.getName(), GClass.fromType(method.getGenericReturnType(), typevarmap),
				method.getAnnotation(Attributes.class),
				method.getAnnotation(HelpText.class));
		this.method = method;

		parameterDescriptors = new ArrayList<ParameterDescriptor>();

		// A getter needs no NoProperty annotation, a name other than getClass, no parameters and
		// an instance method; its name must then be get or is followed by an uppercase letter.
		// Example: getName and isOpen qualify, while get, getaway and size do not; the return type
		// is not checked.
		if (method.getAnnotation(NoProperty.class) == null
				&& !method.getName().equals("getClass")
				&& method.getGenericParameterTypes().length == 0
				&& !Modifier.isStatic(method.getModifiers())) {
			if (method.getName().startsWith("get") && method.getName().length() > 3
					&& Character.isUpperCase(method.getName().charAt(3))) {
				getter = true;
			} else if (method.getName().startsWith("is") && method.getName().length() > 2
					&& Character.isUpperCase(method.getName().charAt(2))) {
				getter = true;
			} else {
				getter = false;
			}
		} else {
			getter = false;
		}

		Annotation[][] paraAnnotations = method.getParameterAnnotations();
		Type[] paraTypes = method.getGenericParameterTypes();

		for (int i = 0; i < paraAnnotations.length; i++) {
			Attributes attributes = null;
			HelpText helpText = null;
			// Default name by position, e.g. "p2" for the third parameter, replaced by the value
			// of a P annotation when one is present.
			String name = "p" + i;

			for (int j = 0; j < paraAnnotations[i].length; j++) {
				if (paraAnnotations[i][j] instanceof P) {
					name = ((P)paraAnnotations[i][j]).value();
				} else if (paraAnnotations[i][j] instanceof Attributes) {
					attributes = (Attributes)paraAnnotations[i][j];
				} else if (paraAnnotations[i][j] instanceof HelpText) {
					helpText = (HelpText)paraAnnotations[i][j];
				}
			}

			// Uses the same typevarmap as the return type, so type variables resolve the same way
			// in both.
			parameterDescriptors.add(new ParameterDescriptor(name, GClass
					.fromType(paraTypes[i], typevarmap), attributes, helpText));
		}
	}

	public MethodDescriptor(String name, de.milaro.core.base.type.Type type,
			Map<String, String> attributes, String helpText,
			List<ParameterDescriptor> parameters, boolean getter) {
		super(name, type, attributes, helpText);

		this.getter = getter;
		method = null;

		// Stored as passed, without copying.
		this.parameterDescriptors = parameters;
	}

	public String getGetterName() {
		if (!getter) {
			return null;
		}

		// Strips the prefix: getName gives "Name", isOpen gives "Open".
		if (this.getName().startsWith("get")) {
			return this.getName().substring(3);
		} else if (this.getName().startsWith("is")) {
			return this.getName().substring(2);
		}

		// Reached only when the getter flag is true but the name has neither prefix, which the
		// value constructor allows.
		throw new AssertionError("unreachable code");
	}

	public Method getMethod() {
		return method;
	}

	public int getParameterCount() {
		return parameterDescriptors.size();
	}

	public List<ParameterDescriptor> getParameterDescriptors() {
		return parameterDescriptors;
	}

	public boolean isGetter() {
		return getter;
	}

	public Object invoke(Object object, Object... arguments)
			throws IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, NullPointerException {
		// Descriptors from the value constructor have no Method, so the call fails here with a
		// message naming the method and its type.
		if (method == null) {
			throw new NullPointerException("I do not know the method " + getName()
					+ " of type " + getType());
		}
		return method.invoke(object, arguments);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
		result = prime * result + (getter ? 1231 : 1237);
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		result = prime * result
				+ ((parameterDescriptors == null) ? 0 : parameterDescriptors.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requires the exact same class, so a subclass instance is never equal to a
		// MethodDescriptor.
		if (getClass() != obj.getClass())
			return false;
		MethodDescriptor other = (MethodDescriptor)obj;
		if (getter != other.getter)
			return false;
		if (method == null) {
			if (other.method != null)
				return false;
		} else if (!method.equals(other.method))
			return false;
		if (parameterDescriptors == null) {
			if (other.parameterDescriptors != null)
				return false;
		} else if (!parameterDescriptors.equals(other.parameterDescriptors))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return toString(false);
	}
	
	/**
	 * Produces "(name p0:T0 p1:T1):R" from each parameter's and the return type's toString; with
	 * help texts, the method's help comes on a first line and each documented parameter adds a
	 * line "  name - help".
	 */
	public String toString(boolean printHelpTexts) {
		StringBuilder sb = new StringBuilder();
		if (printHelpTexts && getHelpText() != null) {
			sb.append(getHelpText() + "\n");
		}
		sb.append("(");
		sb.append(getName());
		for (int i = 0; i < parameterDescriptors.size(); i++) {
			sb.append(" ");
			sb.append(parameterDescriptors.get(i).getName());
			sb.append(":");
			sb.append(parameterDescriptors.get(i).getType());
		}
		sb.append("):");
		sb.append(getType());
		if (printHelpTexts) {
			for (int i = 0; i < parameterDescriptors.size(); i++) {
				if (parameterDescriptors.get(i).getHelpText() != null) {
					sb.append("\n  "+parameterDescriptors.get(i).getName()+" - "+parameterDescriptors.get(i).getHelpText());
				}
			}
		}
		return sb.toString();
	}

}
