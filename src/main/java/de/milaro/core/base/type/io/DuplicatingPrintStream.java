/*
 * Copies each byte and each flush of this print stream to two streams, first then second, through
 * an anonymous OutputStream.
 */
package de.milaro.core.base.type.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A print stream that writes everything to two streams.
 */
public class DuplicatingPrintStream extends PrintStream {
	public DuplicatingPrintStream(final PrintStream first, final PrintStream second) {
		// The true argument turns on auto-flush, so println flushes both targets.
		super(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				first.write(b);
				second.write(b);
			}
			
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				first.write(b, off, len);
				second.write(b, off, len);
			}
			
			@Override
			public void flush() throws IOException {
				first.flush();
				second.flush();
			}
		}, true);
	}
}
