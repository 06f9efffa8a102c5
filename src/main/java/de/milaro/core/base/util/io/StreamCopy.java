package de.milaro.core.base.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies streams.
 */
public abstract class StreamCopy {
	/**
	 * Copies everything from in to out, then closes both.
	 */
	public static void writeInToOut(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int n;
			
			while ((n = in.read(buffer)) >= 0) {
				out.write(buffer, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}
}
