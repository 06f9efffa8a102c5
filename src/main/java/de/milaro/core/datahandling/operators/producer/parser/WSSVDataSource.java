package de.milaro.core.datahandling.operators.producer.parser;

import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * This Data Source (Producer), parses a white spaced separate value file. If
 * instantiated with the according constructor, it will act as a
 * TimeStamp-Provider (see SSVDataSource). The default is not to include a
 * TimeStamp.
 * 
 */
public class WSSVDataSource extends SSVDataSource {

	/**
	 * The default constructor uses Lexer.SPACE, while the other constructors use Lexer.SPACESIGNS.
	 */
	public WSSVDataSource() {
		setSeparator(Lexer.SPACE);
	}

	/**
	 * Initializes a new Instance of the SSVProvider with the given InputStream.
	 * For Configuration there are also the other methods in this class, which
	 * might do the configuring quickly but have more necessaries/alternatives.
	 * You should call this method, or this will have none or a broken
	 * InputStream.
	 * <p>
	 * This Constructor expects the output to be in the white-space separated
	 * format, optionally with a time stamp at the beginning.
	 * 
	 * @param inputStream
	 *            the underlying InputStream (its data)
	 * @param charset
	 *            the requested charset, use <code>null</code> for default
	 *            charset
	 * @param withTimeStamp
	 *            this parser reads an extra timeStamp or not
	 * @param withLookAhead
	 *            a blank line is assumed to be at the end of the file. If your
	 *            application generates empty lines at another position as
	 *            occurring directly at the end of the file, dont use this
	 *            option.
	 */
	public WSSVDataSource(InputStream inputStream, Charset charset, boolean withTimeStamp,
			boolean withLookAhead) {
		super(inputStream, charset, withLookAhead, Lexer.SPACESIGNS);
		// Set after super(), which sets withTimeStamp to false. The tree is read with the header,
		// see readHeader.
		this.withTimeStamp = withTimeStamp;
	}

	/**
	 * With a timestamp, the leaf of column 0 of the tree read from the header is replaced rather
	 * than a column added. The new leaf is a Long timestamp in seconds, ranging from 0 to
	 * Long.MAX_VALUE in steps of 1. execute casts column 0 to Long, so the leaf must parse as Long.
	 */
	@Override
	protected void readHeader() {
		super.readHeader();
		if (withTimeStamp) {
			((TypeNode) typeTree).setSubTree(0, new TypeLeaf("Timestamp", TypeLeaf.DataType.DISCRETE,
					Long.class, SIUnit.SECOND, new Object[] { "$Number_Min", 0,
							"$Number_Max", Long.MAX_VALUE, "$Number_Delta", 1 }));
		}
	}

	/**
	 * This Constructor expects the output to be in the white-space separated
	 * format, optionally with a time stamp at the beginning.
	 * 
	 * @param inputStream
	 *            the underlying InputStream (its data)
	 * @param charset
	 *            the requested charset, use <code>null</code> for default
	 *            charset
	 * @param typeTree
	 *            the already-built TypeTree (copy it somewhere, if objected to be
	 *            stateful, as it is given as a Reference). This TypeTree should be
	 *            the finally correct TypeTree.
	 * @param withTimeStamp
	 *            this parser reads an extra timeStamp or not
	 * @param withLookAhead
	 *            a blank line is assumed to be at the end of the file. If your
	 *            application generates empty lines at another position as
	 *            occurring directly at the end of the file, dont use this
	 *            option.
	 */
	public WSSVDataSource(InputStream inputStream, Charset charset, TypeTree typeTree,
			boolean withTimeStamp, boolean withLookAhead) {
		super(inputStream, charset, typeTree, withLookAhead);
		this.withTimeStamp = withTimeStamp;
		// This changes the passed tree in place, and this instance holds that same tree. Column 0
		// becomes a Long timestamp leaf in seconds.
		if (withTimeStamp) {
			((TypeNode) typeTree).setSubTree(0, new TypeLeaf("Timestamp", TypeLeaf.DataType.DISCRETE,
					Long.class, SIUnit.SECOND, new Object[] { "$Number_Min", 0,
							"$Number_Max", Long.MAX_VALUE, "$Number_Delta", 1 }));
		}
		// Set here because this super constructor takes no separators.
		super.setSeparator(Lexer.SPACESIGNS);
	}

	/**
	 * This method states, that there are column-number-columns, optionally
	 * with a timestamp at the beginning of the lines.
	 * 
	 * @param inputStream
	 *            the underlying InputStream (its data)
	 * @param charset
	 *            the requested charset, use <code>null</code> for default
	 *            charset
	 * @param colnr
	 *            the number of columns
	 * @param withTimeStamp
	 *            this parser reads an extra timeStamp or not
	 * @param withLookAhead
	 *            a blank line is assumed to be at the end of the file. If your
	 *            application generates empty lines at another position as
	 *            occurring directly at the end of the file, dont use this
	 *            option.
	 */
	public WSSVDataSource(InputStream inputStream, Charset charset, int colnr,
			boolean withTimeStamp, boolean withLookAhead) {
		super(inputStream, charset, colnr, withLookAhead);
		this.withTimeStamp = withTimeStamp;
		// colnr must count the timestamp column, since its leaf replaces "Column 0".
		if (withTimeStamp) {
			((TypeNode) typeTree).setSubTree(0, new TypeLeaf("Timestamp", TypeLeaf.DataType.DISCRETE,
					Long.class, SIUnit.SECOND, new Object[] { "$Number_Min", 0,
							"$Number_Max", Long.MAX_VALUE, "$Number_Delta", 1 }));
		}
		// Set here because the column-count super constructor takes no separators.
		super.setSeparator(Lexer.SPACESIGNS);
	}
}
