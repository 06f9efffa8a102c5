package de.milaro.core.datahandling.operators.producer.parser;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.AbstractProducer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.Rewindable;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Producer that turns each line of a separator-separated stream into one DataItem. Column types
 * come from the type tree, which is passed in, built from a column count, or read from the header
 * line. Rewinding resets the original stream.
 */
@Annotations.FixedOutput
public class SSVDataSource extends AbstractProducer implements Rewindable {
	protected PushBackLexer lexer;

	private boolean withLookAhead;

	/**
	 * Whether each line starts with a timestamp column.
	 */
	protected boolean withTimeStamp;

	/**
	 * A single-byte sequence holding the quote character; rePrepare installs it on the lexer as
	 * the string marker.
	 */
	private final byte[][] stringmarker = { { Byte.parseByte(String.valueOf((new byte[] { '"' })[0])) } };
	/**
	 * Backslash and quote are both given to the lexer as string escapers in rePrepare.
	 */
	private final byte[][] escaper = {
			{ Byte.parseByte(String.valueOf((new byte[] { '\\' })[0])) },
			{ Byte.parseByte(String.valueOf((new byte[] { '"' })[0])) } };

	/**
	 * The separators used between the columns.
	 */
	protected byte[][] separator;

	/**
	 * Set by setTypeOfLeaf and by the constructors that take a tree or a column count. While false,
	 * rewind rebuilds the tree from the header, which drops any
	 * types assigned to the old tree.
	 */
	protected boolean typeTreeManuallyGiven;

	protected PushbackInputStream pushbackis;

	/**
	 * Kept so that rewind can call reset() on it, so rewinding depends on that stream's mark/reset
	 * support.
	 */
	private InputStream originalInputStream;
	protected Charset charset;

	protected PortDescriptor<Producer, DataItem> outputPort = new PortDescriptor<Producer, DataItem>(
			this, DataItem.class);

	protected TypeTree typeTree;

	/**
	 * Initializes an empty instance. After that you can configure the parser
	 * and set the inputstream in setInputStream.
	 */
	public SSVDataSource() {
		addOutputPort("SSV-Data", outputPort);
		typeTreeManuallyGiven = false;
	}

	/**
	 * Sets the InputStream for this Provider. Removes also the field-names and
	 * static types, so you have to set them again, if you want to configure the
	 * provider.
	 * 
	 * @param inputStream
	 *            the InputStream to be used
	 */
	public void setInputStream(InputStream inputStream) {
		originalInputStream = inputStream;
		// The lexer can un-read at most 4 bytes through this buffer.
		pushbackis = new PushbackInputStream(inputStream, 4);
		lexer = new PushBackLexer(pushbackis, charset);
		// Clearing the tree makes produceTypeTree or rePrepare read the header from the new
		// stream.
		typeTree = null;
		typeTreeManuallyGiven = false;
		requestReset();
	}

	/**
	 * Sets the separator's signs.
	 * 
	 * @param separator
	 *            the separators to use
	 */
	public void setSeparator(byte[][] separator) {
		this.separator = separator;
	}

	/**
	 * @return the current used separator
	 */
	public byte[][] getSeparator() {
		return separator;
	}

	public boolean isWithLookAhead() {
		return withLookAhead;
	}

	public void setWithLookAhead(boolean withLookAhead) {
		this.withLookAhead = withLookAhead;
	}

	public void setCharset(Charset charset) {
		this.charset = charset;
	}

	public Charset getCharset() {
		return this.charset;
	}

	/**
	 * Sets the type for the specified column. The counting starts with 0.
	 * 
	 * @param type
	 *            new type
	 * @param col
	 *            column number [0;maxint]
	 */
	public void setTypeOfLeaf(Class<?> type, int col) {
		typeTree.getFlat().get(col).setType(type);
		// Precondition: typeTree already exists and col indexes its flat leaf list. The flag keeps
		// rewind from replacing this tree.
		typeTreeManuallyGiven = true;
		// Publishes the changed tree on the output port.
		resetTypeTree(outputPort, typeTree);
	}

