/*
 * Parses S-expressions from bytes, strings or streams into trees of inner nodes and leaf nodes.
 * Every entry point wraps its input in an UndoInputStream so one byte can be read ahead and pushed
 * back. parseInternal builds the nesting with a stack of open lists, and parseAtom reads each leaf
 * in verbatim, quoted, hex, Base64 or bare-token form. The string and byte-array entry points also
 * return or check whatever input follows the first complete tree.
 */
package de.milaro.core.base.abstracttree.parser;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.LeafNode.Encoding;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.TreeParser;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.io.UndoInputStream;
import de.milaro.core.base.util.Toolbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SExpressionParser implements TreeParser {

	private static final Logger LOGGER = LogManager.getLogger(SExpressionParser.class);

	/**
	 * Accepts trailing whitespace only, so "(a) " parses but "(a) b" throws with the rest " b" in
	 * the message.
	 */
	public static Tree parseUTF8(String data) throws TreeParserException {

		Pair<Tree, String> ret = parseUTF8WithRest(data);
		byte[] rest = Toolbox.toUTF8Bytes(ret.getSecond());
		for (int i = 0; i < rest.length; i++) {
			if (!isWhitespace(rest[i])) {
				throw new TreeParserException("found extra characters \"" + ret.getSecond()
						+ "\" after successful parsing of Tree " + ret.getFirst());
			}
		}
		return ret.getFirst();
	}

	/**
	 * The tree is parsed from the UTF-8 bytes of the string, and the unread bytes are decoded back
	 * into a string.
	 */
	public static Pair<Tree, String> parseUTF8WithRest(String data) throws TreeParserException {

		Pair<Tree, byte[]> ret = parseWithRest(Toolbox.toUTF8Bytes(data));
		return new Pair<Tree, String>(ret.getFirst(), Toolbox.toUTF8String(ret.getSecond()));
	}

	@Override
	public Tree parseAbstractTree(byte[] in) throws TreeParserException {

		return parse(in);
	}

	@Override
	public Tree parseAbstractTree(InputStream in) throws IOException,
			TreeParserException {

		return parse(in, false);
	}

	public static Tree parse(byte[] data) throws TreeParserException {

		return parseWithRest(data).getFirst();
	}

	/**
	 * Parses exactly one tree from the array, and the second element holds every byte that follows
	 * it.
	 */
	public static Pair<Tree, byte[]> parseWithRest(byte[] data) throws TreeParserException {

		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			UndoInputStream uin = new UndoInputStream(bais);
			Tree ret = parse(uin, false);
			// a byte read past the tree and undone (e.g. the ')' after an atom) starts the rest
			int c = uin.read();
			byte[] rest = new byte[c < 0 ? 0 : bais.available() + 1];
			if (c >= 0) {
				rest[0] = (byte) c;
				bais.read(rest, 1, rest.length - 1);
			}
			return new Pair<Tree, byte[]>(ret, rest);
		} catch (IOException e) {
			LOGGER.error("unexpected IOException while reading from byte array", e);
			throw new TreeParserException("unexpected IOException while reading from byte array");
		}
	}

	/**
	 * If lineBased is true, a LF or CR LF is expected after the tree, and any other ending is only
	 * logged.
	 */
	public static Tree parse(InputStream in, boolean lineBased) throws TreeParserException, IOException {

		UndoInputStream uin;
		// An existing UndoInputStream is reused so that a byte pushed back here stays visible to
		// the caller on the next read.
		if (!(in instanceof UndoInputStream)) {
			uin = new UndoInputStream(in);
		} else {
			uin = (UndoInputStream) in;
		}
		// Reads one byte ahead to tell an empty stream from a truncated expression, then undoes it
		// so the parser starts at the same position.
		int c = uin.read();
		if (c == -1) {
			throw new TreeParserException("End of Stream while no data read", true, true);
		} else {
			uin.undo();
		}
		Tree result;

		result = parseInternal(uin);
		if (lineBased) {
			c = uin.read();
			// For a CR, a second byte is read to check for LF; both bytes are consumed whether or
			// not the check passes.
			if (c != -1 && c != '\n' && (c != '\r' || uin.read() != '\n')) {
				LOGGER.warn("line based S-Expression " + result + " didn't end with a LF or a CR LF as expected (it actually ended with '"+ (char)c +"')");
			}
		}
		return result;
	}

	/**
	 * Iterative: each opening parenthesis pushes a new InnerNode, and each closing one pops the
	 * top node, which is then added to the node below. For "(a (b))" the stack grows to two nodes
	 * and the outer node is returned once it is popped and the stack is empty. A bare atom with
	 * nothing open is returned at once.
	 */
	private static Tree parseInternal(UndoInputStream in) throws TreeParserException, IOException {

		ArrayDeque<InnerNode> open = new ArrayDeque<InnerNode>();
		while (true) {
			skipWhitespaces(in);
			int c = in.read();
			Tree current;
			if (c == '(') {
				// Skipping here lets "( )" see the ')' straight away and yield an empty InnerNode.
				skipWhitespaces(in);
				open.push(new InnerNode());
				// null means nothing new to add yet, only a list that was just opened.
				current = null;
			} else if (c == -1) {
				throw new TreeParserException("unexpected end of input stream", true, false);
			} else {
				in.undo();
				current = parseAtom(in);
			}
			while (!open.isEmpty()) {
				InnerNode struct = open.peek();
				if (current != null) {
					struct.add(current);
					skipWhitespaces(in);
				}
				// Anything other than ')' is the start of the next child, so control goes back to
				// the outer loop to read it.
				if (in.peek() != ')') {
					break;
				}
				in.read();
				// The closed list becomes the current value and is added to its parent on the next
				// pass of this loop.
				current = open.pop();
			}
			if (open.isEmpty()) {
				return current;
			}
		}
	}

	private static LeafNode parseAtom(UndoInputStream in) throws IOException, TreeParserException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Encoding encoding = parseAtom(in, baos);
		return new LeafNode(baos.toByteArray(), encoding);
	}

	/**
	 * Writes the decoded bytes of one atom to out and returns its encoding. A decimal prefix is
	 * read first: "3:abc" is verbatim "abc", and "5\"hello\"" is quoted with its length checked,
	 * while digits followed by anything else, as in "12ab", start a bare token.
	 */
	public static Encoding parseAtom(UndoInputStream in, OutputStream out) throws IOException,
			TreeParserException {

		int c = in.read();
		// Quoted, hex and Base64 atoms may also appear with no length prefix, in which case no
		// size check is made.
		if (c == '"') {
			decodeQuoted(in, out);
			return Encoding.Quoted;
		} else if (c == '#') {
			decodeHex(in, out);
			return Encoding.Hex;
		} else if (c == '|') {
			decodeBase64(in, out);
			return Encoding.Base64;
		}
		ArrayList<Byte> datalist = new ArrayList<Byte>();
		int numbytes = 0;
		boolean lengthOverflow = false;
		// Digits are kept in datalist so they can be written out again if they turn out to be the
		// start of a token.
		while (c >= '0' && c <= '9') {
			datalist.add(new Byte((byte) c));
			// Checked before multiplying so that numbytes stays within int range; further digits
			// only set the flag.
			if (numbytes > (Integer.MAX_VALUE - (c - '0')) / 10) {
				lengthOverflow = true;
			} else {
				numbytes = numbytes * 10 + c - '0';
			}
			c = in.read();
		}
		// An overflowing length is an error only when it actually prefixes encoded data; as a
		// token it is just text.
		if (lengthOverflow && (c == ':' || c == '"' || c == '#' || c == '|')) {
			throw new TreeParserException("given length of encoded data is too large");
		}
		// Without digits, a ':' is not a length separator and is read as part of a token, as in
		// ":abc".
		if (c == ':' && !datalist.isEmpty()) {
			// interpret as simple verbatim binary string
			for (int i = 0; i < numbytes; i++) {
				c = in.read();
				if (c < 0) {
					throw new TreeParserException("unexpected end of stream in verbatim encoding", true, false);
				}
				out.write(c);
			}
			return Encoding.Verbatim;
		} else if (c == '"') {
			int len;
			len = decodeQuoted(in, out);
			if (numbytes != len) {
				throw new TreeParserException("given length of quoted string encoded data does not match the actual size");
			}
			return Encoding.Quoted;
		} else if (c == '#') {
			int len;
			len = decodeHex(in, out);
			if (numbytes != len) {
				throw new TreeParserException("given length of Hex encoded data"
						+ " does not match the actual size");
			}
			return Encoding.Hex;
		} else if (c == '|') {
			int len;
			len = decodeBase64(in, out);
			if (len != numbytes) {
				throw new TreeParserException("given length of Base64 encoded data"
						+ " does not match the actual size");
			}
			return Encoding.Base64;
		} else {
			// the digits already read belong to the token and go into the
			// output array
			for (Byte b : datalist) {
				out.write(b.intValue());
			}
			int bytesWritten = 0;
			// A token ends at whitespace, a parenthesis or the end of the stream.
			while (c >= 0 && (!isWhitespace((byte) c) && (c != ')') && (c != '('))) {
				out.write(c);
				++bytesWritten;
				c = in.read();
			}
			// The delimiter is pushed back so parseInternal still sees a ')' that closes the list.
			if (c >= 0) {
				// we have to undo the last read character
				in.undo();
			}
			// Reached when the atom starts with ')' or another delimiter, for example a stray ')'
			// with no open list.
			if (datalist.size() == 0 && bytesWritten == 0) {
				throw new TreeParserException("illegal character " + c + " at begin of token");
			}
			return Encoding.Token;
		}
	}

	/**
	 * Reads up to the closing quote, decoding escapes, and returns the number of bytes written,
	 * which parseAtom compares with a length prefix.
	 */
	private static int decodeQuoted(UndoInputStream in, OutputStream out) throws IOException, TreeParserException {

		int c = in.read();
		int bytesWritten = 0;
		while (c != '"') {
			if (c == -1) {
				throw new TreeParserException("unexpected end of input stream", true, false);
			} else if (c == '\\') {
				c = in.read();
				if (c == -1) {
					throw new TreeParserException("unexpected end of input stream", true, false);
				}
				switch (c) {
					case 'n':
						out.write('\n');
						++bytesWritten;
						break;
					case 'r':
						out.write('\r');
						++bytesWritten;
						break;
					case 'f':
						out.write('\f');
						++bytesWritten;
						break;
					case 'v':
						out.write(11);
						++bytesWritten;
						break;
					case 'b':
						out.write('\b');
						++bytesWritten;
						break;
					case 't':
						out.write('\t');
						++bytesWritten;
						break;
					// Exactly two hex digits follow, so "\\x41" writes 65.
					case 'x': {
						int val = 0;
						c = in.read();
						if (c >= '0' && c <= '9') {
							val += (c - '0') * 16;
						} else if (c >= 'A' && c <= 'F') {
							val += (c - 'A' + 10) * 16;
						} else if (c >= 'a' && c <= 'f') {
							val += (c - 'a' + 10) * 16;
						} else {
							throw new TreeParserException("illegal character in hex value"
									+ " (escaped in string)");
						}
						c = in.read();
						if (c >= '0' && c <= '9') {
							val += (c - '0');
						} else if (c >= 'A' && c <= 'F') {
							val += (c - 'A' + 10);
						} else if (c >= 'a' && c <= 'f') {
							val += (c - 'a' + 10);
						} else {
							throw new TreeParserException("illegal character in hex value"
									+ " (escaped in string)");
						}
						out.write(val);
						++bytesWritten;
					}
						break;
					case '"':
						out.write('"');
						++bytesWritten;
						break;
					case '\'':
						out.write('\'');
						++bytesWritten;
						break;
					case '\\':
						out.write('\\');
						++bytesWritten;
						break;
					// An escaped line break continues the string and writes nothing, so it does
					// not count toward the length.
					case '\r':
						if (in.peek() == '\n') {
							// escaped CR LF linebreak
							in.read();
						}
						break;
					case '\n':
						if (in.peek() == '\r') {
							// escaped LF CR linebreak
							in.read();
						}
						break;
					// Any other escape must be exactly three decimal digits, as in "\\065" for 65.
					default:
						int val = 0;
						if (c >= '0' && c <= '9') {
							val += (c - '0') * 100;
							c = in.read();
							if (c >= '0' && c <= '9') {
								val += (c - '0') * 10;
								c = in.read();
								if (c >= '0' && c <= '9') {
									val += (c - '0');
									out.write(val);
									++bytesWritten;
								} else {
									throw new TreeParserException("illegal character in decimal value"
											+ " (escaped in string)");
								}
							} else {
								throw new TreeParserException("illegal character in decimal value"
										+ " (escaped in string)");
							}
						} else {
							throw new TreeParserException("illegal escape character");
						}
				}
			} else {
				out.write(c);
				++bytesWritten;
			}
			c = in.read();
		}
		return bytesWritten;
	}

	/**
	 * Whitespace may appear anywhere, even between the two digits of one byte, so "#4 1#" writes
	 * 0x41. An odd digit count fails when '#' is read as the second digit.
	 */
	private static int decodeHex(UndoInputStream in, OutputStream out) throws IOException, TreeParserException {

		skipWhitespaces(in);
		int c = in.read();
		int bytesWritten = 0;
		while (c != '#') {
			if (c == -1) {
				throw new TreeParserException("unexpected end of input stream", true, false);
			}
			int val = 0;
			if (c >= '0' && c <= '9') {
				val += (c - '0') * 16;
			} else if (c >= 'A' && c <= 'F') {
				val += (c - 'A' + 10) * 16;
			} else if (c >= 'a' && c <= 'f') {
				val += (c - 'a' + 10) * 16;
			} else {
				throw new TreeParserException("illegal character in hex value");
			}
			skipWhitespaces(in);
			c = in.read();
			if (c >= '0' && c <= '9') {
				val += (c - '0');
			} else if (c >= 'A' && c <= 'F') {
				val += (c - 'A' + 10);
			} else if (c >= 'a' && c <= 'f') {
				val += (c - 'a' + 10);
			} else {
				throw new TreeParserException("illegal character in hex value");
			}
			out.write(val);
			++bytesWritten;

			skipWhitespaces(in);
			c = in.read();
		}
		return bytesWritten;
	}

	/**
	 * Treats space, tab, CR, LF, form feed and vertical tab (11) as whitespace.
	 */
	public static boolean isWhitespace(byte c) {

		if (c != ' ' && c != '\t' && c != '\r' && c != '\n' && c != '\f' && c != 11) {
			// not a whitespace character

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Leaves the stream on the first non-whitespace byte; at the end of the stream there is
	 * nothing to undo.
	 */
	private static void skipWhitespaces(UndoInputStream in) throws IOException {

		int c;
		do {
			c = in.read();
		}
		while (isWhitespace((byte) c));
		if (c != -1) {
			in.undo();
		}
	}

	/**
	 * Index-to-character table of the standard Base64 alphabet, filled in order A-Z, a-z, 0-9,
	 * '+', '/'.
	 */
	private static byte[] map1 = new byte[64];
	static {
		int i = 0;
		for (byte c = 'A'; c <= 'Z'; c++) {
			map1[i++] = c;
		}
		for (byte c = 'a'; c <= 'z'; c++) {
			map1[i++] = c;
		}
		for (byte c = '0'; c <= '9'; c++) {
			map1[i++] = c;
		}
		map1[i++] = '+';
		map1[i++] = '/';
	}

	/**
	 * Reverse table indexed by byte value; -1 marks a byte outside the alphabet.
	 */
	private static byte[] map2 = new byte[256];
	static {
		for (int i = 0; i < map2.length; i++) {
			map2[i] = -1;
		}
		for (int i = 0; i < 64; i++) {
			map2[map1[i]] = (byte) i;
		}
	}

	/**
	 * Decodes groups of up to four characters between '|' delimiters, skipping whitespace and
	 * ignoring '='. The group "TWFu" gives 19, 22, 5, 46 and writes 77, 97, 110.
	 */
	private static int decodeBase64(UndoInputStream in, OutputStream out) throws IOException, TreeParserException {

		int[] inBytes = new int[4];
		int bytesWritten = 0;

		skipWhitespaces(in);
		int c = in.read();
		while (c != '|') {
			// we didn't finish the encoded data yet

			int numBytes = 0;
			while (c != '|' && numBytes < 4) {
				if (c == -1) {
					throw new TreeParserException("unexpected end of input stream", true, false);
				}
				if (c == '=') {
					// correct Base64 padding
				} else if (map2[c] != -1) {
					// a correct Base64 character
					inBytes[numBytes++] = map2[c];
				} else {
					throw new TreeParserException("invalid character " + (char) c + " in Base64 encoded data");
				}
				skipWhitespaces(in);
				c = in.read();
			}
			// A single leftover character carries only 6 bits, which is not enough for a byte.
			if (numBytes == 1) {
				throw new TreeParserException("Length of Base64 encoded input string is invalid (1 mod 4).");
			}
			if (numBytes > 0) {
				// OutputStream.write keeps only the low 8 bits, so the bits shifted above bit 7
				// are dropped; a group of two characters writes one byte and a group of three
				// writes two.
				out.write((inBytes[0] << 2 | inBytes[1] >>> 4));
				++bytesWritten;
			}
			if (numBytes > 2) {
				out.write((inBytes[1] << 4 | inBytes[2] >>> 2));
				++bytesWritten;
			}
			if (numBytes > 3) {
				out.write(((inBytes[2] & 3) << 6 | inBytes[3]));
				++bytesWritten;
			}
		}
		return bytesWritten;
	}
}
