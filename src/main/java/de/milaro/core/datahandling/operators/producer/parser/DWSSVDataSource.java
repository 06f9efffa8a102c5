package de.milaro.core.datahandling.operators.producer.parser;

import de.milaro.core.datahandling.typetree.SIUnit;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * A space separated data source that can put a timestamp into the first
 * column.
 * 
 * 
 */

public class DWSSVDataSource extends SSVDataSource {
	/**
	 * Data source separated by spaces.
	 */
	public DWSSVDataSource() {
		super();
		setSeparator(Lexer.SPACE);
	}


	/**
	 * Readin Data Stream into one DataItem
	 * 
	 * 
	 */
	public DWSSVDataSource(InputStream istream,Charset charset, boolean withTimeStamp,
			boolean withLookAhead) {
		super(istream,charset, withLookAhead,Lexer.SPACESIGNS);
		// The tree, with its Timestamp leaf, is read with the header, see readHeader.
		this.withTimeStamp = withTimeStamp;
	}

	public DWSSVDataSource(InputStream istream,Charset charset,TypeTree typeTree,
			boolean withTimeStamp, boolean withLookAhead) {
		super(istream,charset, typeTree, withLookAhead);
		this.withTimeStamp = withTimeStamp;
		// Here typeTree is the constructor parameter, so the caller's tree is changed in place.
		if(withTimeStamp)
			((TypeNode) typeTree).setSubTree(0, new TypeLeaf("Timestamp",
					TypeLeaf.DataType.DISCRETE,
					Long.class, SIUnit.SECOND, new Object[] {
							"$Number_Min", 0,
							"$Number_Max", Long.MAX_VALUE,
							"$Number_Delta", 1 }));
		separator = Lexer.SPACESIGNS;
	}

	/**
	 * 
	 * created a DWSSVDataSource and sets the number of created Columns, if there
	 * is no typetree.
	 * 
	 * @param withTimeStamp
	 *            - true if the first column is a timestamp
	 * @param withLookAhead
	 *            - passed on to the SSVDataSource
	 * 
	 */
	public DWSSVDataSource(InputStream istream,Charset charset,int colnr, boolean withTimeStamp,
			boolean withLookAhead) {
		super(istream,charset, colnr, withLookAhead);
		this.withTimeStamp = withTimeStamp;
		if(withTimeStamp)
			((TypeNode) typeTree).setSubTree(0, new TypeLeaf("Timestamp",
					TypeLeaf.DataType.DISCRETE, Long.class,
					SIUnit.SECOND, new Object[] {
							"$Number_Min", 0,
							"$Number_Max", Long.MAX_VALUE,
							"$Number_Delta", 1 }));
		separator = Lexer.SPACESIGNS;
	}

	/**
	 * With a timestamp, the first two names are read as semicolon-separated tokens. The remaining
	 * names are read with the configured separator up to the end of the line. For example,
	 * "date;time;a b" gives date, time, a, b.
	 */
	@Override
	protected void readHeader() {
		ArrayList<String> listOfNames = new ArrayList<String>();
		String token;
		if(withTimeStamp){
			lexer.setSeparators(Lexer.SEMICOLON);
			listOfNames.add(lexer.next());
			listOfNames.add(lexer.next());
		}
		lexer.setSeparators(separator);
		token = lexer.next();

		while (!lexer.isEol() && !lexer.isEndOfStream()) {
			listOfNames.add(token);
			token = lexer.next();
		}
		// A non-empty last name is kept. An empty one, left by a trailing separator, is dropped.
		if (token != null && !token.equals(""))
			listOfNames.add(token);
		TypeTree[] nodes = new TypeTree[listOfNames.size()];

		for (int i = 0; i < listOfNames.size(); i++) {
			// Every column becomes a Double leaf typed TEXT, whatever its content.
			nodes[i] = new TypeLeaf(listOfNames.get(i), Double.class,
					TypeLeaf.DataType.TEXT, null, null);
		}
		// This replaces any tree set in a constructor. Column 0 is then replaced by a Timestamp
		// leaf counted in seconds: minimum 0, step 1. The other columns are unchanged.
		typeTree = new TypeNode("SSV-Data", nodes);
		if(withTimeStamp)
			((TypeNode) typeTree).setSubTree(0, new TypeLeaf("Timestamp",
					TypeLeaf.DataType.DISCRETE,
					Long.class, SIUnit.SECOND, new Object[] {
							"$Number_Min", 0,
							"$Number_Max", Long.MAX_VALUE,
							"$Number_Delta", 1 }));

	}
	

}