	/**
	 * Initializes a new Instance of the SSVProvider with the given InputStream.
	 * For Configuration there are also the other methods in this class, which
	 * might do the configuring quickly but have more necessaries/alternatives.
	 * You should call this method, or this will have none or a broken
	 * InputStream.
	 * <p>
	 * This Constructor does not expect a time stamp and uses the given
	 * separators.
	 * 
	 * @param istream
	 *            the underlying InputStream (its data)
	 * @param charset
	 *            the requested charset, use <code>null</code> for default
	 *            charset
	 */
	public SSVDataSource(InputStream istream, Charset charset,
			boolean withLookAhead, byte[][] separators) {
		// this() registers the output port. The flag for manually given types keeps its false
		// default.
		this();
		// check if there is a given charset
		if (charset == null) {
			// if not, use the default one
			charset = Charset.defaultCharset();
		}

		originalInputStream = istream;
		pushbackis = new PushbackInputStream(istream, 4);
		this.charset = charset;
		// New Lexer, which is not configured to the instance's data (see later
		// readHeader() method)
		lexer = new PushBackLexer(pushbackis, charset);
		// Subclasses set withTimeStamp after this constructor returns.
		withTimeStamp = false;
		this.withLookAhead = withLookAhead;
		this.separator = separators;
	}

	/**
	 * Initializes a new Instance of the SSVProvider with the given InputStream.
	 * For Configuration there are also the other methods in this class, which
	 * might do the configuring quickly but have more necessaries/alternatives.
	 * You should call this method, or this will have none or a broken
	 * InputStream.
	 * 
	 * @param istream
	 *            the underlying InputStream (its data)
	 * @param charset
	 *            the requested charset, use <code>null</code> for default
	 *            charset
	 * @param typeTree
	 *            the type-tree to set
	 */
	public SSVDataSource(InputStream istream, Charset charset,
			TypeTree typeTree, boolean withLookAhead) {
		this();
		// check if there is a given charset
		if (charset == null) {
			// if not, use the default one
			charset = Charset.defaultCharset();
		}

		originalInputStream = istream;
		pushbackis = new PushbackInputStream(istream, 4);
		this.charset = charset;
		// New Lexer, which is not configured to the instance's data (see later
		// readHeader() method)
		lexer = new PushBackLexer(pushbackis, charset);
		withTimeStamp = false;
		this.withLookAhead = withLookAhead;
		// The tree is marked as manually given, so rewind keeps it.
		this.typeTree = typeTree;
		typeTreeManuallyGiven = true;
	}

	/**
	 * Initializes a new Instance of the SSVProvider with the given InputStream.
	 * For Configuration there are also the other methods in this class, which
	 * might do the configuring quickly but have more necessaries/alternatives.
	 * You should call this method, or this will have none or a broken
	 * InputStream.
	 * <p>
	 * This method does not expect a timestamp at the beginning of the lines and
	 * states, that there are column-number-columns.
	 * 
	 * @param istream
	 *            the underlying InputStream (its data)
	 * @param charset
	 *            the requested charset, use <code>null</code> for default
	 *            charset
	 * @param colnr
	 *            number of columns
	 */
	public SSVDataSource(InputStream istream, Charset charset, int colnr,
			boolean withLookAhead) {
		// add output-port
		addOutputPort("SSV-Data", outputPort);
		// check if there is a given charset
		if (charset == null) {
			// if not, use the default one
			charset = Charset.defaultCharset();
		}
		// Stored before the lexer is built so that the lexer receives the non-null charset.
		this.charset = charset;
		// store the given inputStream
		originalInputStream = istream;
		// Create an InputStream which is able to push characters (Here only 4)
		// back
		// on the stream.
		pushbackis = new PushbackInputStream(istream, 4);
		// New Lexer, which is not configured to the instance's data (see later
		// readHeader() method)
		lexer = new PushBackLexer(pushbackis, charset);
		// create the finally resulting TypeTree, only storing Text-values in
		// the leafs.
		TypeTree[] nodes = new TypeTree[colnr];
		// For example, colnr 3 gives the leaves "Column 0", "Column 1" and "Column 2", all
		// String/TEXT.
		for (int i = 0; i < colnr; i++) {
			nodes[i] = new TypeLeaf("Column " + i, String.class,
					TypeLeaf.DataType.TEXT, null, null);
		}
		// add anonymous SSV-data summed node
		typeTree = new TypeNode("SSV-Data", nodes);
		typeTreeManuallyGiven = true;
		withTimeStamp = false;
		this.withLookAhead = withLookAhead;
	}

