/*
 * Describes a field of a Java class by its name, resolved generic type, attributes and help text.
 * Only descriptors built from a reflected Field can read or write values; one built from explicit
 * parts holds no Field, so its getValue and setValue fail with a NullPointerException.
 */
package de.milaro.core.base.descriptor;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.HelpText;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.type.Type;

import java.lang.reflect.Field;
import java.lang.reflect.TypeVariable;
import java.util.Map;

/**
 * A FieldDescriptor describes a public field of a Java class.
 */
@TypeName("field-descriptor")
public class FieldDescriptor extends AbstractDescriptor<FieldDescriptor> {
	private final Field field;
	
	public FieldDescriptor(Field field, Map<TypeVariable<?>, GClass> typevarmap) {
		// The field's generic type is resolved through typevarmap, so a field declared with a
		// class's type variable gets the class that the map assigns to that variable.
		super(field.getName(), GClass.fromType(field.getGenericType(), typevarmap),
				field.getAnnotation(Attributes.class), field.getAnnotation(HelpText.class));
		this.field = field;
	}
	
	/**
	 * Descriptors built from parts have no Field, so getValue and setValue throw.
	 */
	public FieldDescriptor(String name, Type type, Map<String, String> attributes, String helpText) {
		super(name, type, attributes, helpText);
		field = null;
	}
	
	public Field getField() {
		return field;
	}
	
	public Object getValue(Object object) throws IllegalArgumentException, IllegalAccessException {
		if (field == null) {
			// Fails before reflection is attempted, naming the field and its type in the message.
			throw new NullPointerException("I do not know the field " + getName() + " of type " + getType());
		}
		
		// For an instance field, object must be an instance of the declaring class; for a static
		// field, object is ignored by reflection.
		return field.get(object);
	}
	
	public void setValue(Object object, Object value) throws IllegalArgumentException, IllegalAccessException {
		if (field == null) {
			throw new NullPointerException("I do not know the field " + getName() + " of type " + getType());
		}
		
		field.set(object, value);
	}
}
