package de.milaro.core.base.abstracttree;

import de.milaro.core.base.Constants;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.util.Toolbox;

import java.util.Arrays;
import java.util.Map;

@TypeName("leafnode")
public class LeafNode extends Tree {

	public static enum Encoding {
		Token, Quoted, Hex, Verbatim, Base64;
	}

	/**
	 * One needs a way to indicate a don't care value,
	 * i.e. a place holder which is never substituted (doesn't create a binding)
	 * For this we provide a special leaf node whose string representation is '?'
	 * If you don't intend to use ordinary text nodes with content '?', you should only
	 * use the provided constant as wildcard.
	 * Kept here, not in Tree: a Tree class initialiser that makes a LeafNode deadlocks with a
	 * thread that makes the first LeafNode at the same time.
	 */
	public static final Tree WILDCARD = new LeafNode(String.valueOf('?'));

	/**
	 * the plain data
	 */
	private byte[] data;

	/**
	 * the representation of the data
	 */
	private final Encoding encoding;

	/**
	 * construct a {@link LeafNode} with the given string value.
	 * 
	 * @param utf8
	 *            the value
	 */
	public LeafNode(String utf8) {
		this(utf8, Encoding.Token);
	}

	/**
	 * construct a {@link LeafNode} with the given string value and encoding
	 * 
	 * @param utf8
	 *            the value
	 * @param encoding
	 *            the encoding (-> {@link #Encoding})
	 */
	public LeafNode(String utf8, Encoding encoding) {
		this.data = Toolbox.toUTF8Bytes(utf8);
		// A null encoding becomes Token.
		this.encoding = (encoding == null ? Encoding.Token : encoding);
	}

	/**
	 * construct a {@link LeafNode} with the given data and encoding
	 * 
	 * @param data
	 *            the plain data
	 * @param encoding
	 *            the encoding (-> {@link #Encoding})
	 */
	public LeafNode(byte[] data, Encoding encoding) {
		// The array is stored as given, so later writes to the caller's array change this leaf.
		this.data = data;
		this.encoding = encoding;
	}

	/**
	 * copy constructor
	 * 
	 * @param other
	 */
	private LeafNode(LeafNode other) {
		// Cloned so the copy never shares its byte array with the original.
		data = other.getData().clone();
		encoding = other.getEncoding();
	}

	/**
	 * get if this leaf equals the given string
	 * 
	 * @param s
	 *            the string
	 * @return if this leaf equals the given string
	 */
	public boolean equalsUTF8String(String s) {
		// Compares bytes only and ignores the encoding.
		return Arrays.equals(Toolbox.toUTF8Bytes(s), data);
	}

	/**
	 * get the data represented by this leaf
	 * 
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * get the {@link Encoding} of this leaf
	 * 
	 * @return the {@link Encoding}
	 */
	public Encoding getEncoding() {
		return encoding;
	}

	/**
	 * get the data represented by this leaf as utf-8 string
	 * 
	 * @return the string
	 */
	public String getUTF8Data() {
		return Toolbox.toUTF8String(data);
	}

	/**
	 * set the data represented by this leaf to the utf-8 encoding of the given
	 * string.
	 * 
	 * @param data
	 *            the string
	 */
	public void setUTF8Data(String data) {
		this.data = Toolbox.toUTF8Bytes(data);
	}

	@Override
	public int hashCode() {
		// Combines encoding and bytes, the same two parts equals() checks.
		int hash = encoding.hashCode();
		hash += Arrays.hashCode(data);
		return hash;
	}

	/**
	 * @see Tree#equals(Object)
	 */
	@Override
	protected boolean equals(Tree e, boolean wildcards) {

		if (wildcards && WILDCARD.equals(e)) {
			return true;
		}

		if (e.getType() != Type.LEAF)
			return false;

		LeafNode other = (LeafNode) e;

		// Same bytes under different encodings are unequal, e.g. Token "a" and Quoted "a".
		if (encoding != other.getEncoding()) {
			return false;
		}

		return Arrays.equals(data, other.getData());
	}

	/**
	 * @see Tree#contains(Tree)
	 */
	@Override
	public boolean contains(Tree tree) {
		// A leaf has no children, so it contains only what it equals.
		return equals(tree);
	}

	/**
	 * @see Tree#containsVariable()
	 */
	@Override
	public boolean containsVariable() {
		return isVariable();
	}

	/**
	 * @see Tree#copy(boolean)
	 */
	@Override
	public Tree copy(boolean dataCopy) {
		if (dataCopy) {
			return new LeafNode(this);
		} else {
			// Returns the same instance, so a later setUTF8Data() shows in every tree that holds
			// it.
			return this;
		}
	}

	@Override
	public Type getType() {
		return Type.LEAF;
	}

	@Override
	public boolean isVariable() {
		// Only a Token whose first byte is '?' is a variable: Token "?x" is one, Quoted "?x" or an
		// empty Token is not.
		return encoding == Encoding.Token && data.length > 0 && data[0] == Constants.variablePrefix;
	}

	@Override
	public Tree substitute(Map<Tree, Tree> subs, boolean dataCopy) {

		// A leaf that is itself a key is replaced, and the replacement is substituted again.
		if (subs.containsKey(this)) {
			return subs.get(this).substitute(subs, dataCopy);
		}

		return copy(dataCopy);
	}
}
