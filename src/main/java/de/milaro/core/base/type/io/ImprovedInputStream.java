package de.milaro.core.base.type.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream whose bulk read returns what is available (at least one byte) instead of
 * waiting until the whole buffer is filled.
 */
public abstract class ImprovedInputStream extends InputStream {
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		
		int c = read();
		
		if (c < 0) {
			return -1;
		}
		
		b[off] = (byte)c;
		
		int n = 1;
		
		while ((n < len) && (available() > 0)) {
			c = read();
			
			if (c < 0) {
				break;
			}
			
			b[off + n++] = (byte)c;
		}
		
		return n;
	}
}
