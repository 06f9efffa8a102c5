package de.milaro.utilities.optionparser;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler contains all information about a handler (=method) that is
 * registred via reflection. It provides access to its metadata and methods
 * that handle interal parsing and invocation.
 *
 */
public class Handler implements Comparable<Handler> {

	private static final Logger LOGGER = LogManager.getLogger(Handler.class);

	/**
	 * String that is associated with the fact that the value in a map should be
	 * interpreted as a multi line value
	 */
	public static final String ATTR_MULTI_LINES = "multilines";
	/**
	 * String that is associated with a string that contains "default=" and a
	 * default expression that represents the expression to display in a dialog.
	 */
	public static final String ATTR_DEFAULT = "default=";
	/**
	 * Property name that must be issued to fire a finishing event in an
	 * implementation of a HandlerGUI
	 */
	public static final String HANDLER_GUI_FINISH_PROPERTY = "GP handler gui finished";

	public final String name;
	private final Method m;
	public final Class<?> declaringClass;
	public final int order;
	public final Category cat;
	public final String sig;
	public final String desc;
	public final Class<? extends HandlerPanel> dialogClass;
	public final boolean hasContextParameters;
	private final boolean[] contextParameters;
	/**
	 * Counts only non-context parameters. parameterTypes, parameterNames, parameterAttributes and
	 * stringParameters are indexed by this reduced position, not by the method's own index.
	 */
	public final int paramCount;
	private final int paramCountTotal;
	public final Class<?>[] parameterTypes;
	public final String[] parameterNames;
	public final String[][] parameterAttributes;
	/**
	 * True where the parameter type is String, so parseParameter passes the raw input through
	 * without S-expression parsing.
	 */
	private final boolean[] stringParameters;

	/**
	 * This is the root exception of all exceptions that happen during the
	 * invocation of a handler.
	 */
	@SuppressWarnings("serial")
	public static class HandlerException extends Exception {
		public HandlerException() {
		}

		public HandlerException(String message, Throwable cause) {
			super(message, cause);
		}

		public HandlerException(String message) {
			super(message);
		}

		public HandlerException(Throwable cause) {
			super(cause);
		}
	}

	/**
	 * A unique object to identify a handler, that combines its name and its number of params.
	 * Name AND number of params is required to make the handler unique.
	 */
	public static class HandlerKey{
		final String name;
		final int parameters;

		public HandlerKey(Handler h){
			name = h.name;
			parameters = h.paramCount;
		}

		public HandlerKey(String name, int parameters) {
			this.name = name;
			this.parameters = parameters;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + parameters;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if ( this == obj ) return true;
			if ( obj == null ) return false;
			if ( !(obj instanceof HandlerKey) ) return false;
			HandlerKey other = (HandlerKey)obj;
			if ( parameters != other.parameters ) return false;
			if ( name == null ){
				if ( other.name != null ) return false;
			} else
				if ( !name.equals(other.name) ) return false;
			return true;
		}

		@Override
		public String toString() {
			// Formats as name/count; a handler load with two parameters gives load/2.
			return name+"/"+parameters;
		}
	}

	/**
	 * class that should be returned in {@link Handler.HandlerMethod#dialog()}.
	 * It allows the type safe initialization of a Dialog.
	 * You must call {@link #close(boolean)} to exit this dialog.
	 */
	public static abstract class HandlerPanel extends JPanel{
		/** initialization of this panel with a handler instance */
		public abstract void init(Handler h);
		/** called after the user closed this panel */
		public abstract void deinit();
		/** close this panel when the user quitted with ok (<code>aborted= false</code>), or cancel (<code>aborted= true</code>)
		 * by firing a {@link Handler#HANDLER_GUI_FINISH_PROPERTY} property change.
		 * */
		protected void close(boolean aborted){
			// Old and new values always differ, so the property change is always fired. The new
			// value is true on ok and false on cancel.
			firePropertyChange(HANDLER_GUI_FINISH_PROPERTY, aborted, !aborted);
		}
	}

