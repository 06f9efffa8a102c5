/*
 * Models Java types with their generic arguments resolved to concrete classes, built from Class or
 * reflection Type values. fromTypeInternal turns a Type into a GArray or GParameterized, replacing
 * type variables through a map that it extends as it enters parameterized types. getGenericsOf
 * walks a type's superclass and interface chain to find the arguments it passes to a given base
 * class. Subclasses supply equality, hashing, text form and the classes they involve, which
 * getCommonClassLoader combines.
 */
package de.milaro.core.base.gclass;

import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.util.Toolbox;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Stack;

@TypeName(value = "gclass")
public abstract class GClass {
	/**
	 * Arrays become nested GArray wrappers around their component, e.g. int[][] gives two GArray
	 * layers around int.
	 */
	public static GClass fromClass(Class<?> clazz) {
		if (clazz.isArray()) {
			return new GArray(fromClass(clazz.getComponentType()));
		}
		
		return new GParameterized(clazz);
	}
	
	public static GClass fromType(Type type, Map<TypeVariable<?>, GClass> typevarmap) {
		return fromTypeInternal(type, typevarmap, new Stack<TypeVariable<?>>());
	}
	
	/**
	 * A null map is replaced by a fresh one; a type variable already in the map resolves to its
	 * mapped value before any other case is tried.
	 */
	private static GClass fromTypeInternal(Type type, Map<TypeVariable<?>, GClass> typevarmap, Stack<TypeVariable<?>> usedTypeVarStack) {
		if (typevarmap == null) {
			typevarmap = new Hashtable<TypeVariable<?>, GClass>();
		}
		
		if ((type instanceof TypeVariable) && typevarmap.containsKey(type)) {
			return typevarmap.get(type);
		}
		
		if (type instanceof Class) {
			return fromClass((Class<?>)type);
		}
		
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType)type;
			
			Type rawtype = pt.getRawType();
			
			if (!(rawtype instanceof Class<?>)) {
				throw new IllegalArgumentException("given type no valid parameterized type: raw type " + rawtype + " is no class");
			}
			
			Class<?> clazz = (Class<?>)rawtype;
			
			GClass[] typeParameters = new GClass[pt.getActualTypeArguments().length];
			
			// Each argument is converted, then bound to the raw class's own type variable, so
			// converting List<String> binds List's E to String; the caller's map is changed.
			for (int i = 0; i < pt.getActualTypeArguments().length; ++i) {
				typeParameters[i] = fromTypeInternal(pt.getActualTypeArguments()[i], typevarmap, usedTypeVarStack);
				typevarmap.put(clazz.getTypeParameters()[i], typeParameters[i]);
			}
			