	/**
	 * Reads the header of a SSV data source.
	 * 
	 * <pre>
	 * [TimeStamp (semicolons)][Unit (Semicolons)](FieldName (SpaceSeparators))*[\n]
	 * </pre>
	 * 
	 * This method is also responsible for building the typeTree.
	 */
	protected void readHeader() {
		// Reads exactly one line. With a timestamp, the first two names end at semicolons, and the
		// rest use the configured separator. For example, "a b c" with space separators gives
		// leaves a, b and c.
		ArrayList<String> listOfNames = new ArrayList<String>();

		if (withTimeStamp) {
			lexer.setSeparators(Lexer.SEMICOLON);
			listOfNames.add(lexer.next());
			listOfNames.add(lexer.next());
		}
		lexer.setSeparators(separator);
		String token = lexer.next();
		// The token read when the lexer hits end of line or stream is still pending. It is added
		// below only if it is non-empty, so an empty last token adds no column.
		while (!lexer.isEol() && !lexer.isEndOfStream()) {
			listOfNames.add(token);
			token = lexer.next();
		}
		if (token != null && !token.equals(""))
			listOfNames.add(token);

		TypeTree[] nodes = new TypeTree[listOfNames.size()];
		for (int i = 0; i < listOfNames.size(); i++) {
			nodes[i] = new TypeLeaf(listOfNames.get(i), String.class,
					TypeLeaf.DataType.TEXT, null, null);
		}
		typeTree = new TypeNode("SSV-Data", nodes);
	}

