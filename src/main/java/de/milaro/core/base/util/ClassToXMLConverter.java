/*
 * Describes a class as XML text by reflection. buildClassElement produces a "class" element
 * carrying the abstract type name and an interface flag. It nests one such element for the
 * superclass and one for each directly implemented interface, recursively. It also adds a "method"
 * element per declared method with its return type, visibility, static flag and "parameter"
 * children. Strings from an Attributes annotation on a class, method or parameter become
 * "attribute" children with a key and a value. toXMLDescription builds the document, serializes it
 * indented into a byte buffer as UTF-8 and hands those bytes to Toolbox.toUTF8String.
 */
package de.milaro.core.base.util;

import de.milaro.core.base.annotation.Attributes;
import de.milaro.core.base.exception.ClassConvertingException;
import de.milaro.core.base.exception.ClassToXMLException;
import de.milaro.core.base.type.Type;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ClassToXMLConverter {
	/**
	 * Only static members exist, and the private constructor prevents instances.
	 */
	private ClassToXMLConverter() {
	}

	public static String toXMLDescription(Class<?> clazz, ClassLoader classLoader) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The document must be complete before it is serialized; a ClassToXMLException or a
		// transformer failure leaves this method unchanged.
		Document doc = buildDocument(clazz, classLoader);
		outputDocument(doc, baos);
		return Toolbox.toUTF8String(baos.toByteArray());
	}

	/**
	 * build a DOM document
	 * 
	 * @param clazz
	 *            the class to convert
	 * @param classLoader
	 *            the class loader used to resolve type names
	 * @return the document
	 * @throws ClassToXMLException
	 *             when an exception occurs
	 */
	private static Document buildDocument(Class<?> clazz, ClassLoader classLoader) throws ClassToXMLException {

		// first get the DOM tree of the class object:
		DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder;
		try {
			// A configuration failure is wrapped, so callers only see ClassToXMLException from
			// this step.
			docBuilder = dbfac.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new ClassToXMLException("parser configuration failed", e);
		}
		Document doc = docBuilder.newDocument();
		Element root;
		try {
			root = buildClassElement(clazz, classLoader, doc);
		} catch (ClassConvertingException e) {
			// Conversion errors from any depth of the recursion arrive here and are wrapped with
			// the name of the top-level class.
			throw new ClassToXMLException("error converting class \"" + clazz.getName() + "\"", e);
		}
		doc.appendChild(root);
		return doc;
	}

	private static Element buildClassElement(Class<?> clazz, ClassLoader classLoader, Document doc) throws ClassConvertingException {
		Element ret = doc.createElement("class");
		// Names come from Type.getAbstractNameFromClass with the caller's class loader, so the
		// same loader is passed down through every recursive call.
		ret.setAttribute("name", Type.getAbstractNameFromClass(clazz, classLoader));
		ret.setAttribute("interface", clazz.isInterface() ? "yes" : "no");
		try {
			addAttributes(ret, clazz.getAnnotation(Attributes.class));
		} catch (InvalidAttributeException e) {
			throw new ClassConvertingException("error adding attributes of class \"" + clazz.getName() + "\"", e);
		}

		// Recursion stops where getSuperclass returns null, as it does for Object, interfaces and
		// primitives; for class B extends A the tree nests class B, then A, then Object.
		if (clazz.getSuperclass() != null) {
			ret.appendChild(buildClassElement(clazz.getSuperclass(), classLoader, doc));
		}

		// Interfaces are recursed under every class that declares them, so an interface reached
		// along two paths appears twice.
		for (Class<?> c : clazz.getInterfaces()) {
			ret.appendChild(buildClassElement(c, classLoader, doc));
		}

		// methods
		for (Method m : clazz.getDeclaredMethods()) {
			Element me = doc.createElement("method");
			me.setAttribute("name", m.getName());
			me.setAttribute("returnType", Type.getAbstractNameFromClass(m.getReturnType(), classLoader));
			// Stays "default" when none of public, protected or private is set, which is the case
			// for package-private methods.
			String visibility = "default";
			if (Modifier.isPublic(m.getModifiers()))
				visibility = "public";
			else if (Modifier.isProtected(m.getModifiers()))
				visibility = "protected";
			else if (Modifier.isPrivate(m.getModifiers()))
				visibility = "private";

			me.setAttribute("visibility", visibility);
			me.setAttribute("static", Modifier.isStatic(m.getModifiers()) ? "yes" : "no");

			try {
				addAttributes(me, m.getAnnotation(Attributes.class));
			} catch (InvalidAttributeException e) {
				throw new ClassConvertingException("error adding attributes of method \"" + m.getName() + "\"", e);
			}

			// Index i pairs each parameter type with its annotations, since both arrays are
			// ordered by parameter position.
			for (int i = 0; i < m.getParameterTypes().length; i++) {
				Class<?> c = m.getParameterTypes()[i];
				Element tmp = doc.createElement("parameter");
				tmp.setAttribute("type", Type.getAbstractNameFromClass(c, classLoader));
				// Remains null for a parameter without Attributes, and addAttributes then adds
				// nothing.
				Attributes att = null;
				for (Annotation an : m.getParameterAnnotations()[i]) {
					if (an instanceof Attributes) {
						att = (Attributes) an;
					}
				}
				try {
					addAttributes(tmp, att);
				} catch (InvalidAttributeException e) {
					throw new ClassConvertingException("error adding parameter attributes of method \"" + m.getName() + "\"", e);
				}
				me.appendChild(tmp);
			}
			ret.appendChild(me);
		}

		return ret;
	}

	/**
	 * converts tokens in the format "<i>key</i>=<i>value</i>" to //attribute[@key="<i>key</i>"]/@value="<i>value</i>"
	 * 
	 * @param elem
	 * @param att
	 * @throws InvalidAttributeException
	 */
	private static void addAttributes(Element elem, Attributes att) throws InvalidAttributeException {
		if (att != null) {
			for (String a : att.value()) {
				// Splits at the first equals sign only: "a = b=c" gives key "a " and value " b=c",
				// which are trimmed below to "a" and "b=c".
				int sepIndex = a.indexOf("=");
				if (sepIndex == -1) {
					// One malformed entry aborts the whole conversion, because every caller
					// rethrows it as ClassConvertingException.
					throw new InvalidAttributeException("no equals sign found in attribute \"" + a + "\"");
				}
				String key = a.substring(0, sepIndex);
				String value = a.substring(sepIndex + 1);
				// remove spaces:
				while (key.endsWith(" ")) {
					key = key.substring(0, key.length() - 1);
				}
				while (value.startsWith(" ")) {
					value = value.substring(1);
				}

				Element tmp = elem.getOwnerDocument().createElement("attribute");
				tmp.setAttribute("key", key);
				tmp.setAttribute("value", value);
				elem.appendChild(tmp);
			}
		}
	}

	/**
	 * Checked exception raised for an Attributes entry that has no equals sign.
	 */
	public static class InvalidAttributeException extends Exception {
		public InvalidAttributeException() {
			super();
		}

		public InvalidAttributeException(String message) {
			super(message);
		}
	}

	/**
	 * converts preconfigured DOM document to writes it into an OutputStream
	 * 
	 * @param doc
	 *            the document
	 * @param out
	 *            the OutputStream
	 * @throws UnsupportedEncodingException
	 * @throws TransformerException
	 */
	private static void outputDocument(Document doc, OutputStream out) throws UnsupportedEncodingException, TransformerException {
		TransformerFactory transfac = TransformerFactory.newInstance();
		// "indent-number" is an implementation-specific factory attribute that sets the
		// indentation width to two spaces; the INDENT property below switches indentation on.
		transfac.setAttribute("indent-number", new Integer(2));
		Transformer trans = transfac.newTransformer();
		trans.setOutputProperty(OutputKeys.INDENT, "yes");
		// The writer encodes as UTF-8, matching the UTF-8 conversion that toXMLDescription
		// requests from Toolbox.
		OutputStreamWriter sw = new OutputStreamWriter(out, "UTF-8");
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(doc);
		trans.transform(source, result);
	}
}
