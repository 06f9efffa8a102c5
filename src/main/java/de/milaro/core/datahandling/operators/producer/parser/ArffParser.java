/*
 * Reads an ARFF-style text stream. The header's @RELATION and @ATTRIBUTE lines become a TypeNode
 * of typed columns. Each execute then reads one comma-separated data line, converts every field
 * against its column's leaf and publishes the row as a DataItem on the single output port. The
 * header is parsed once, lazily, by whichever of rePrepare or produceTypeTree runs first, and it
 * must be parsed before execute, because parseRecord sizes its row from typetree. The lexer's
 * separators, string markers and escaper are shared state, so each step sets them again before
 * reading.
 */
package de.milaro.core.datahandling.operators.producer.parser;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.AbstractProducer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

@Annotations.FixedOutput
public class ArffParser extends AbstractProducer {
	private PushBackLexer lexer;
	private Charset charset;
	private PushbackInputStream pushbackis;
	private boolean withLookAhead;
	private TypeNode typetree;
	/**
	 * Double and single quotes are handed to the lexer as string markers, both for attribute type
	 * tokens in the header and for record fields.
	 */
	private final byte[][] stringmarker = { { '"' }, { '\'' } };
	private final byte[][] escaper = { { '\\' } };
	protected PortDescriptor<Producer, DataItem> outputPort = new PortDescriptor<Producer, DataItem>(
			this, DataItem.class);

	public ArffParser(InputStream istream, Charset charset,
			boolean withLookAhead) {
		// The 4-byte pushback buffer is wrapped by the PushBackLexer, whose pushBack is used after
		// the look-ahead in parseRecord.
		pushbackis = new PushbackInputStream(istream, 4);
		lexer = new PushBackLexer(pushbackis, charset);
		this.charset = charset;
		this.withLookAhead = withLookAhead;
		// These defaults are only a starting state, because parseHeader and parseRecord set their
		// own separators before reading.
		lexer.setNewlines(Lexer.NEWLINE);
		lexer.setSeparators(Lexer.COMMA);
		lexer.setWithsep(false);

		addOutputPort("Arff-File", outputPort);
	}

