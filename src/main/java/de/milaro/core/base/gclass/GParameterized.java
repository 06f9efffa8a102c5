/*
 * Pairs a raw class with GClass arguments for its type parameters. Equality and hashing take the
 * arguments into account, whereas equalsClass compares only the raw class.
 */
package de.milaro.core.base.gclass;

import java.util.Arrays;
import java.util.List;

/**
 * A class together with the actual arguments of its type parameters, e.g. Map&lt;String,Integer&gt;.
 */
public class GParameterized extends GClass {
	private final Class<?> baseClass;
	
	private final GClass[] typeParameters;
	
	public GParameterized(Class<?> baseClass, GClass... typeParameters) {
		this.baseClass = baseClass;
		// A null varargs array becomes an empty array, so the loops, the hash and toString never
		// see null.
		this.typeParameters = (typeParameters == null) ? new GClass[0] : typeParameters;
	}
	
	@Override
	public Class<?> getBaseClass() {
		return baseClass;
	}
	
	public GClass[] getTypeParameters() {
		return typeParameters;
	}
	
	@Override
	protected void collectClasses(List<Class<?>> classes) {
		// Adds the raw class first and then whatever each argument contributes, in argument order.
		classes.add(baseClass);
		
		for (GClass param : typeParameters) {
			param.collectClasses(classes);
		}
	}
	
	@Override
	public boolean equalsClass(Class<?> clazz) {
		// Type arguments are ignored, so Map<String,Integer> matches Map.class.
		return baseClass.equals(clazz);
	}
	
	@Override
	public int hashCode() {
		// Two instances with equal raw classes and equal argument arrays get the same hash, as
		// equals requires.
		return baseClass.hashCode() * 31 + Arrays.hashCode(typeParameters);
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof GParameterized)) {
			return false;
		}
		
		GParameterized o = (GParameterized)other;
		
		return baseClass.equals(o.baseClass) && Arrays.equals(typeParameters, o.typeParameters);
	}
	
	@Override
	protected void toString(StringBuilder sb) {
		// Uses the fully qualified name and separates arguments with commas but no spaces; when
		// there are no arguments, no angle brackets are printed.
		sb.append(baseClass.getName());
		
		if (typeParameters.length > 0) {
			sb.append('<');
			
			for (int i = 0; i < typeParameters.length; ++i) {
				if (i > 0) {
					sb.append(',');
				}
				
				typeParameters[i].toString(sb);
			}
			
			sb.append('>');
		}
	}
}