	/**
	 * This class represents a category of a handler and can be used recursively
	 *
	 */
	public static class Category implements Comparable<Category> {
		/**
		 * Shared cache, accessed under its own lock in getCategory.
		 */
		public final static HashMap<Class<?>, Category> cats = new HashMap<Class<?>, Category>();
		public final String name;
		public final String help;
		public final int order;
		public final Category parent;
		public final int level;

		/**
		 * the unique getCategory. Classes are unique to acoid replication of strings
		 *
		 * @param clazz
		 *            the class
		 * @return the associated Category
		 */
		public static Category getCategory(Class<?> clazz) {
			// The lock is reentrant, so the constructor's recursive call for a parent class does
			// not deadlock. Parent chains must be acyclic: a category is cached only after its
			// parent is built, so a cycle recurses until the stack overflows.
			synchronized (cats) {
				Category cat = cats.get(clazz);
				if ( cat != null ) return cat;
				cat = new Category(clazz);
				cats.put(clazz, cat);
				return cat;
			}
		}

		private Category(Class<?> clazz) {
			HandlerCategory categoryAnnotation = clazz.getAnnotation(HandlerCategory.class);
			if ( categoryAnnotation != null ){
				name = categoryAnnotation.name();	order = categoryAnnotation.order();
				Class<?> parentClass = categoryAnnotation.parent();
				// Object.class is the annotation default and means "no parent".
				if ( Object.class.equals(parentClass) ) parent = null; else
					parent = getCategory(parentClass);
			} else {
				name = clazz.getSimpleName();	order = 0;
				parent = null;
			}
			HandlerCategoryHelp h = clazz.getAnnotation(HandlerCategoryHelp.class);
			if ( h != null ){
				help= h.value();
			} else help = null;

			// Counts ancestors: 0 for a root category, 1 for its direct child.
			int l = 0;
			for ( Category p = parent; p != null; p = p.parent, l++);
			level= l;
		}

		@Override
		public int compareTo(Category o) {
			// Compares root-to-self paths level by level. If one path is a prefix of the other,
			// the shallower category sorts first.
			LinkedList<Category> P1= new LinkedList<Category>();
			LinkedList<Category> P2= new LinkedList<Category>();
			for (Category p = this; p != null; p = p.parent )
				P1.addFirst(p);
			for (Category p = o; p != null; p = p.parent )
				P2.addFirst(p);

			for ( Iterator<Category> it1= P1.iterator(), it2= P2.iterator(); it1.hasNext() && it2.hasNext(); ){
				Category p = it1.next();
				Category q = it2.next();
				// Operands are reversed so a larger order sorts first; ties fall back to name.
				int diff = q.order - p.order;
				if ( diff != 0 ) return diff;
				diff = p.name.compareTo(q.name);
				if ( diff != 0 ) return diff;
			}

			return level - o.level;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Equality and hash use only name and order, so categories built from different classes
		 * with the same name and order are equal.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			result = prime * result + order;
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if ( this == obj) return true;
			if ( obj == null ) return false;
			if ( !(obj instanceof Category) )
				return false;
			Category other = (Category)obj;
			if ( name == null ){
				if ( other.name != null )
					return false;
			} else if ( !name.equals(other.name) )
				return false;
			if ( order != other.order )
				return false;
			return true;
		}
	}

	/**
	 * creates a handler for a method with an {@link HandlerMethod} annotation.
	 *
	 * @param m
	 *            the annotated method
	 * @param defaultDialogClass
	 *            dialog class used if the annotation does not name one
	 * @return the new handler
	 */
	public static Handler get(Method m, Class<? extends HandlerPanel> defaultDialogClass) {
		return new Handler(m, defaultDialogClass);
	}