	private void parseHeader() {
		// The argument is the byte length of "@" in the stream charset, which is 1 in UTF-8.
		String token = lexer.next("@".getBytes(charset).length);
		ArrayList<TypeLeaf> columns = new ArrayList<TypeLeaf>();
		String name = "";

		while (true) {
			// skip everything up to the next "@" keyword marker
			while (!token.equals("@")) {
				// If the stream ends before @DATA, the tree is built from the columns collected so
				// far, so a header-only stream still yields a type tree.
				if (lexer.isEndOfStream()) {
					this.typetree = new TypeNode(
							name,
							columns.toArray(new TypeTree[columns.size()]));
					return;
				}
				token = lexer.next("@".getBytes(charset).length);
			}

			lexer.setSeparators(Lexer.SPACE);
			token = lexer.next();
			// Keywords compare case-insensitively, and the !isEol check requires something after
			// the keyword on the same line. For RELATION, the rest of the line becomes the tree
			// name.
			if (token.toUpperCase().equals("RELATION") && !lexer.isEol()) {
				lexer.setSeparators(Lexer.NEWLINE);
				token = lexer.next();
				name = token;
			} else if (token.toUpperCase().equals("ATTRIBUTE")
					&& !lexer.isEol()) {
				lexer.setSeparators(Lexer.SPACE);
				token = lexer.next();
				String field_name = token;
				if (!lexer.isEol()) {
					lexer.setSeparators(Lexer.NEWLINE);
					lexer.setStringsmarkers(stringmarker);
					lexer.setStringescaper(new byte[0][]);
					token = lexer.next();
					// Each recognised type word adds one leaf. A type word that matches no branch
					// adds no column, which shifts the column indexes of every later field.
					if (token.toUpperCase().equals("REAL")
							|| token.toUpperCase().equals("NUMERIC")) {
						columns.add(new TypeLeaf(field_name,
								TypeLeaf.DataType.CONTINUOUS, Double.class,
								SIUnit.NUMERAL, new Object[] { "$Number_Max",
										-Double.MAX_VALUE, "$Number_Min",
										Double.MAX_VALUE }));
					}
					if (token.toUpperCase().equals("INTEGER")
							|| token.toUpperCase().equals("LONG")) {
						columns.add(new TypeLeaf(field_name,
								TypeLeaf.DataType.DISCRETE, Long.class, SIUnit.NUMERAL,
								new Object[] { "$Number_Max", Long.MIN_VALUE,
										"$Number_Min", Long.MAX_VALUE,
										"$Number_Delta", 1l }));
					}
					if (token.toUpperCase().equals("BOOLEAN")) {
						columns.add(new TypeLeaf(field_name, Boolean.class,
								TypeLeaf.DataType.BOOLEAN, null, null));
					}
					if (token.toUpperCase().equals("STRING")) {
						columns.add(new TypeLeaf(field_name, String.class,
								TypeLeaf.DataType.TEXT, null, null));
					}
					// The format is read from offset 5, just past "DATE ". For example, DATE
					// "yyyy-MM-dd" gives tok "yyyy-MM-dd" in quotes, the quotes are stripped and
					// yyyy-MM-dd is kept. An unquoted format is kept as it is, and a bare DATE
					// falls back to yyyy-MM-dd'T'HH:mm:ss, always with Locale.US.
					if (token.toUpperCase().startsWith("DATE")) {
						String tok = token.length() > 5 ? token.substring(5) : "";
						if (tok.length() > 1
								&& ((tok.substring(0, 1).equals("\"") && tok
								.substring(tok.length() - 1, tok.length())
								.equals("\""))
								|| ((tok.substring(0, 1).equals("'") && tok
										.substring(tok.length() - 1,
												tok.length()).equals("'"))))) {
							columns.add(new TypeLeaf(field_name,
									TypeLeaf.DataType.DATE, Date.class, null,
									new Object[] { "$Date_Format",
											tok.substring(1, tok.length() - 1),
											"$Date_Locale", Locale.US }));
						} else {
							if (tok.length() == 0) {
								tok = "yyyy-MM-dd'T'HH:mm:ss";
							}
							columns.add(new TypeLeaf(field_name,
									TypeLeaf.DataType.DATE, Date.class, null,
									new Object[] { "$Date_Format", tok,
											"$Date_Locale", Locale.US }));
						}

					}
					// A nominal type drops its braces, and a separate Lexer splits the values on
					// commas. For example, {red,green} becomes "red,green", which gives the set
					// {green, red}. A TreeSet keeps the values sorted and without duplicates.
					if (token.substring(0, 1).equals("{")) {
						Set<Object> elems = new TreeSet<Object>();
						ByteArrayInputStream is = new ByteArrayInputStream(
								token.substring(1, token.length() - 1)
										.getBytes(charset));
						Lexer lex = new Lexer(is, charset);
						while (!lex.isEndOfStream()) {
							lex.setSeparators(Lexer.COMMA);
							lex.setStringsmarkers(new byte[0][]);
							lex.setStringescaper(new byte[0][]);
							token = lex.next();
							lex.setStringsmarkers(new byte[0][]);
							lex.setStringescaper(new byte[0][]);
							if (!lex.isEol()) {
								elems.add(token.substring(0, token.length()));
							}
						}
						// The token read when the inner stream ends is added here. If the loop
						// already added it, the set is unchanged.
						elems.add(token.substring(0, token.length()));
						columns.add(new TypeLeaf(field_name,
								TypeLeaf.DataType.NOMINAL, String.class, null,
								new Object[] { "$Nominal", elems }));
					}
				}

			}
			// @DATA ends the header. The tree takes the relation name, or "" if no @RELATION was
			// seen, and the columns in declaration order.
			if (token.toUpperCase().equals("DATA")) {
				this.typetree = new TypeNode(
						name,
						columns.toArray(new TypeTree[columns.size()]));
				return;
			}

		}
	}
	
