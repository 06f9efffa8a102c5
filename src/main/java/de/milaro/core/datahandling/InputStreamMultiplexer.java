package de.milaro.core.datahandling;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * InputStreamMultiplexer splits an inputstream into one or more
 * inputstreams. The new input streams can be accessed via the method
 * getNextInputStream. If no more input stream can be created null will be
 * returned. If only one stream is requested, the input stream given to the
 * constructor is returned instead of generating a new one.
 * 
 * 
 */
public class InputStreamMultiplexer {
	/**
	 * All readers share one buffer. position[i] is reader i's index into that buffer.
	 */
	private InputStream istream;

	public InputStreamMultiplexer(InputStream istream, int number) {
		this.istream = istream;
		position = new int[number];
		for (int i = 0 ; i < number ; i++) {
			position[i] = 0;
		}
		endRechaed = false;
	}

	private ArrayList<Byte> buffer = new ArrayList<Byte>();
	private int position[];
	private boolean endRechaed;
	private int currentNext = -1;

	/**
	 * With number 1 the original stream is returned once. Otherwise each call returns a new reader
	 * until number readers exist, then null.
	 */
	public synchronized InputStream getNextInputStream() {
		if (position.length == 1) {
			if (currentNext == -1)
				return istream;
			return null;
		}
		if ((currentNext + 1) >= position.length)
			return null;
		currentNext++;
		if (position.length == 1)
			return istream;
		return (InputStream) (new MultiplexedInputStream(currentNext));
	}

	private synchronized int readSync(int nr) {
		synchronized (buffer) {
			// The head byte is removed only when this is the last reader still at index 0. All
			// positions then shift down by one, and this reader ends at 0 again.
			if (position[nr] == 0) {
				for (int i = 0 ; i < position.length ; i++) {
					if (position[i] == 0 && nr != i) {
						return buffer.get(position[nr]++).intValue() & 0xFF;
					}
				}
				for (int i = 0 ; i < position.length ; i++) {
					position[i]--;
				}
				return buffer.remove(++position[nr]).intValue() & 0xFF;
			}
			return buffer.get(position[nr]++).intValue() & 0xFF;
		}
	}

	private class MultiplexedInputStream extends InputStream {
		int nr;

		private MultiplexedInputStream(int nr) {
			this.nr = nr;
		}

		@Override
		public synchronized int read() throws IOException {
			boolean havetowait = false;
			synchronized (buffer) {
				if (position[nr] == buffer.size()) {
					if (endRechaed)
						return -1;
					havetowait = true;
				}
			}
			if (havetowait) {
				// The check is repeated under istream's lock so only one reader fetches a byte for
				// a given gap. Locks are always taken as istream, then buffer.
				synchronized (istream) {
					synchronized (buffer) {
						if (position[nr] != buffer.size()) {
							havetowait = false;
						} else if (endRechaed) {
							return -1;
						}
					}
					if (havetowait) {
						int temp = -1;
						try {
							temp = istream.read();
						} catch (IOException e) {
							throw e;
						}
						if (temp == -1) {
							endRechaed = true;
							return -1;
						}
						synchronized (buffer) {
							buffer.add(new Byte((byte) temp));
						}
					}
				}
			}
			Thread.yield();
			return readSync(nr);
		}

		@Override
		public int read(byte[] bytes, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			// Returns at most one byte per call.
			int readByte = read();
			if (readByte == -1)
				return -1;
			bytes[off] = (byte) readByte;
			return 1;
		}
	}

}
