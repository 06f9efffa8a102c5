/*
 * Runs an interactive line editor over Telnet on top of the socket server. init sends fixed option
 * bytes, checks the client's exact reply and takes the window width from it; nextRequest then
 * echoes typed bytes itself, moves the cursor with escape sequences and recalls earlier lines. A
 * finished line goes into a history ring shared by all sessions of the server and is parsed as an
 * S-expression. All output passes through a wrapper stream that adjusts line ends and doubles 255
 * bytes.
 */
package de.milaro.core.pojop.server;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.util.Toolbox;
import de.milaro.core.pojop.answer.Answer;
import de.milaro.core.pojop.processor.RequestProcessorFactory;
import de.milaro.core.pojop.request.AbstractRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TelnetServer extends SocketServer {

	private static final Logger LOGGER = LogManager.getLogger(TelnetServer.class);

	/**
	 * Created once per server, so every session of this server can recall lines typed by any of
	 * its clients.
	 */
	TelnetHistory telnetHistory = new TelnetHistory(1000);

	public TelnetServer(int port, RequestProcessorFactory<AbstractRequest> requestProcessorFactory) throws IOException {
		super(port, requestProcessorFactory, true);
	}

	@Override
	public SessionHandler createSessionHandler(Socket socket) {
		return new TelnetSessionHandler(socket, requestProcessorFactory.createRequestProcessor());
	}

	/**
	 * Fixed-size ring: curpos is the slot the next line goes into, and anzelems counts filled
	 * slots up to size. With size 3, four adds fill slots 0, 1, 2 and then overwrite 0, leaving
	 * curpos 1 and anzelems 3.
	 */
	private class TelnetHistory {

		private ArrayList<byte[]> history;
		int size;
		int curpos;
		int anzelems; // number of already set data elements in the history

		public TelnetHistory(int size) {
			this.history = new ArrayList<byte[]>(size);
			for (int i = 0; i < size; ++i) {
				this.history.add(null);
			}

			this.size = size;
			this.curpos = 0;
			this.anzelems = 0;
		}

		public synchronized void addToHistory(byte[] line) {
			this.history.set(curpos, line);
			curpos = (curpos + 1) % size;
			if (anzelems < size) {
				++anzelems;
			}
		}

		/**
		 * Takes a slot index, not an age; gives null for an index outside the ring or for a slot
		 * not yet filled.
		 */
		public synchronized byte[] getHistoryEntry(int pos) {
			if (pos < 0 || pos >= size) {
				return null;
			}

			return history.get(pos);
		}

	}

	private class TelnetSessionHandler extends SocketServer.SocketSessionHandler {

		private static final String PROMPT = "> ";

		/**
		 * curpos is the cursor's index into curline, the bytes typed after the prompt; width and
		 * height are set in init.
		 */
		private int width = 0;
		private int height = 0;
		private int curpos = 0;
		private ArrayList<Byte> curline = new ArrayList<Byte>();

		private OutputStream telnetOut;

		public TelnetSessionHandler(Socket socket, RequestProcessorFactory.RequestProcessor<AbstractRequest> requestProcessor) {
			super(socket, requestProcessor);

			// Each '\n' is preceded by '\r', and a 255 byte is written twice. The mask matters
			// because OutputStream.write(byte[]) passes bytes as sign-extended ints, so 255
			// arrives as -1.
			telnetOut = new OutputStream() {

				@Override
				public void write(int b) throws IOException {
					if (b == '\n') {
						outstream.write('\r');
					}

					outstream.write(b);

					if ((b & 0xFF) == 255) {
						outstream.write(b);
					}
				}

			};
		}

		/**
		 * These writers hold the same outstream lock as the base class, so answers from request
		 * tasks do not interleave with echoed input.
		 */
		@Override
		protected void outwrite(Answer answer, Tree id) throws IOException {
			synchronized (outstream) {
				answer.writeTo(telnetOut, id);
				outstream.flush();
			}
		}

		@Override
		protected void outwrite(String s) throws IOException {
			synchronized (outstream) {
				telnetOut.write(Toolbox.toUTF8Bytes(s));
				outstream.flush();
			}
		}

		public void outwrite(int data) throws IOException {
			synchronized (outstream) {
				telnetOut.write(data);
				outstream.flush();
			}
		}

		@Override
		public void init() throws IOException {
			super.init();

			try {

				// The first reply byte that differs from the one checked for below clears
				// keepAnswering; the base run loop then never starts, and the session closes after
				// the notice to the client.
				byte[] options = { (byte) 255, (byte) 251, 1, (byte) 255, (byte) 251, 3, (byte) 255, (byte) 253, (byte) 31, (byte) 255, (byte) 254, (byte) 31 };
				outstream.write(options);
				outstream.flush();

				if (instream.read() != 255) {
					keepAnswering = false;
				} else if (instream.read() != 253) {
					keepAnswering = false;
				} else if (instream.read() != 1) {
					keepAnswering = false;
				} else if (instream.read() != 255) {
					keepAnswering = false;
				} else if (instream.read() != 253) {
					keepAnswering = false;
				} else if (instream.read() != 3) {
					keepAnswering = false;
				} else if (instream.read() != 255) {
					keepAnswering = false;
				} else if (instream.read() != 251) {
					keepAnswering = false;
				} else if (instream.read() != 31) {
					keepAnswering = false;
				} else if (instream.read() != 255) {
					keepAnswering = false;
				} else if (instream.read() != 250) {
					keepAnswering = false;
				} else if (instream.read() != 31) {
					keepAnswering = false;
				} else {
					// Two bytes, high byte first: 0 and 120 give 120. The width must not stay 0,
					// because writeByte and the cursor methods take positions modulo width.
					width = instream.read() * 256;
					width += instream.read();
					if (width == 0) {
						// 0 means the client sent no width (RFC 1073): assume the usual 80 columns
						width = 80;
					}
					height = instream.read() * 256;
					height += instream.read();

					if (instream.read() != 255) {
						keepAnswering = false;
					} else if (instream.read() != 240) {
						keepAnswering = false;
					} else if (instream.read() != 255) {
						keepAnswering = false;
					} else if (instream.read() != 252) {
						keepAnswering = false;
					} else if (instream.read() != 31) {
						keepAnswering = false;
					}
				}

				if (keepAnswering) {
					TelnetServer.this.stdout("Start telnet communication with " + socket.getInetAddress() + ":" + socket.getPort());
				} else {
					TelnetServer.this.stdout("connected client (" + socket.getInetAddress() + ":" + socket.getPort() + ") did not answer as expected, no valid telnet client, closing connection");
					outwrite("\n\nyou are not using a valid telnet client. try to connect to raw socket server instead\n\n");
				}

				if (keepAnswering) {
					outwrite("Type \":help\" for a list of available commands");
					newLine();

					outwrite("Type \":quit\" to stop communication");
					newLine();

					outwrite("Type \":observe\" to observe object (if it is observable)");
					newLine();

					LOGGER.debug("Window size: " + width + "x" + height);
				}

			} catch (IOException e) {
				LOGGER.error("IO error in client socket", e);
				keepAnswering = false;
			}
		}

		/**
		 * Kept across calls: after a carriage return ends a line, one following 0 or '\n' byte is
		 * skipped, even if it arrives in the next call.
		 */
		boolean newline = false;

		/**
		 * Prints the prompt and edits a fresh line until a carriage return; a curHistoryPosition
		 * of -1 means no history entry is shown. End of stream prints a farewell and returns null,
		 * which ends the base reader loop.
		 */
		@Override
		public Pair<AbstractRequest, Tree> nextRequest() {

			try {
				outwrite(PROMPT);
				int c = instream.read();
				curline.clear();
				curpos = 0;
				int curHistoryPosition = -1;
				while (keepAnswering && c != -1) {
					if (!(((c == 0 || c == '\n') && newline))) {
						newline = false;

						if (c == 13) {
							newLine();
							newline = true;
							return nextRequestLine();
						} else if (c == 27) {
							c = instream.read();
							if (c == 91) {
								c = instream.read();
								if (c == 68) {
									cursorLeft();
								} else if (c == 65) {

									// The first press picks the newest entry, one slot before
									// curpos; later presses step back while fewer than anzelems -
									// 1 steps separate it from the newest. With curpos 3 and
									// anzelems 3, presses show slots 2, 1, 0 and then stay at 0.
									if (curHistoryPosition == -1 && telnetHistory.anzelems > 0) {
										curHistoryPosition = (telnetHistory.curpos + telnetHistory.size - 1) % telnetHistory.size;
									} else if (curHistoryPosition != -1 && (telnetHistory.curpos - 1 - curHistoryPosition + telnetHistory.size) % telnetHistory.size < telnetHistory.anzelems - 1) {
										curHistoryPosition = (curHistoryPosition + telnetHistory.size - 1) % telnetHistory.size;
									}
									setToHistory(curHistoryPosition);
								} else if (c == 66) {

									if (curHistoryPosition != -1) {
										// Stepping past the newest entry reaches curpos, which
										// resets the position to -1 and shows an empty line.
										curHistoryPosition = (curHistoryPosition + 1) % telnetHistory.size;
										if (curHistoryPosition == telnetHistory.curpos) {
											curHistoryPosition = -1;
										}
										setToHistory(curHistoryPosition);
									}

								} else if (c == 67) {
									cursorRight();
								} else if (c == 51) {
									// the delete key sends ESC [ 3 ~
									c = instream.read();
									if (c == 126) {
										if (curpos < curline.size()) {
											removeByte();
										}
									} else {
										continue;
									}
								} else {
									// unknown sequence: handle the last read byte as regular input
									continue;
								}
							} else {
								// Like the other continue branches, the byte just read is not
								// consumed and is handled again as fresh input.
								continue;
							}
						} else if (c == 127) {
							// handle delete
							if (curpos > 0) {
								cursorLeft();
								removeByte();
							}
						} else if (c == 255) {
							// A doubled 255 adds one 255 byte to the line.
							c = instream.read();
							if (c == 255) {
								addByte(c);
							} else {
								continue;
							}
						} else {
							addByte(c);
						}
						c = instream.read();
					} else {
						newline = false;
						c = instream.read();
					}
				}

				outwrite("bye bye\n");
				return null;
			} catch (IOException e) {
				LOGGER.error("IO error in client socket", e);
			}
			return null;
		}

		/**
		 * Blanks the shown line with spaces, returns to its start, then replays the entry through
		 * addByte so the display and curline match.
		 */
		private void setToHistory(int curHistoryPosition) throws IOException {
			// reset line
			revertToPosition(0);
			// blank
			for (int i = 0; i < curline.size(); ++i) {
				writeByte(' ');
			}
			revertToPosition(0);

			curline.clear();

			if (curHistoryPosition != -1) {
				byte[] data = telnetHistory.getHistoryEntry(curHistoryPosition);
				for (int i = 0; i < data.length; ++i) {
					addByte(data[i]);
				}
			}
		}

		/**
		 * Inserts at the cursor, echoes the byte, redraws the tail, then moves back. With "ac",
		 * cursor 1 and 'b' typed: the line becomes "abc", curpos goes to 2 and then 3 while 'b'
		 * and 'c' are written, and revertToPosition returns it to 2.
		 */
		private void addByte(int c) throws IOException {
			curline.add(curpos, new Byte((byte) c));
			writeByte(c);
			int temppos = curpos;
			while (curpos < curline.size()) {
				writeByte(curline.get(curpos).intValue());
			}
			revertToPosition(temppos);
		}

		/**
		 * The trailing space clears the last shown character, which has moved one place left.
		 */
		private void removeByte() throws IOException {
			curline.remove(curpos);
			int temppos = curpos;
			while (curpos < curline.size()) {
				writeByte(curline.get(curpos).intValue());
			}
			writeByte(' ');
			revertToPosition(temppos);

		}

		private void revertToPosition(int temppos) throws IOException {

			if (temppos < curpos) {
				while (curpos - temppos >= width) {
					cursorUp();
				}
				while (curpos > temppos) {
					cursorLeft();
				}
			} else {
				while (temppos - curpos >= width) {
					cursorDown();
				}

				while (curpos < temppos) {
					cursorRight();
				}
			}
		}

		/**
		 * When the prompt plus curpos fills a row, a newline wraps the cursor explicitly: with
		 * width 80 and the two-byte prompt, this happens after the 78th byte.
		 */
		private void writeByte(int c) throws IOException {
			outwrite(c);
			++curpos;
			if ((curpos + PROMPT.length()) % width == 0) {
				newLine();
			}
		}

		private void cursorDown() throws IOException {
			if (curpos <= curline.size() - width) {
				outwrite(27);
				outwrite(91);
				outwrite(66);
				curpos += width;
			}
		}

		private void cursorUp() throws IOException {
			if (curpos >= width) {
				outwrite(27);
				outwrite(91);
				outwrite(65);
				curpos -= width;
			}
		}

		private void cursorRight() throws IOException {
			if (curpos < curline.size()) {
				++curpos;
				if ((curpos + PROMPT.length()) % width == 0) {
					newLine();
				} else {
					outwrite(27);
					outwrite(91);
					outwrite(67);
				}
			}
		}

		/**
		 * At the first column of a wrapped row, moves up one row and right width - 1 columns to
		 * reach the end of the row above.
		 */
		private void cursorLeft() throws IOException {
			if (curpos > 0) {
				if ((curpos + PROMPT.length()) % width == 0) {
					outwrite(27);
					outwrite(91);
					outwrite(65);
					for (int i = 1; i < width; ++i) {
						outwrite(27);
						outwrite(91);
						outwrite(67);
					}
				} else {
					outwrite(27);
					outwrite(91);
					outwrite(68);
				}
				--curpos;
			}
		}

		private void newLine() throws IOException {
			outwrite("\n");
		}

		/**
		 * Every finished line is stored in the shared history, even one that fails to parse; a
		 * parse error becomes an error request with a null id.
		 */
		private Pair<AbstractRequest, Tree> nextRequestLine() throws IOException {
			byte[] data = new byte[curline.size()];
			for (int i = 0; i < data.length; ++i) {
				data[i] = curline.get(i).byteValue();
			}

			telnetHistory.addToHistory(data);
			try {
				return nextRequest(SExpressionParser.parse(data));
			} catch (TreeParserException e) {
				return new Pair<AbstractRequest, Tree>(new AbstractRequest(e), null);
			}
		}

		@Override
		public String getConnectionTypeName() {
			return "Telnet";
		}

	}

}
