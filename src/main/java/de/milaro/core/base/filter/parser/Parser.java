package de.milaro.core.base.filter.parser;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.FilterValue;
import de.milaro.core.base.filter.impl.AtomicFilter;
import de.milaro.core.base.filter.impl.CompoundFilter;
import de.milaro.core.base.filter.operator.BooleanOperator;
import de.milaro.core.base.filter.operator.FilterOperator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Parses a filter string into a {@link Filter}. The tokens come from a {@link Lexer}; the grammar
 * reads the forms that {@link FilterValue}, {@link AtomicFilter} and {@link CompoundFilter} print:
 * 
 * <pre>
 * input   : (empty) | filter
 * filter  : filter IFF filter | filter IMPLIES filter | filter OR filter | filter XOR filter
 *         | filter AND filter | NOT filter | '(' filter ')' | atomic
 * atomic  : value FOP value | EXISTS name | EMPTY
 * value   : REF | REF ID | EXP | '(' list ')'
 * </pre>
 * 
 * Precedence rises from IFF to NOT; IMPLIES groups to the right, the other binary operators to
 * the left. Operators may be written as symbols ("&&", "=", ...), as "&lt;%name%&gt;" or as the
 * enum names that toString prints ("AND", "EQUAL", ...).
 */
public class Parser {

	/**
	 * The scanner the parser reads its tokens from.
	 */
	public interface Lexer {
		/** End of input. */
		public static final int EOF = 0;
		/** An S-expression; the value is its Tree. */
		public static final int EXP = 258;
		/** A "$key" reference; the value is the key. */
		public static final int REF = 259;
		/** An "@id" of a world state; the value is the id. */
		public static final int ID = 260;
		/** "(" */
		public static final int LPAREN = 261;
		/** ")" */
		public static final int RPAREN = 262;
		/** A comparison; the value is its FilterOperator. */
		public static final int FOP = 263;
		/** The boolean operators; the value is the BooleanOperator. */
		public static final int AND = 264;
		public static final int OR = 265;
		public static final int XOR = 266;
		public static final int IMPLIES = 267;
		public static final int IFF = 268;
		/** "!" */
		public static final int NOT = 269;

		/**
		 * @return the semantic value of the token yylex returned last
		 */
		Object getLVal();

		/**
		 * @return the code of the next token, EOF at the end of input
		 */
		int yylex() throws IOException;

		/**
		 * Reports a syntax error.
		 */
		void yyerror(String s);
	}

	/** Thrown inside the parser when a rule does not match. */
	private static class SyntaxError extends Exception {
		private static final long serialVersionUID = 1L;

		SyntaxError(String message) {
			super(message);
		}
	}

	/** binary boolean operators from lowest to highest precedence */
	private static final BooleanOperator[] LEVELS = { BooleanOperator.IFF, BooleanOperator.IMPLIES,
			BooleanOperator.OR, BooleanOperator.XOR, BooleanOperator.AND };

	private final Lexer yylexer;

	/** tokens read so far, so that a rule that fails can be tried again another way */
	private final List<Integer> tokens = new ArrayList<Integer>();
	private final List<Object> values = new ArrayList<Object>();
	private boolean eof = false;
	private int pos = 0;

	private Filter result = null;

	public Parser(Lexer yylexer) {
		this.yylexer = yylexer;
	}

	/**
	 * Parses the given filter string.
	 * 
	 * @throws IOException
	 *             if the string is no valid filter
	 */
	public static Filter parse(String s) throws IOException {
		Parser parser = new Parser(new de.milaro.core.base.filter.parser.Lexer(s));

		if (!parser.parse()) {
			throw new IOException("Syntax error in filter: " + s);
		}

		return parser.getResult();
	}

	/**
	 * Parses the whole input of the lexer.
	 * 
	 * @return true on success, false after a syntax error (reported through yyerror)
	 * @throws IOException
	 *             if the lexer fails
	 */
	public boolean parse() throws IOException {
		try {
			// the empty filter prints as nothing
			if (la(0) == Lexer.EOF) {
				result = Filter.EMPTY;
				return true;
			}

			Filter f = parseLevel(0);

			if (la(0) != Lexer.EOF) {
				throw new SyntaxError("syntax error, unexpected token " + describe(pos));
			}

			result = f;
			return true;
		} catch (SyntaxError e) {
			yylexer.yyerror(e.getMessage());
			return false;
		}
	}

	/**
	 * @return the filter of the last successful parse
	 */
	public Filter getResult() {
		return result;
	}

	// ------------------------------------------------------------------------
	// rules

	private Filter parseLevel(int level) throws SyntaxError, IOException {
		if (level == LEVELS.length) {
			return parseUnary();
		}

		BooleanOperator op = LEVELS[level];
		Filter left = parseLevel(level + 1);

		while (booleanOperator(pos) == op) {
			++pos;

			if (op == BooleanOperator.IMPLIES) {
				// right associative
				return new CompoundFilter(op, left, parseLevel(level));
			}

			left = new CompoundFilter(op, left, parseLevel(level + 1));
		}

		return left;
	}