	/**
	 * Reads the value of the next line of the file and parses it.
	 * 
	 * @return the parsed data
	 * @throws ParseException
	 *             if the lexer could not read properly, e.g. types wrong
	 */
	protected Object[] parseRecord() throws ParseException {
		// correct becomes true only once a column index below the leaf count is reached. A tree
		// with zero leaves therefore makes every record fail the final check.
		boolean correct = false;
		boolean first = true;
		int i = 0;
		if (withTimeStamp)
			lexer.setSeparators(Lexer.SEMICOLON);
		else
			lexer.setSeparators(separator);
		String token = lexer.next();
		// One slot per leaf, filled in column order.
		Object[] values = new Object[typeTree.getNumberOfLeafs()];
		while (!lexer.isEol() && !lexer.isEndOfStream()) {
			if (i < typeTree.getNumberOfLeafs()) {
				if (first) {
					correct = true;
					/*
					 * For the following if-statement: Only allow a normal data
					 * value, if the last one was correct. Therefore the last
					 * loop has to be correct! If the correct flag is deleted
					 * from the loop, if-statement has to be changed.
					 */
					first = false;
				}

				Pair<Boolean, Object> matching = matches(token, (TypeLeaf) typeTree.getSubTree(i));
				if (matching.getFirst()) {
					values[i] = matching.getSecond();
					// With a timestamp, the first two tokens end at semicolons, as in readHeader.
					// Later tokens use the configured separator.
					lexer.setSeparators(((withTimeStamp && i == 0) ? Lexer.SEMICOLON
							: separator));
					token = lexer.next();
					i++;
				} else {
					// Skip the rest of the line.
					lexer.setSeparators(Lexer.NEWLINE);
					// Consuming the rest of the line lets the next call start on a fresh line.
					// execute swallows the exception and retries.
					lexer.next();
					throw new ParseException("The Type of \"" + token
							+ "\" does not match with "
							+ ((TypeLeaf) typeTree.getSubTree(i)).getType(), i);
				}
			} else {
				// Skip the rest of the line.
				lexer.setSeparators(Lexer.NEWLINE);
				// Same as above: the line is consumed before throwing, so only this line is lost.
				token = lexer.next();

				throw new ParseException("There where to many columns to parse", i);
			}
		}
		// Handle the last token of the line.
		if (lexer.isEol() || lexer.isEndOfStream()) {
			// Once every leaf is filled, only an empty trailing token is tolerated.
			if (i < typeTree.getNumberOfLeafs()) {
				if (first) {
					correct = true;
					/*
					 * For the following if-statement: Only allow a normal data
					 * value, if the last one was correct. Therefore the last
					 * loop has to be correct! If the correct flag is deleted
					 * from the loop, if-statement has to be changed.
					 */
					first = false;
				}
				Pair<Boolean, Object> matching = matches(token, (TypeLeaf) typeTree.getSubTree(i));
				if (matching.getFirst()) {
					values[i] = matching.getSecond();
				} else {
					throw new ParseException("The Type of \"" + token
							+ "\" does not match with "
							+ ((TypeLeaf) typeTree.getSubTree(i)).getType(), i);
				}
				i++;
			} else if (token != null && !token.equals("")) {
				// i is equal or greater then nodeCount, so this might be a last
				// token, but it is clearly not a simple value, so throw
				// exception.
				throw new ParseException("There where to many columns to parse", i);
			}
		}

		// Reads ahead with newline separators so that a trailing blank line sets end of stream now
		// and execute stops. Otherwise the read-ahead is pushed back for the next record.
		if (withLookAhead) {
			lexer.setSeparators(Lexer.NEWLINE);
			lexer.next(2);
			if (!lexer.isEndOfStream())
				try {
					lexer.pushBack();
				} catch (IOException e) {
					e.printStackTrace();
					throw new ParseException(
							"The last empty line could not be pushed back, so you'll have an exception there.", 0);
				}
			lexer.setSeparators(separator);
		}

		// A record must fill every leaf exactly. For example, 3 leaves and a 2-token line leave i
		// at 2 and fail.
		if (!correct || i != typeTree.getNumberOfLeafs()) {
			throw new ParseException("There was an error while parsing.", i);
		}
		return values;
	}

