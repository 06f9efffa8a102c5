package de.milaro.core.datahandling.operators.producer.parser;

import de.milaro.core.datahandling.typetree.TypeTree;

import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * SSVDataSource whose separators are chosen by the caller.
 */
public class ChoosableSSVDataSource extends SSVDataSource {

	public ChoosableSSVDataSource() {
		super();
	}

	public ChoosableSSVDataSource(InputStream istream,Charset charset, byte[][] sepatator,
			boolean withLookAhead) {
		super(istream,charset, withLookAhead,sepatator);
	}

	/**
	 * Readin Data Stream into one DataItem
	 * 
	 * 
	 */
	public ChoosableSSVDataSource(InputStream istream,Charset charset,TypeTree typeTree,
			String[] sepatator ,boolean withLookAhead) {
		super(istream,charset, typeTree, withLookAhead);
		// Each separator string is encoded with the stream charset (the default one for null), so
		// its bytes compare against the input in the same encoding.
		separator = new byte[sepatator.length][];
		for(int i=0;i<sepatator.length;i++){
			separator[i] = sepatator[i].getBytes(this.charset);
		}
	}
	
	public ChoosableSSVDataSource(InputStream istream,Charset charset,int colnr, String[] sepatator, boolean withLookAhead) {
		super(istream,charset,colnr,withLookAhead);
		separator = new byte[sepatator.length][];
		for(int i=0;i<sepatator.length;i++){
			separator[i] = sepatator[i].getBytes(this.charset);
		}
	}

}
