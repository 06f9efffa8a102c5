/*
 * Passes reads through to the wrapped stream and copies each byte returned to a log stream,
 * flushing the log after each write.
 */
package de.milaro.core.base.type.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream that copies every byte read to a log stream.
 */
public class LoggingInputStream extends FilterInputStream {
	private final OutputStream log;
	
	public LoggingInputStream(InputStream in, OutputStream log) {
		super(in);
		this.log = log;
	}
	
	@Override
	public int read() throws IOException {
		int b = super.read();
		
		// A result of -1 marks end of stream and is not logged.
		if (b >= 0) {
			log.write(b);
			log.flush();
		}
		
		return b;
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		
		// Only the n bytes actually read, starting at off, are logged; a result of 0 or -1 logs
		// nothing.
		if (n > 0) {
			log.write(b, off, n);
			log.flush();
		}
		
		return n;
	}
}