	private Filter parseUnary() throws SyntaxError, IOException {
		int t = la(0);

		if (t == Lexer.NOT) {
			++pos;
			return Filter.negate(parseUnary());
		}

		if (isSymbol(pos, "EXISTS")) {
			++pos;

			if (la(0) == Lexer.REF) {
				return Filter.keyExists((String) values.get(pos++));
			}

			Tree name = symbol(pos);
			if (name == null) {
				throw new SyntaxError("syntax error, expecting a property name after EXISTS, got " + describe(pos));
			}
			++pos;

			return Filter.keyExists(((LeafNode) name).getUTF8Data());
		}

		if (isSymbol(pos, "EMPTY")) {
			++pos;
			return new AtomicFilter((String) null);
		}

		// a comparison; its first operand may be a parenthesized list
		int start = pos;
		SyntaxError atomicError;

		try {
			return parseComparison();
		} catch (SyntaxError e) {
			atomicError = e;
			pos = start;
		}

		if (t == Lexer.LPAREN) {
			++pos;

			Filter f = parseLevel(0);

			if (la(0) != Lexer.RPAREN) {
				throw new SyntaxError("syntax error, expecting ')', got " + describe(pos));
			}
			++pos;

			return f;
		}

		throw atomicError;
	}

	private Filter parseComparison() throws SyntaxError, IOException {
		FilterValue v1 = parseValue();
		FilterOperator op = filterOperator(pos);

		if (op == null) {
			throw new SyntaxError("syntax error, expecting a comparison operator, got " + describe(pos));
		}
		++pos;

		FilterValue v2 = parseValue();

		return new AtomicFilter(op, v1, v2);
	}

	private FilterValue parseValue() throws SyntaxError, IOException {
		switch (la(0)) {
			case Lexer.REF: {
				String key = (String) values.get(pos++);

				if (la(0) == Lexer.ID) {
					return new FilterValue((String) values.get(pos++), key);
				}

				return new FilterValue(key);
			}
			case Lexer.EXP:
				return new FilterValue((Tree) values.get(pos++));
			case Lexer.LPAREN:
				return new FilterValue(parseList());
			default:
				throw new SyntaxError("syntax error, expecting a value, got " + describe(pos));
		}
	}

	/**
	 * Reads a list written in parentheses, as an InnerNode prints, back into a tree.
	 */
	private Tree parseList() throws SyntaxError, IOException {
		// skip '('
		++pos;

		InnerNode list = new InnerNode();

		while (true) {
			switch (la(0)) {
				case Lexer.RPAREN:
					++pos;
					return list;
				case Lexer.LPAREN:
					list.add(parseList());
					break;
				case Lexer.EXP:
					list.add((Tree) values.get(pos++));
					break;
				case Lexer.REF:
					list.add(new LeafNode("$" + values.get(pos++)));
					break;
				case Lexer.ID:
					list.add(new LeafNode("@" + values.get(pos++)));
					break;
				default:
					throw new SyntaxError("syntax error in list, unexpected " + describe(pos));
			}
		}
	}

	// ------------------------------------------------------------------------
	// tokens

	/**
	 * @return the code of the token at pos + k, reading it from the lexer if needed
	 */
	private int la(int k) throws IOException {
		int i = pos + k;

		while (tokens.size() <= i) {
			if (eof) {
				return Lexer.EOF;
			}

			int t = yylexer.yylex();
			tokens.add(t);
			values.add(yylexer.getLVal());

			if (t == Lexer.EOF) {
				eof = true;
			}
		}

		return tokens.get(i);
	}

	/**
	 * @return the token at i if it is a symbol leaf, else null
	 */
	private LeafNode symbol(int i) throws IOException {
		if (la(i - pos) != Lexer.EXP) {
			return null;
		}

		Tree t = (Tree) values.get(i);

		if (t instanceof LeafNode && ((LeafNode) t).getEncoding() == LeafNode.Encoding.Token) {
			return (LeafNode) t;
		}

		return null;
	}

	private boolean isSymbol(int i, String name) throws IOException {
		LeafNode leaf = symbol(i);
		return leaf != null && name.equals(leaf.getUTF8Data());
	}

	/**
	 * @return the boolean operator at i, written as operator token or as its name, else null
	 */
	private BooleanOperator booleanOperator(int i) throws IOException {
		int t = la(i - pos);

		if (t >= Lexer.AND && t <= Lexer.IFF) {
			return (BooleanOperator) values.get(i);
		}

		LeafNode leaf = symbol(i);
		if (leaf != null) {
			for (BooleanOperator op : BooleanOperator.values()) {
				if (op.name().equals(leaf.getUTF8Data())) {
					return op;
				}
			}
		}

		return null;
	}

	/**
	 * @return the comparison operator at i, written as operator token or as its name, else null
	 */
	private FilterOperator filterOperator(int i) throws IOException {
		int t = la(i - pos);

		if (t == Lexer.FOP) {
			return (FilterOperator) values.get(i);
		}

		LeafNode leaf = symbol(i);
		if (leaf != null) {
			for (FilterOperator op : FilterOperator.values()) {
				if (op.name().equals(leaf.getUTF8Data())) {
					return op;
				}
			}
		}

		return null;
	}

	private String describe(int i) throws IOException {
		int t = la(i - pos);

		if (t == Lexer.EOF) {
			return "end of input";
		}

		Object v = values.get(i);
		return v == null ? "token " + t : "token " + t + " (" + v + ")";
	}
}
