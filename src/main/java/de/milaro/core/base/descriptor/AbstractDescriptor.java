package de.milaro.core.base.descriptor;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.HelpText;
import de.milaro.core.base.annotation.util.AttributesParser;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.type.Type;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The common part of the descriptors of classes, methods, parameters and fields: a name, a type,
 * attributes and a help text. Descriptors sort by name.
 * 
 * @param <T> the descriptor type itself
 */
public abstract class AbstractDescriptor<T extends AbstractDescriptor<T>> implements Comparable<T> {
	protected static final Logger LOGGER = LogManager.getLogger(AbstractDescriptor.class);
	
	private final String name;
	
	private final Type type;
	
	/** null when built from a type whose class could not be loaded */
	private GClass gclass;
	
	private final Map<String, String> attributes;
	
	private final String helpText;
	
	/**
	 * Built from reflection: the annotations give attributes and help text.
	 */
	public AbstractDescriptor(String name, GClass gclass, Attributes attributes, HelpText helpText) {
		this.name = name;
		this.gclass = gclass;
		this.type = new Type(gclass.getBaseClass());
		this.attributes = AttributesParser.parseAttributes(attributes);
		this.helpText = (helpText == null) ? null : helpText.value();
	}
	
	/**
	 * Built from explicit values, e.g. a descriptor read from a tree.
	 */
	public AbstractDescriptor(String name, Type type, Map<String, String> attributes, String helpText) {
		this.name = name;
		this.type = type;
		this.attributes = attributes;
		this.helpText = helpText;
	}
	
	public String getName() {
		return name;
	}
	
	public Type getType() {
		return type;
	}
	
	public GClass getGClass() {
		if ((gclass == null) && (type != null) && (type.getJavaClass() != null)) {
			gclass = GClass.fromClass(type.getJavaClass());
		}
		
		return gclass;
	}
	
	public Map<String, String> getAttributes() {
		return attributes;
	}
	
	public String getHelpText() {
		return helpText;
	}
	
	@Override
	public int compareTo(T other) {
		int ret = name.compareTo(other.getName());
		
		return (ret != 0) ? ret : toString().compareTo(other.toString());
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		result = prime * result + ((attributes == null) ? 0 : attributes.hashCode());
		result = prime * result + ((helpText == null) ? 0 : helpText.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if ((obj == null) || (getClass() != obj.getClass()))
			return false;
		AbstractDescriptor<?> other = (AbstractDescriptor<?>)obj;
		return eq(name, other.name) && eq(type, other.type) && eq(attributes, other.attributes)
				&& eq(helpText, other.helpText);
	}
	
	private static boolean eq(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
	
	@Override
	public String toString() {
		return name + ":" + type;
	}
}