	/**
	 * Tries to convert the given value to the given TypeLeaf. If it matches,
	 * the converted object will be returned.
	 * <p>
	 * TypeLeaf.type = null means, you do not know by now, so return null and
	 * <code>true</code>.
	 * 
	 * @param str
	 *            the String-value
	 * @param typeLeaf
	 *            the leaf to take the type from
	 * @return <code>true</code> if there exists a matching, otherwise
	 *         <code>false</code>. Also returns the converted object if there is
	 *         a type-match.
	 */
	protected Pair<Boolean, Object> matches(String str,
			TypeLeaf typeLeaf) {
		// An empty token or "?" matches any column as an unset element, before any type check.
		if (str.equals(""))
			return new Pair<Boolean, Object>(new Boolean(true),
					new DataItem.UnSetElement());
		if (str.equals("?"))
			return new Pair<Boolean, Object>(new Boolean(true),
					new DataItem.UnSetElement());

		// A leaf with no type yet accepts anything and yields null.
		if (typeLeaf.getType() == null)
			return new Pair<Boolean, Object>(new Boolean(true), null);

		if (typeLeaf.getType().equals(String.class)) {
			return new Pair<Boolean, Object>(new Boolean(true), str);
		}
		if (typeLeaf.getType().equals(Integer.class))
			try {
				int i = Integer.parseInt(str);
				return new Pair<Boolean, Object>(new Boolean(true), new Integer(i));
			} catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		if (typeLeaf.getType().equals(Long.class))
			try {
				long l = Long.parseLong(str);
				return new Pair<Boolean, Object>(new Boolean(true), new Long(l));
			} catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		if (typeLeaf.getType().equals(Double.class))
			try {
				double d = Double.parseDouble(str);
				return new Pair<Boolean, Object>(new Boolean(true), new Double(d));
			} catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		// Only "1", "0", "true" and "false" are accepted. Any other text falls through to the
		// final false.
		if (typeLeaf.getType().equals(Boolean.class))
			try {
				if (str.equals("1"))
					return new Pair<Boolean, Object>(new Boolean(true), new Boolean(true));
				if (str.equals("0"))
					return new Pair<Boolean, Object>(new Boolean(true), new Boolean(false));
				if (str.equals("true"))
					return new Pair<Boolean, Object>(new Boolean(true), new Boolean(true));
				if (str.equals("false"))
					return new Pair<Boolean, Object>(new Boolean(true), new Boolean(false));
			} catch (NumberFormatException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}
		// The pattern and locale come from the leaf properties "$Date_Format" and "$Date_Locale".
		if (typeLeaf.getType().equals(Date.class))
			try {
				Date d = new SimpleDateFormat(
						typeLeaf.getProperty("$Date_Format", String.class),
						typeLeaf.getProperty("$Date_Locale", Locale.class))
						.parse(str);
				return new Pair<Boolean, Object>(new Boolean(true), d);
			} catch (ParseException e) {
				return new Pair<Boolean, Object>(new Boolean(false), null);
			}

		// A column of any other type never matches, so every line fails at that column.
		return new Pair<Boolean, Object>(new Boolean(false), null);
	}

	@Override
	public long execute() {
		Object[] current = null;
		// Skips failing lines until one parses or the stream ends.
		while (current == null && !lexer.isEndOfStream()) {
			try {
				current = this.parseRecord();
			} catch (ParseException e) {
				// A parsing error only skips the faulty line.
			}
		}

		// When no record is left, the output is cleared to null.
		if (current == null) {
			outputPort.setData(null);
			return 0;
		}
		// With a timestamp, column 0 must hold a Long, which becomes the item's time. Otherwise
		// the time of this call is used.
		if (withTimeStamp)
			outputPort.setData(new DataItem((Long) current[0], current));
		else
			outputPort.setData(new DataItem(System.currentTimeMillis(), current));

		return 0;
	}

	@Override
	public void cleanup() {
		// Closes first and then rewinds. Rewind failures are ignored.
		try {
			pushbackis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			rewind();
		} catch (Exception e) {
		}
	}

	@Override
	protected synchronized TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> portDescriptor) {
		// The header is read lazily on the first request.
		if (typeTree == null) {
			this.readHeader();
		}
		return typeTree;
	}

	@Override
	public void start() {
	};

	@Override
	public void rePrepare() {
		// Must run before parsing, because the lexers built in setInputStream, the constructors
		// and rewind are created unconfigured.
		if (charset == null)
			charset = Charset.defaultCharset();

		lexer.setNewlines(Lexer.NEWLINE);

		lexer.setStringescaper(escaper);
		lexer.setStringsmarkers(stringmarker);

		lexer.setWithsep(false);

		if (typeTree == null)
			this.readHeader();
	}

	@Override
	public void rewind() throws Exception {
		// Returns the stream to its mark. This throws if the stream does not support reset.
		originalInputStream.reset();
		pushbackis = new PushbackInputStream(originalInputStream, 4);
		lexer = new PushBackLexer(pushbackis, charset);
		this.rePrepare();

		// This also consumes the header line again, so parsing resumes at the first data line.
		if (!typeTreeManuallyGiven)
			this.readHeader();
	}
}
