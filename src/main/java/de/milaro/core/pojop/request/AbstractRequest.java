/*
 * Turns a parsed PML expression tree into a request descriptor made of a type, an optional data
 * tree and an optional exception. createAbstractRequest tests the tree against fixed command
 * tokens in order: first bare leaf commands, then two- or three-element lists headed by a
 * Token-encoded leaf. Anything else falls back to a method call that carries the whole expression.
 * Observe, Deobserve and FieldGetSet requests pack their arguments into a fresh InnerNode, so
 * consumers read them by position.
 */
package de.milaro.core.pojop.request;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.Tree.Type;

/**
 * Abstract model of a PML request.
 */
public class AbstractRequest implements Request {

	/**
	 * Type of abstract request.
	 */
	public static enum RequestType {
		/**
		 * Error comes only from the exception constructor; createAbstractRequest chooses the type
		 * of every other request.
		 */
		MethodCall, Observe, Deobserve, Help, Quit, Properties, Descriptor, Type, Interfaces, Echo, Error, JarData, ListMethods, ListFields, FieldGetSet
	}

	/**
	 * Set once by the private constructor. data is null for bare commands and error requests, and
	 * exception is null unless the type is Error.
	 */
	private final RequestType type;
	private final Tree data;
	private final Exception exception;

	/* creates an error request carrying the given exception */
	public AbstractRequest(Exception exception) {
		// An error request has no data tree, so getData returns null for it.
		this(RequestType.Error, null, exception);
	}

	public AbstractRequest(RequestType type, Tree data) {
		this(type, data, null);
	}

	private AbstractRequest(RequestType type, Tree data, Exception exception) {
		this.type = type;
		this.data = data;
		this.exception = exception;
	}

	/**
	 * Get the type of the request.
	 * 
	 * @return Returns the request type.
	 */
	public RequestType getType() {
		return type;
	}

	/**
	 * Fill of result object. Can be values or exception or content data.
	 * 
	 * @return Returns the data or content values of the request or <code>null</code>.
	 */
	public Tree getData() {
		return data;
	}