	/**
	 * Reads one data line into an array with one slot per column, or throws a ParseException whose
	 * offset is the column index reached. Every field except the last is matched inside the loop,
	 * and the field that ends the line or stream is matched after it. For example, with 3 columns,
	 * "1,2,3" matches 1 and 2 in the loop and 3 afterwards, so i reaches 3.
	 */
	private Object[] parseRecord() throws ParseException{
		String token;
        boolean correct = false;
        boolean first = true;
       
		int i = 0;
		lexer.setSeparators(Lexer.COMMA);
		lexer.setStringsmarkers(stringmarker);
		lexer.setStringescaper(escaper);
		Object[] alist = new Object[typetree.getSubTrees().size()];
		token = lexer.next();
		// Tokens starting with "%" are skipped as comments. Because the separator is a comma, a
		// comment containing commas is skipped one field at a time.
		while (token.startsWith("%")) {
			token = lexer.next();
		}

		while (!lexer.isEol() && !lexer.isEndOfStream()) {
			if (i < typetree.getSubTrees().size()) {
				if (first)
					correct = true;
				
				Pair<Boolean, Object> matching = matches(token, (TypeLeaf) typetree
						.getSubTree(i));
				if (matching.getFirst()) {
					alist[i] = matching.getSecond();
				} else {
					// The rest of the line is consumed before throwing, so the next call starts at
					// the following line instead of in the middle of this record.
					lexer.setSeparators(Lexer.NEWLINE);
					lexer.next();
					throw new ParseException("The Type of \""+token+"\" does not match with "
							+ typetree.getSubTree(i), i);
				}
				lexer.setSeparators(Lexer.COMMA);
				token = lexer.next();
				i++;
			} else{
				// A field beyond the last column discards the rest of the line the same way before
				// throwing.
				lexer.setSeparators(Lexer.NEWLINE);
				token = lexer.next();
				throw new ParseException(
						"There where to many columns to parse", i);
			}
		}
		// In the final field, "" or "?" matches as an unset value. An empty final field does not
		// set correct by itself, so a blank line with no loop iteration fails the final check.
		if (lexer.isEol() || lexer.isEndOfStream()) {
			if (i < typetree.getSubTrees().size()) {
				Pair<Boolean, Object> matching = matches(token, (TypeLeaf) typetree
						.getSubTree(i));
				if (matching.getFirst()) {
					alist[i] = matching.getSecond();
					if (!token.equals(""))
						correct = true;
					i++;
				} else {
					throw new ParseException("The Type of \""+token+"\" does not match with "
					+ typetree.getSubTree(i), i);
					}
			} else if (token != null && !token.equals(""))
				throw new ParseException(
						"There where to many columns to parse", i);
		}
		// With look-ahead, the lexer reads on with newline separators. Unless the stream has
		// ended, what was read is pushed back for the next record. If it has ended, isEndOfStream,
		// which execute's loop checks, reports true.
		if (withLookAhead) {
			lexer.setSeparators(Lexer.NEWLINE);
			lexer.next(2);
			
			if (!lexer.isEndOfStream()) {
				try {
					lexer.pushBack();
				} catch (IOException e) {
					e.printStackTrace();
						throw new ParseException(
							"The last empty line could not be pushed back, so you'll have an exception there.",
							0);
				}
			}
			lexer.setSeparators(Lexer.COMMA);
		}

		// A record is returned only when every column got a value. correct is set once a field is
		// read, so a blank line is rejected.
		if (correct && i == typetree.getSubTrees().size())
			return alist;
		else
			throw new ParseException("There was an error wihle parsing.", i);
	}
	/**
	 * Looks if a String can be converted to a the type restricted in the
	 * TypeLeaf. This uses the SimpleDateFormat to parse the dates.
	 * 
	 * @param str
	 *            - the String that should be converted
	 * @param typeLeaf
	 *            - the definition of the type
	 * @return whether the String matches and the converted value
	 */
	protected Pair<Boolean, Object> matches(String str, TypeLeaf typeLeaf) {
		// Empty fields and "?" (the ARFF missing value) count as matches for any column and yield
		// an UnSetElement. This check runs before any type check.
		if(str.equals(""))
			return new Pair<Boolean, Object>(new Boolean(true),new DataItem.UnSetElement());
		if(str.equals("?"))
			return new Pair<Boolean, Object>(new Boolean(true),new DataItem.UnSetElement());
		if (typeLeaf.getType() == null)
			return new Pair<Boolean, Object>(new Boolean(true), null);
		// Nominal columns are checked before the String.class branch, because their leaves also
		// use String.class and would otherwise accept any text. For example, against the set
		// {green, red}, "blue" returns false.
		if (typeLeaf.getDataType().equals(TypeLeaf.DataType.NOMINAL))
			return new Pair<Boolean, Object>(new Boolean(typeLeaf.getProperty(
					"$Nominal", Set.class).contains(str)), str);
		
		if (typeLeaf.getType().equals(String.class))
			return new Pair<Boolean, Object>(new Boolean(true), str);
		
		if (typeLeaf.getType().equals(
				Integer.class)) {
			try {
				int i = Integer.parseInt(str);
				return new Pair<Boolean, Object>(new Boolean(true), new Integer(
						i));
			} catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		}

		if (typeLeaf.getType().equals(Long.class)) {
			try {
				long l = Long.parseLong(str);
				return new Pair<Boolean, Object>(new Boolean(true), new Long(
						l));
			} catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		}

		if (typeLeaf.getType().equals(
				Double.class)) {
			try {
				double d = Double.parseDouble(str);
				return new Pair<Boolean, Object>(new Boolean(true),
						new Double(d));
			} catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		}

		// Only the exact, case-sensitive strings "1", "0", "true" and "false" are accepted.
		// Anything else falls through to the final false.
		if (typeLeaf.getType().equals(Boolean.class)) {
			try {
				if (str.equals("1"))
					return new Pair<Boolean, Object>(new Boolean(true),
							new Boolean(true));
				if (str.equals("0"))
					return new Pair<Boolean, Object>(new Boolean(true),
							new Boolean(false));
				if (str.equals("true"))
					return new Pair<Boolean, Object>(new Boolean(true),
							new Boolean(true));
				if (str.equals("false"))
					return new Pair<Boolean, Object>(new Boolean(true),
							new Boolean(false));
				
			} catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}

		}
		// A new SimpleDateFormat is built on each call from the leaf's format and locale. Its
		// parse reads from the start of the string, and a failure returns false.
		if (typeLeaf.getType().equals(
				Date.class)) {
			try {
				Date d = new SimpleDateFormat(typeLeaf.getProperty(
						"$Date_Format", String.class), typeLeaf.getProperty(
						"$Date_Locale", Locale.class)).parse(str);
				return new Pair<Boolean, Object>(new Boolean(true), d);
			} catch (ParseException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		}
		return new Pair<Boolean, Object>(new Boolean(false), null);
	}

	@Override
	public void cleanup() {
	}

	/**
	 * Calls parseRecord repeatedly, dropping lines that throw, until one line parses or the stream
	 * ends. It then publishes that row stamped with the current time, or null when no row is left,
	 * and always returns 0.
	 */
	@Override
	public long execute() {
		Object[] current = null;
		while((current == null) && !lexer.isEndOfStream()){
			try{
			current = parseRecord();
			}catch(ParseException e){}
		}
		if(current == null){
			outputPort.setData(null);
			return 0l; 
		}
		outputPort.setData(new DataItem(System.currentTimeMillis(),current));
		return 0l;
	}

	@Override
	public synchronized void rePrepare() {
		// The synchronized null check ensures the header is parsed only once, even if
		// produceTypeTree runs concurrently.
		if (this.typetree == null)
			parseHeader();
		
	}

	@Override
	protected synchronized TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {
			if(this.typetree == null)
				parseHeader();
		return typetree;
	}


	@Override
	public void start() {
		return;
		
	}

}