			return new GParameterized(clazz, typeParameters);
		}
		
		if (type instanceof TypeVariable) {
			Type[] upper = ((TypeVariable<?>)type).getBounds();
			
			// A variable with exactly one bound resolves through it; with several bounds it
			// becomes Object.
			if (upper.length == 1) {
				// Re-entering a variable under resolution, as in T extends Comparable<T>, would
				// recurse forever, so its bound is stripped of wildcards, variables and array
				// layers down to a raw class, or Object. That example yields Comparable with a raw
				// Comparable argument.
				if (usedTypeVarStack.contains(type)) {
					Type rettype = upper[0];
					
					while ((rettype instanceof WildcardType) || (rettype instanceof TypeVariable) || (rettype instanceof GenericArrayType)) {
						while (rettype instanceof WildcardType) {
							rettype = ((WildcardType)rettype).getUpperBounds()[0];
						}
						
						while (rettype instanceof TypeVariable) {
							rettype = ((TypeVariable<?>)rettype).getBounds()[0];
						}
						
						while (rettype instanceof GenericArrayType) {
							rettype = ((GenericArrayType)rettype).getGenericComponentType();
						}
					}
					
					if (rettype instanceof ParameterizedType) {
						return fromClass((Class<?>)((ParameterizedType)rettype).getRawType());
					} else if (rettype instanceof Class<?>) {
						return fromClass((Class<?>)rettype);
					} else {
						return fromClass(Object.class);
					}
				}
				
				// The stack holds variables whose bound is being expanded; popping afterwards
				// keeps sibling uses from counting as cycles.
				usedTypeVarStack.push((TypeVariable<?>)type);
				
				GClass ret = fromTypeInternal(upper[0], typevarmap, usedTypeVarStack);
				
				usedTypeVarStack.pop();
				
				return ret;
			} else {
				return fromTypeInternal(Object.class, typevarmap, usedTypeVarStack);
			}
		}
		
		if (type instanceof WildcardType) {
			Type[] upper = ((WildcardType)type).getUpperBounds();
			
			if (upper.length == 1) {
				return fromTypeInternal(upper[0], typevarmap, usedTypeVarStack);
			} else {
				return fromTypeInternal(Object.class, typevarmap, usedTypeVarStack);
			}
		}
		
		if (type instanceof GenericArrayType) {
			return new GArray(fromTypeInternal(((GenericArrayType)type).getGenericComponentType(), typevarmap, usedTypeVarStack));
		}
		
		throw new IllegalArgumentException("given type is none of the five subtypes: " + type + " is of class " + type.getClass());
	}
	
	/**
	 * Returns null for anything but a GParameterized; the class's own variables are seeded with
	 * the given arguments, with Object for any missing ones.
	 */
	public static GClass[] getGenericsOf(GClass curtype, Class<?> baseclass) {
		if (!(curtype instanceof GParameterized)) {
			return null;
		}
		
		Map<TypeVariable<?>, GClass> typevarmap = new HashMap<TypeVariable<?>, GClass>();
		
		Class<?> curclass = curtype.getBaseClass();
		
		if (curclass == null) {
			return null;
		}
		
		GClass[] actualParameterClasses = ((GParameterized)curtype).getTypeParameters();
		
		TypeVariable<?>[] typeParameters = curclass.getTypeParameters();
		
		for (int i = 0; i < typeParameters.length; ++i) {
			typevarmap.put(typeParameters[i], ((i < actualParameterClasses.length) ? actualParameterClasses[i] : GClass.fromClass(Object.class)));
		}
		
		return getGenericsOf(curclass, baseclass, typevarmap);
	}
	
	/**
	 * Searches depth first, superclass before interfaces, returning the first match or null if
	 * baseclass is never reached. ArrayList<String> against List maps E to String, carries it
	 * through AbstractList<E> and returns [String].
	 */
	public static GClass[] getGenericsOf(Type curtype, Class<?> baseclass, Map<TypeVariable<?>, GClass> typevarmap) {
		if (typevarmap == null) {
			typevarmap = new Hashtable<TypeVariable<?>, GClass>();
		}
		
		Class<?> curclass;
		
		if (curtype instanceof ParameterizedType) {
			curclass = (Class<?>)(((ParameterizedType)curtype).getRawType());
			
			TypeVariable<?>[] typevars = curclass.getTypeParameters();
			Type[] types = ((ParameterizedType)curtype).getActualTypeArguments();
			
			for (int i = 0; i < typevars.length; ++i) {
				typevarmap.put(typevars[i], fromType(types[i], typevarmap));
			}
		} else if (curtype instanceof Class<?>) {
			curclass = (Class<?>)curtype;
		} else {
			return null;
		}
		
		if (curclass == baseclass) {
			TypeVariable<?>[] typevars = curclass.getTypeParameters();
			
			GClass[] ret = new GClass[typevars.length];
			
			for (int i = 0; i < typevars.length; ++i) {
				ret[i] = typevarmap.get(typevars[i]);
				
				// A variable left unbound, as with a raw class, falls back to its first declared
				// bound.
				if (ret[i] == null) {
					ret[i] = fromType(typevars[i].getBounds()[0], typevarmap);
				}
			}
			
			return ret;
		}
		
		Type superclasstype = curclass.getGenericSuperclass();
		
		if (superclasstype != null) {
			GClass[] ret = getGenericsOf(superclasstype, baseclass, typevarmap);
			
			if (ret != null) {
				return ret;
			}
		}
		
		for (Type interfacetype : curclass.getGenericInterfaces()) {
			GClass[] ret = getGenericsOf(interfacetype, baseclass, typevarmap);
			
			if (ret != null) {
				return ret;
			}
		}
		
		return null;
	}
	
	protected abstract void collectClasses(List<Class<?>> classes);
	
	public abstract boolean equalsClass(Class<?> clazz);
	
	public abstract Class<?> getBaseClass();
	
	/**
	 * Falls back from the loader found for all involved classes to the base class's loader, then
	 * to GClass's own when that is null, as for bootstrap classes.
	 */
	public ClassLoader getCommonClassLoader() {
		List<Class<?>> classList = new ArrayList<Class<?>>();
		
		collectClasses(classList);
		
		ClassLoader ret = Toolbox.findCommonClassLoader(classList.toArray(new Class<?>[classList.size()]));
		if (ret != null) {
			return ret;
		}
		
		Class<?> baseClass = getBaseClass();
		
		if ((baseClass != null) && (baseClass.getClassLoader() != null)) {
			return baseClass.getClassLoader();
		}
		
		return GClass.class.getClassLoader();
	}
	
	public abstract int hashCode();
	
	public abstract boolean equals(Object other);
	
	/**
	 * Subclasses append into one shared builder so nested types render in a single pass.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		toString(sb);
		
		return sb.toString();
	}
	
	protected abstract void toString(StringBuilder sb);
}