	private Handler(Method m, Class<? extends HandlerPanel> defaultDialogClass) {
		this.m = m;
		this.declaringClass = m.getDeclaringClass();
		HandlerMethod methodAnnotation = m.getAnnotation(HandlerMethod.class);
		if ( methodAnnotation == null )
			throw new IllegalArgumentException("Method " + m + " is not annotated with " + HandlerMethod.class.getName());
		// An empty annotation name falls back to the method name.
		String Name = methodAnnotation.name();
		if ( Name == null || Name.isEmpty() )
			Name = m.getName();
		name = Name;
		Class<?> clazz = methodAnnotation.category();
		// Object.class is the annotation default and stands for "not set".
		if ( Object.class.equals(clazz) )
			clazz = m.getDeclaringClass(); // if category class is not set, set it to declaring class
		cat = Category.getCategory(clazz);
		order = methodAnnotation.order();
		Class<?> dialogClass= methodAnnotation.dialog();
		// The annotation's Object.class default selects defaultDialogClass, which may itself be
		// null.
		if ( dialogClass == null || dialogClass == Object.class )
			dialogClass = defaultDialogClass;
		if ( dialogClass == null ) this.dialogClass = null; else
			if ( ! HandlerPanel.class.isAssignableFrom(dialogClass) )
				throw new IllegalArgumentException("dialog is not a subclass of HandlerPanel in Method " + m);
			else
				this.dialogClass = (Class<? extends HandlerPanel>) dialogClass;

		HandlerHelp helpAnnotation = m.getAnnotation(HandlerHelp.class);
		if ( helpAnnotation == null )
			desc = m.toString();
		else
			desc = helpAnnotation.value();

		// Read parameters
		int paramCount = 0;
		paramCountTotal = m.getParameterTypes().length;
		contextParameters = new boolean[paramCountTotal];
		Annotation[][] parameterAnnotations = m.getParameterAnnotations();
		Class<?>[] parameterTypes = m.getParameterTypes();
		boolean hasContextParameters = false;
		// First pass: mark context parameters and count the rest, so the per-parameter arrays can
		// be sized.
		for ( int i = 0; i < paramCountTotal; i++ ){
			boolean hadContext = false;
			for ( Annotation ap : parameterAnnotations[i] ){
				if ( ap instanceof Context ) {
					hadContext = true;
				}
			}
			if ( hadContext ){
				// Only a warning; the context object is still passed in this position.
				if ( !Object.class.equals(parameterTypes[i]) ) LOGGER.warn("context parameter " + i + " of method " + m + " is not of type Object");
				contextParameters[i]= true;
				hasContextParameters= true;
			} else paramCount++;
		}

		parameterNames = new String[paramCount];
		parameterAttributes = new String[paramCount][];
		stringParameters = new boolean[paramCount];
		this.parameterTypes = new Class[paramCount];
		// Signature is the name followed by space-separated parameter names. For name load with
		// @P("file") String and an unannotated int, sig is "load file int".
		StringBuilder sigB = new StringBuilder(name);

		for ( int i = 0, pi = 0; i < paramCountTotal; i++ ) {
			P p = null;
			Attributes attributes = null;
			for ( Annotation ap : parameterAnnotations[i] ) {
				if ( ap instanceof P )
					p = (P) ap;
				if ( ap instanceof Attributes )
					attributes = (Attributes) ap;
			}
			if ( !contextParameters[i] ){
				sigB.append(" ");
				String name;
				if ( p != null ) {
					name = p.value();
				} else name = parameterTypes[i].getSimpleName();
				// A space inside a name would blur the space-separated signature, so it is logged.
				if ( name.contains(" ") ){
					LOGGER.warn("Parameter " + i + " of " + this.name + "/" + paramCount + " contains a space");
				}
				parameterNames[pi] = name; sigB.append(name);
				// Stays null for parameters without @Attributes.
				if ( attributes != null ) parameterAttributes[pi] = attributes.value();
				if ( String.class.equals(parameterTypes[i]) )
					stringParameters[pi] = true;
				this.parameterTypes[pi] = parameterTypes[i];
				pi++;
			}
		}
		sig= sigB.toString();
		this.paramCount = paramCount;
		this.hasContextParameters = hasContextParameters;
	}

