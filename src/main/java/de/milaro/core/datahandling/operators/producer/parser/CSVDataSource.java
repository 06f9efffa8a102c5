/*
 * A comma-separated variant of SSVDataSource, in which every constructor delegates to the parent
 * and fixes the separator to Lexer.COMMA.
 */
package de.milaro.core.datahandling.operators.producer.parser;

import de.milaro.core.datahandling.typetree.TypeTree;

import java.io.InputStream;
import java.nio.charset.Charset;

public class CSVDataSource extends SSVDataSource {

	public CSVDataSource() {
		super();
		setSeparator(Lexer.COMMA);
	}

	public CSVDataSource(InputStream istream,Charset charset, boolean withLookAhead) {
		super(istream,charset, withLookAhead,Lexer.COMMA);

	}

	/**
	 * Readin Data Stream into one DataItem
	 * 
	 * 
	 */
	public CSVDataSource(InputStream istream,Charset charset,TypeTree typeTree, boolean withLookAhead) {
		super(istream,charset, typeTree, withLookAhead);
		// The separator is assigned after super returns, so the comma replaces whatever separator
		// the parent constructor set.
		separator = Lexer.COMMA;
	}
	
	public CSVDataSource(InputStream inputStream,Charset charset,int colnr,boolean withLookAhead) {
		super(inputStream,charset,colnr,withLookAhead);
		separator = Lexer.COMMA;
	}

}