	/**
	 * Fill of result object. Can be values or exception or content data.
	 * 
	 * @return Returns the exception of the request or <code>null</code>.
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Create sub type from abstract request from expression model.
	 * 
	 * @param exp
	 *            PML expression model
	 * @return Returns new {@link AbstractRequest} instance
	 */
	public static AbstractRequest createAbstractRequest(Tree exp) {
		// The bare-leaf checks do not test the leaf encoding, unlike the list forms below, so a
		// leaf of any encoding whose text equals a command token matches.
		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":help"))
			return new AbstractRequest(RequestType.Help, null);
		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":methods"))
			return new AbstractRequest(RequestType.ListMethods, null);
		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":fields"))
			return new AbstractRequest(RequestType.ListFields, null);
		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":descriptor"))
			return new AbstractRequest(RequestType.Descriptor, null);
		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":properties"))
			return new AbstractRequest(RequestType.Properties, null);
		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":type"))
			return new AbstractRequest(RequestType.Type, null);
		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":interfaces"))
			return new AbstractRequest(RequestType.Interfaces, null);

		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":quit"))
			return new AbstractRequest(RequestType.Quit, null);

		// The bare forms still get an InnerNode(null, null), so Observe and Deobserve data always
		// have the same two-slot shape as the list forms with no filter and no ID.
		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":observe"))
			return new AbstractRequest(RequestType.Observe, new InnerNode(null, null));
		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":deobserve"))
			return new AbstractRequest(RequestType.Deobserve, new InnerNode(null, null));

		if (exp.getType() == Type.LEAF && ((LeafNode) exp).equalsUTF8String(":jar-data"))
			return new AbstractRequest(RequestType.JarData, null);

		// The list form needs exactly two elements and a Token-encoded head; the second element
		// becomes the data. A list with any other length falls through to MethodCall.
		if (exp.getType() == Type.INNER && ((InnerNode) exp).getNumberOfSubTrees() == 2 && ((InnerNode) exp).getSubTree(0).getType() == Type.LEAF && ((LeafNode) (((InnerNode) exp).getSubTree(0))).getEncoding() == LeafNode.Encoding.Token && ((LeafNode) (((InnerNode) exp).getSubTree(0))).equalsUTF8String(":jar-data"))
			return new AbstractRequest(RequestType.JarData, ((InnerNode) exp).getSubTree(1));

		if (exp.getType() == Type.INNER && ((InnerNode) exp).getNumberOfSubTrees() == 2 && ((InnerNode) exp).getSubTree(0).getType() == Type.LEAF && ((LeafNode) (((InnerNode) exp).getSubTree(0))).getEncoding() == LeafNode.Encoding.Token && ((LeafNode) (((InnerNode) exp).getSubTree(0))).equalsUTF8String(":help"))
			return new AbstractRequest(RequestType.Help, ((InnerNode) exp).getSubTree(1));

		// One to three elements are allowed. For example, (:observe f) gives filter f and ID null,
		// and (:observe f i) gives both. The data node always holds the filter first and the ID
		// second.
		if (exp.getType() == Type.INNER && ((InnerNode) exp).getNumberOfSubTrees() >= 1 && ((InnerNode) exp).getNumberOfSubTrees() <= 3 && ((InnerNode) exp).getSubTree(0).getType() == Type.LEAF && ((LeafNode) (((InnerNode) exp).getSubTree(0))).getEncoding() == LeafNode.Encoding.Token && ((LeafNode) (((InnerNode) exp).getSubTree(0))).equalsUTF8String(":observe")) {
			Tree filter = (((InnerNode) exp).getNumberOfSubTrees() < 2) ? null : ((InnerNode) exp).getSubTree(1);
			Tree ID = (((InnerNode) exp).getNumberOfSubTrees() < 3) ? null : ((InnerNode) exp).getSubTree(2);
			return new AbstractRequest(RequestType.Observe, new InnerNode(filter, ID));
		}
		// Here the ID comes before the filter in the input, but it is stored in the same (filter,
		// ID) order as Observe. For example, (:deobserve i f) yields InnerNode(f, i).
		if (exp.getType() == Type.INNER && ((InnerNode) exp).getNumberOfSubTrees() >= 1 && ((InnerNode) exp).getNumberOfSubTrees() <= 3 && ((InnerNode) exp).getSubTree(0).getType() == Type.LEAF && ((LeafNode) (((InnerNode) exp).getSubTree(0))).getEncoding() == LeafNode.Encoding.Token && ((LeafNode) (((InnerNode) exp).getSubTree(0))).equalsUTF8String(":deobserve")) {
			Tree ID = (((InnerNode) exp).getNumberOfSubTrees() < 2) ? null : ((InnerNode) exp).getSubTree(1);
			Tree filter = (((InnerNode) exp).getNumberOfSubTrees() < 3) ? null : ((InnerNode) exp).getSubTree(2);
			return new AbstractRequest(RequestType.Deobserve, new InnerNode(filter, ID));
		}

		// :get and :set share the FieldGetSet type, so only the subtree count of the data node
		// tells them apart: one subtree for get, two for set.
		if (exp.getType() == Type.INNER && ((InnerNode) exp).getNumberOfSubTrees() == 2 && ((InnerNode) exp).getSubTree(0).getType() == Type.LEAF && ((LeafNode) (((InnerNode) exp).getSubTree(0))).getEncoding() == LeafNode.Encoding.Token && ((LeafNode) (((InnerNode) exp).getSubTree(0))).equalsUTF8String(":get"))
			return new AbstractRequest(RequestType.FieldGetSet, new InnerNode(((InnerNode) exp).getSubTree(1)));

		if (exp.getType() == Type.INNER && ((InnerNode) exp).getNumberOfSubTrees() == 3 && ((InnerNode) exp).getSubTree(0).getType() == Type.LEAF && ((LeafNode) (((InnerNode) exp).getSubTree(0))).getEncoding() == LeafNode.Encoding.Token && ((LeafNode) (((InnerNode) exp).getSubTree(0))).equalsUTF8String(":set"))
			return new AbstractRequest(RequestType.FieldGetSet, new InnerNode(((InnerNode) exp).getSubTree(1), ((InnerNode) exp).getSubTree(2)));

		// Unmatched input becomes a method call. This covers unknown tokens and known tokens with
		// the wrong element count, such as (:get a b).
		return new AbstractRequest(RequestType.MethodCall, exp);
	}
}
