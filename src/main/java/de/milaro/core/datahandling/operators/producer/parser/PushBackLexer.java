package de.milaro.core.datahandling.operators.producer.parser;

import de.milaro.core.base.type.Pair;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.Charset;

/**
 * A lexer that can return its most recent token to the stream.
 */
public class PushBackLexer extends Lexer {

	protected PushbackInputStream istream;
	private byte[] lastToken;
	
	/**
	 * @param istream specifies the pushable stream that delivers character data
	 */
	public PushBackLexer(PushbackInputStream istream, Charset charset) {
		super(istream, charset);
		
		this.istream = istream;
		this.lastToken = new byte[0];
	}
	
	/* (non-Javadoc)
	 * @see Lexer#byteNext()
	 */
	@Override
	public synchronized byte[] byteNext() {
		Pair<byte[], byte[]> token = super.gatherNextToken();
		lastToken = token.getSecond();
		return token.getFirst();
	}
	
	/* (non-Javadoc)
	 * @see Lexer#byteNext(int)
	 */
	@Override
	public synchronized byte[] byteNext(int length) {
		// What pushBack unreads is exactly the bytes returned here.
		return lastToken = super.byteNext(length);
	}
	
	/**
	 * Puts the last token back to the stream.
	 * Note: This is not a stack push back, so just tokens that where read directly are effected.
	 * If another token was asked for after the last one, that last one becomes virtually read again.
	 * @throws IOException
	 */
	public void pushBack() throws IOException {
		// PushbackInputStream.unread throws IOException when the bytes exceed the free pushback
		// buffer. Before any read lastToken is empty, so nothing is unread.
		istream.unread(lastToken);
	}
}