	/**
	 * parseParameter parses an input into a valid object.
	 *
	 * @param parameters
	 *            input
	 * @param idmap
	 *            mapping of ids from the input in an e.g. XML format to ids used internally
	 * @return the array of objects
	 * @throws HandlerException
	 *             if a parameter could not be parsed or an object could not be constructed
	 */
	public Object[] parseParameter(List<String> parameters, HashMap<String,Object> idmap) throws HandlerException{
		// Inputs are indexed by non-context position, so parameters must not hold more than
		// paramCount entries.
		Object[] args = new Object[parameters.size()];
		boolean printLog=false;
		StringBuilder logMessage = new StringBuilder("Creation times: ");
		long time; String s;
		for ( int i = 0; i < args.length; i++ ) {
			s = parameters.get(i);
			if ( stringParameters[i] ){
				args[i] = s;
			} else {
				try {
					Tree t = SExpressionParser.parseUTF8(s);
					// Timing covers only the conversion by getAs, not the parsing.
					long start = System.nanoTime();
					args[i] = t.getAs(parameterTypes[i], idmap);
					time = System.nanoTime() - start;
				} catch ( DeserializableException e ) {
					throw new HandlerException("invalid parameter " + (i + 1) + " " + parameterNames[i], e);
				} catch ( TreeParserException e ) {
					throw new HandlerException("invalid syntax in " + s, e);
				}
				// Integer division truncates nanoseconds to milliseconds; 2,700,000 ns is logged
				// as 2 ms.
				logMessage.append("P").append(i+1).append(" (").append(parameterNames[i]).append(") ").append(time/1000000).append(" ms, ");
				printLog = true;
			}
		}
		if ( printLog )
			LOGGER.trace(logMessage.toString());
		return args;
	}

	/**
	 * invokes the given method
	 *
	 * @throws HandlerException
	 *             if an exception is invoked, or the object on which the
	 *             handler must be executed is null, or if some other exception
	 *             is thrown
	 *
	 */
	public void invoke(Object contextObject, Object [] args) throws HandlerException{
		// Rebuilds the full argument list: context positions get contextObject, the others take
		// args in order, so args needs at least paramCount entries.
		Object [] args1 = new Object[m.getParameterTypes().length];
		for ( int i = 0, p = 0; i < args1.length; i++ ){
			if ( contextParameters[i] ){
				// A null context object is rejected only when the method has a context parameter.
				if ( contextObject == null )
					throw new HandlerException("You must create an object first.");
				else args1[i] = contextObject;
			}
			else args1[i] = args[p++];
		}
		try {
			long start = System.nanoTime();
			// The receiver is null, so the handler method must be static.
			m.invoke(null, args1);
			long time = System.nanoTime() - start;
			LOGGER.trace("Invoking " + name + "/" + paramCount + ": " + time/1000000 + " ms");
		} catch ( InvocationTargetException e ) {
			// A HandlerException thrown by the method itself propagates unwrapped. Any other cause
			// is wrapped.
			if ( e.getCause() instanceof HandlerException )
				throw (HandlerException) e.getCause();
			throw new HandlerException("could not invoke option", e.getCause());
		} catch ( Exception e ) {
			throw new HandlerException("could not invoke option", e);
		}
	}

	@Override
	public int compareTo(Handler o) {
		// Larger order sorts first, then name, then fewer parameters first.
		int diff = o.order - order;
		if ( diff != 0 ) return diff;

		diff = name.compareTo(o.name);
		if ( diff != 0 ) return diff;

		diff = paramCount - o.paramCount;
		return diff;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface HandlerMethod {
		String name() default "";
		Class<?> category() default Object.class;
		int order() default 0;
		Class<?> dialog() default Object.class;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface HandlerCategory {
		String name();
		int order() default 0;
		Class<?> parent() default Object.class;
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.TYPE)
	public @interface HandlerCategoryHelp {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface HandlerHelp {
		String value();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.PARAMETER)
	public @interface Context {
	}
}
