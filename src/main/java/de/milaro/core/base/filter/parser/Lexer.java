/*
 * Splits a filter expression into tokens, one per yylex call, each call cutting the consumed text
 * off the front of the held string and storing the token's value for getLVal. Operators come
 * either from a fixed spelling table or by name between <% and %>. A $ or @ prefix yields a
 * reference or identifier name, and anything else is read as an S-expression, optionally wrapped
 * in square brackets. The value must be read after each yylex, since the next call overwrites it.
 */
package de.milaro.core.base.filter.parser;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.filter.operator.BooleanOperator;
import de.milaro.core.base.filter.operator.FilterOperator;
import de.milaro.core.base.type.Pair;

import java.io.IOException;

class Lexer implements Parser.Lexer {
	/**
	 * Pairs an operator spelling with the value handed to the parser and the token code to return.
	 */
	private static class TokenListEntry {
		String token;
		Object lval;
		int result;
		
		public TokenListEntry(String token, Object lval, int result) {
			this.token = token;
			this.lval = lval;
			this.result = result;
		}
	}
	
	// result values are the token codes expected by the generated Parser
	private static final TokenListEntry[] tokenList = {
		new TokenListEntry("==", FilterOperator.IDENTICAL, FOP),
		new TokenListEntry("=>", BooleanOperator.IMPLIES, IMPLIES),
		new TokenListEntry("=", FilterOperator.EQUAL, FOP),
		
		new TokenListEntry("!==", FilterOperator.NOT_IDENTICAL, FOP),
		new TokenListEntry("!=", FilterOperator.NOT_EQUAL, FOP),
		new TokenListEntry("!~", FilterOperator.NOT_MATCH, FOP),
		new TokenListEntry("!", null, NOT),
		
		new TokenListEntry("~", FilterOperator.MATCH, FOP),
		new TokenListEntry("∈", FilterOperator.ELEMENT_OF, FOP),
		new TokenListEntry("∉", FilterOperator.NOT_ELEMENT_OF, FOP),
		
		new TokenListEntry("<=>", BooleanOperator.IFF, IFF),
		
		new TokenListEntry("<=", FilterOperator.LESS_EQUAL, FOP),
		new TokenListEntry("<", FilterOperator.LESS, FOP),
		new TokenListEntry(">=", FilterOperator.GREATER_EQUAL, FOP),
		new TokenListEntry(">", FilterOperator.GREATER, FOP),
		
		new TokenListEntry("&&", BooleanOperator.AND, AND),
		new TokenListEntry("||", BooleanOperator.OR, OR),
		new TokenListEntry("^^", BooleanOperator.XOR, XOR),
		
		new TokenListEntry("(", null, LPAREN),
		new TokenListEntry(")", null, RPAREN)
	};
	
	
	/**
	 * Unconsumed rest of the input; each successful yylex call shortens it.
	 */
	private String s;
	private String lastToken;
	
	private Object lval = null;
	
	public Lexer(String s) {
		this.s = s;
	}
	
	public Object getLVal() {
		return lval;
	}
	
	public int yylex() throws IOException {
		s = s.trim();
		
		if (s.isEmpty()) {
			lastToken = "EOF";
			return EOF;
		}
		
		// Named form, e.g. "<%less_equal%>" uppercases to LESS_EQUAL and returns FOP; filter
		// operators are tried before boolean ones.
		if (s.startsWith("<%")) {
			int end = s.indexOf("%>", 2);
			if (end < 0) {
				throw new IOException("Expecting '%>' after '<%'");
			}
			String operator = s.substring(2, end).toUpperCase();
			
			s = s.substring(end + 2);
			
			try {
				FilterOperator fop = FilterOperator.valueOf(operator);
				
				lastToken = "<%" + operator + "%>";
				lval = fop;
				return FOP;
			} catch (IllegalArgumentException iae) {
				try {
					BooleanOperator bop = BooleanOperator.valueOf(operator);
					
					lastToken = "<%" + operator + "%>";
					lval = bop;
					
					// A named boolean operator must return the same code as its symbol, so the
					// code is found by matching its enum value in the table, where all five
					// appear.
					for (TokenListEntry e : tokenList) {
						if (e.lval == bop) {
							return e.result;
						}
					}
					
					throw new IOException("Internal lexer error: " + bop + " is unknown to the parser");
				} catch (IllegalArgumentException iae2) {
					throw new IOException(operator + " is not a known operator");
				}
			}
		}
		
		// The first entry that prefixes the input wins, so longer spellings come before their
		// prefixes: "<=>" gives IFF, not "<=" then ">".
		for (TokenListEntry entry : tokenList) {
			String token = entry.token;
			
			if (s.startsWith(token)) {
				s = s.substring(token.length());
				
				lval = entry.lval;
				lastToken = token;
				return entry.result;
			}
		}
		
		char c1 = s.charAt(0);
		
		if (s.length() > 1) {
			char c2 = s.charAt(1);
			
			boolean isReference = c1 == '$';
			
			// A $ name may start with a colon if an identifier character follows, so "$:time" is a
			// reference.
			if (c2 == ':') {
				if (s.length() <= 2) {
					isReference = false;
				} else if (!Character.isJavaIdentifierPart(s.charAt(2))) {
					isReference = false;
				}
			} else if (!Character.isJavaIdentifierPart(c2)) {
				isReference = false;
			}
			
			boolean isID = (c1 == '@') && Character.isJavaIdentifierPart(c2);
			
			if (isReference || isID) {
				StringBuffer ref = new StringBuffer();
				
				// The character after the prefix is always copied, which keeps a leading colon,
				// then copying goes on while identifier characters follow; "$foo.bar" gives "foo"
				// and leaves ".bar".
				int i = 1;
				char c = s.charAt(i);
				
				do {
					ref.append(c);
					
					++i;
					if (i >= s.length()) {
						break;
					}
					
					c = s.charAt(i);
				} while (Character.isJavaIdentifierPart(c));
				
				lval = ref.toString();
				s = s.substring(i);
				lastToken = (String)lval;
				
				if (isReference) {
					return REF;
				} else if (isID) {
					return ID;
				}
			}
		}
		
		boolean gotBracket = false;
		
		// An optional opening bracket delimits the expression; the matching ']' is demanded after
		// the S-expression is read.
		if (c1 == '[') {
			s = s.substring(1);
			gotBracket = true;
		}
		
		Tree exp;
		
		try {
			// The parser returns the tree with the unread text, which becomes the new rest.
			Pair<Tree, String> p = SExpressionParser.parseUTF8WithRest(s);
			
			exp = p.getFirst();
			s = p.getSecond();
		} catch (TreeParserException e) {
			throw new IOException(e);
		}
		
		lval = exp;
		lastToken = exp.toString();
		
		if (gotBracket) {
			s = s.trim();
		
			if (s.isEmpty()) {
				throw new IOException("Expecting ']', got EOF");
			}
			
			if (s.charAt(0) != ']') {
				throw new IOException("Expecting ']', got " + s.charAt(0));
			} else {
				s = s.substring(1);
			}
		}
		
		return EXP;
	}
	
	/**
	 * Prints to standard error with the last token read, to locate where parsing failed.
	 */
	public void yyerror(String s) {
		System.err.println(s + " after token: " + lastToken);
	}
}
