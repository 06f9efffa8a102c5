package de.milaro.core.pojop;

import de.milaro.core.base.ObjectDescriptor;
import de.milaro.core.pojop.logging.LoggingMode;
import de.milaro.core.sexpression.SExpression;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Server made for use with telnet.
 *
 */
public class TelnetServer extends SocketServer {
	
	
	
	/**
	 * stores the last {@link TelnetHistory#size} inserted lines
	 *
	 */
	private class TelnetHistory {
		/**
		 * history of last {@link #size} inserted lines
		 */
		private ArrayList<byte[]> history;
		
		/**
		 * size of {@link #history}
		 */
		private int size;
		
		/**
		 * current position in {@link #history} which will be overwritten with next entry
		 */
		private int curpos;
		
		/**
		 * number of entries stored so far, at most {@link #size}
		 */
		private int anzelems;
		
		
		/**
		 * initialize history with size and with all entries as null
		 * @param size - Size of history
		 */
		public TelnetHistory(int size) {
			// The list is filled with nulls so that set(curpos, ...) in addToHistory has a slot to
			// replace. set on an empty ArrayList would throw.
			history = new ArrayList<byte[]>(size);
			for (int i=0; i<size;i++) {
				history.add(null);
			}
			this.size = size;
			this.curpos = 0;
			this.anzelems = 0;
		}
		
		/**
		 * inserts newest entry into history
		 * @param line - newest entry to save
		 */
		public synchronized void addToHistory(byte[] line) {
			history.set(curpos, line);
			// Ring buffer: after size lines the oldest entry is overwritten. With size 1000, line
			// 1001 replaces slot 0. A size of 0 would make this modulo divide by zero.
			curpos = (curpos+1)%size;
			if (anzelems<size) {
				anzelems++;
			}
		}
		
		/**
		 * returns history entry at position pos. 
		 * used to go back in history
		 * @param pos - position of entry in history. must be between 0 and this.size
		 * @return entry at pos, or null if pos is out of range
		 */
		public synchronized byte[] getHistoryEntry(int pos) {
			// A slot in range that was never filled also returns null.
			if (pos<0||pos>=size) {
				return null;
			}
			return history.get(pos);
		}
	}
	
	/**
	 * implements handling of a telnet session for {@link TelnetServer}
	 *
	 */
	private class TelnetSessionHandler extends SocketSessionHandler {
		
		/**
		 * PROMPT for user input
		 */
		private static final String PROMPT = "> ";
		
		/**
		 * width of telnet screen
		 */
		private int width = 0;
		
		/**
		 * height of telnet screen
		 */
		private int height = 0;
		
		private int curpos = 0;
		
		private ArrayList<Byte> curline = new ArrayList<Byte>();
		
		/**
		 * give all arguments to super
		 * @param socket
		 * @param loggingMode
		 * @param errorOutputStream
		 * @param server
		 */
		public TelnetSessionHandler(Socket socket, LoggingMode loggingMode, OutputStream errorOutputStream, TelnetServer server) {
			super(socket, loggingMode, errorOutputStream, server);
		}
		
		/**
		 * writes byte array into outstream
		 * having one checkin here and not using out direktly protects special
		 * characters from beeing translated beeing translated between \n und \r\n
		 * and make sures that data is written by a synchronized method to output
		 * stream, if this handler is running in a thread.
		 * @param data
		 * @throws IOException
		 */
		@Override
		public void outwrite(byte[] data) throws IOException {
			// Locks outstream for the whole array so bytes from another writer holding the same
			// lock cannot interleave with this one.
			synchronized (outstream) {
				for (int i=0; i<data.length;i++) {
					outwrite(data[i]);
				}
			}
		}
		
		/**
		 * outwrite- method that deals with special characters as 10 and 255
		 * @param data
		 * @throws IOException
		 */
		@Override
		public void outwrite(int data) throws IOException {
			synchronized(outstream) {
				// LF goes out as CR LF, and 255 (IAC) is doubled, because a single 255 would start
				// a telnet command. For example, 10 is sent as 13 10 and 255 as 255 255.
				if (data==10) {
					outstream.write(13);
				}
				outstream.write(data);
				if ((data&0xFF)==255) {
					outstream.write(data);
				}
			}
		}
		
		/**
		 * run method performs a basic telnet connection
		 */
		@Override
		public void run() {
			try {
				init();
				
				//ask for additional telnet controll abilities via telnet commands
				byte[] options = new byte[] 
						{-1,-5,1,// "IAC WILL ECHO"
						-1,-5,3,// "IAC WILL SUPPRESS_GO_AHEAD"
						-1,-3,31,// "IAC DO NEGOTIATE_ABOUT_WINDOW_SIZE"
						-1,-2,31// "IAC DONT NEGOTIATE_ABOUT_WINDOW_SIZE"
						};
				
				//throw options into telnet communication
				outstream.write(options);
				// Flush before reading the replies, otherwise the options may stay buffered and
				// the reads below would wait forever.
				outstream.flush();
				
				//compare answer to options
				//first 255, IAC, from client, should be callback from ECHO
				if (instream.read()!=255){keepAnswering = false;}
				else if (instream.read()!=253){keepAnswering = false;} // error if DO is not there
				//next ECHO
				else if (instream.read()!=1){keepAnswering = false;}
				//second 255 from SUPPRESS_GO_AHEAD
				else if (instream.read()!=255){keepAnswering = false;}
				//is callback of DO
				else if (instream.read()!=253){keepAnswering = false;}
				//SUPPRESS_GO_AHEAD has id 3
				else if (instream.read()!=3){keepAnswering = false;}
				//third 255, IAC, from client, should be callback for WILL NEGOTIATE_ABOUT_WINDOW_SIZE
				else if (instream.read()!=255){keepAnswering = false;}
				//is callback of WILL
				else if (instream.read()!=251){keepAnswering = false;}
				//NEGOTIATE_ABOUT_WINDOW_SIZE is 31
				else if (instream.read()!=31){keepAnswering = false;}
				//fourth 255 should be start sequence for actual window size stuff
				else if (instream.read()!=255){keepAnswering = false;}
				//SB in telnet commands
				else if (instream.read()!=250){keepAnswering = false;}
				//NEGOTIATE_ABOUT_WINDOW_SIZE
				else if (instream.read()!=31){keepAnswering = false;}
				else {
					//read the two byte for each width and height
					this.width = instream.read()*256;
					// The size comes as two 16-bit big-endian values. Bytes 0,80,0,24 give 80x24.
					// At end of stream read() returns -1, which makes width -257 and fails the
					// check below.
					this.width += instream.read();
					this.height = instream.read()*256;
					this.height += instream.read();
					//the cursor handling needs a positive window width
					if (this.width<=0){keepAnswering = false;}
					//last comand should be "IAC SE" for end sequence
					else if (instream.read()!=255){keepAnswering = false;}
					else if (instream.read()!=240){keepAnswering = false;}
					//till know it seems to be a working telnet environment
					else if (instream.read()!=255){keepAnswering = false;}
					//One last test
					//one additional "IAC DONT NEGOTIATE_ABOUT_WINDOW_SIZE
					//should be answerd with "IAC WONT NEGOTIATE_ABOUT_WINDOW_SIZE
					else if (instream.read()!=252){keepAnswering = false;}
					else if (instream.read()!=31){keepAnswering = false;}
				}
				
				// Any deviation from the exact reply sequence above leaves keepAnswering false,
				// and the session ends without the command loop.
				if (keepAnswering) {
					stdout("Start telnet communication with "+socket.getInetAddress()+":"+socket.getPort());
				} else {
					stdout("connected client ("+socket.getInetAddress()+":"+socket.getPort()+") did not answer as expected, no valid telnet client, closing connection");
		            outwrite("\n\nyou are not using a valid telnet client. try to connect to raw socket server instead\n\n");
					outflush();
				}
				
				if (keepAnswering) {
					outwrite("Type \":help\" for a list of available commands");
					newLine();
					outwrite("Type \":quit\" to stop communication");
					newLine();
					if (genericObserver!=null) {
						outwrite("Type \":observe\" to observe object");
						newLine();
					}
					System.out.println("Window size: "+width+"x"+height);
					
					
					
					
					outwrite(PROMPT);
					outflush();
					boolean newline = false;
					int c = instream.read();
					// -1 means the user is editing a new line and has not stepped into the
					// history.
					int curHistoryPosition = -1;
					while (keepAnswering&&c!=-1) {
						// A client sends CR LF or CR NUL for Enter, so the byte right after a CR
						// is skipped once.
						if ((c==0||c==10)&&newline) { //"\r\n" -> only use new line once
							newline = false;
							c = instream.read();
							continue;
						}
						if (c==13) { //user pressed enter
	                		newLine();
	                		
	                		answer(curline);
	                		
        					outwrite(PROMPT);
        					outflush();
        					
        					// Reset after answering so the next line starts empty at column 0 and
        					// outside the history.
        					curline.clear();
        					curpos=0;
        					curHistoryPosition = -1;
        					
	                		c = instream.read();
	                		newline = true;
	                		continue;
	                	}
	                	if (c==27) { //esc
	                		c = instream.read();
	                		if (c==91) {
		                		c = instream.read();
		                		if (c==68) { //arrow left
		                			cursorLeft();
		                		} else if (c==65) { //arrow up
		                			// The first up-press lands on the newest entry, one slot
		                			// before telnetHistory.curpos.
		                			if (curHistoryPosition==-1&&telnetHistory.anzelems>0) { //no last line
		                				curHistoryPosition = (telnetHistory.curpos+telnetHistory.size-1)%telnetHistory.size; //last line
		                			} else if (curHistoryPosition!=-1) {
		                				// Step back only while the distance from the newest
		                				// entry is below anzelems-1, so the walk
		                				// stops at the oldest stored line. With curpos 5 and
		                				// anzelems 5, presses go 4,3,2,1,0 and then stay at 0.
		                				if ((telnetHistory.curpos - 1 - curHistoryPosition + telnetHistory.size)%telnetHistory.size<telnetHistory.anzelems-1) {
		                					curHistoryPosition = (curHistoryPosition+telnetHistory.size-1)%telnetHistory.size;
		                				}
		                			}
		                			setToHistory(curHistoryPosition);
			                		
		                		} else if (c==66) { //arrow down
		                			if (curHistoryPosition != -1) {
			                			// Stepping forward onto telnetHistory.curpos means moving
			                			// past the newest entry, so the line is cleared back to an
			                			// empty new line.
			                			curHistoryPosition = (curHistoryPosition+1)%telnetHistory.size;
			                			if (curHistoryPosition==telnetHistory.curpos) {
			                				curHistoryPosition=-1;
			                			} 
			                			setToHistory(curHistoryPosition);
		                			}
		                		} else if (c==67) { //arrow right
			                		cursorRight();
		                		} else { // unknown sequence: process current char again
		                			// The byte after ESC [ that was not recognised is handled
		                			// again as ordinary input, with no further read.
		                			continue;
		                		}
	                		} else if (c==51) { //entf
		                		c = instream.read();
		                		if (c!=126) continue;
		                		if (curpos<curline.size()) {
		                			removeByte();
		                		}
	                		} else { // unknown sequence: process current char again
	                			continue;
	                		}
	                		
	                	} else if (c==127) { //deletion -> not entf
	                		if (curpos>0) {
	                			cursorLeft();
	                			removeByte();
	                		}
	                	} else { // a normal char? -> 255 handling needed
	                    	// IAC IAC decodes to one 255 byte. After a lone IAC, the IAC is
	                    	// dropped and the next byte is processed again.
	                    	if (c==255) {
	                    		c = instream.read();
	                    		if (c!=255) continue;
	                    		addByte(c);
	                    	} else {
	                    		addByte(c);
	                    	}
	                	}
	                	// Flush after every keystroke so the echo appears immediately, since the
	                	// server echoes input (WILL ECHO).
	                	outflush();
	                	
	                	c = instream.read();
					}
				
				outwrite("bye bye\n");
				}
				//close connection
				if (this.socket!=null&&!this.socket.isClosed()) {
					this.socket.close();
				}
				stdout("Telnet communication with "+socket.getInetAddress()+":"+socket.getPort()+" ended");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				close();
			}
		}

		/**
		 * Overwrites the shown line with spaces, returns to its start, then types the history
		 * entry in through addByte so curpos and the display stay in step.
		 */
		private void setToHistory(int curHistoryPosition) throws IOException {
			revertToPosition(0);
			for (int i=0; i<curline.size();i++) {
				writeByte(' ');
			}
			revertToPosition(0);
			curline.clear();
			if (curHistoryPosition!=-1) {
				byte[] data = telnetHistory.getHistoryEntry(curHistoryPosition);
				for (int i=0;i<data.length;i++) {
					addByte(data[i]);
				}
			}
		}
		
		/**
		 * adds a byte to curline at curpos position
		 * @param c
		 * @throws IOException
		 */
		private void addByte(int c) throws IOException {
			// Inserts at the cursor and then redraws the rest of the line. The cursor ends just
			// after the inserted byte. For example, "ac" with curpos 1 plus 'b' gives "abc" with
			// curpos 2.
			curline.add(curpos, (byte) c);
			writeByte(c);
			int temppos = curpos;
			while (curpos<curline.size()) {
				writeByte(curline.get(curpos));
			}
			revertToPosition(temppos);
		}
		
		/**
		 * Redraws the rest of the line one column to the left. The trailing space erases the old
		 * last character.
		 */
		private void removeByte() throws IOException {
			curline.remove(curpos);
			int temppos = curpos;
			while (curpos<curline.size()) {
				writeByte(curline.get(curpos));
			}
			writeByte(' ');
			revertToPosition(temppos);
		}
		
		/**
		 * writes cursorLeft or right curpos-temppos times
		 * @param temppos
		 * @throws IOException
		 */
		private void revertToPosition(int temppos) throws IOException {
			// Whole rows are crossed with up/down moves while the distance is at least width, and
			// the remainder is covered by single steps.
			if (temppos<curpos) {
				while (curpos-temppos>=width) {
					cursorUp();
				}
				while (curpos>temppos) {
					cursorLeft();
				}
			} else {
				while (temppos-curpos>=width) {
					cursorDown();
				}
				while (curpos<temppos) {
					cursorRight();
				}
			}
		}
		/**
		 * outwrites one char and manages curpos
		 * @param c
		 * @throws IOException
		 */
		private void writeByte(int c) throws IOException {
			outwrite(c);
			curpos++;
			// The prompt fills the first PROMPT.length() columns of the first row, so a row wraps
			// when curpos+2 is a multiple of width. With width 80, it wraps after 78 characters.
			if ((curpos+PROMPT.length())%width==0) {
        			newLine();
        		}
		}
		
		private void cursorDown() throws IOException {
			if (curpos>curline.size()-width) return;
			outwrite((byte) 27);
			outwrite((byte) 91);
			outwrite((byte) 66);
			curpos += width;
		}
		
		private void cursorUp() throws IOException {
			if (curpos<width) return;
			outwrite((byte) 27);
			outwrite((byte) 91);
			outwrite((byte) 65);
			curpos -= width;
		}
		
		private void cursorRight() throws IOException{
			if (curpos>=curline.size()) {
				return;
			}
			curpos++;
			if ((curpos+PROMPT.length())%width==0) { //current line finished
				newLine();
			} else { //jump to next position
				outwrite((byte) 27); //27, 91, 67 "ESC [ C"
				outwrite((byte) 91);
				outwrite((byte) 67);
			}
		}
		
		private void cursorLeft()throws IOException {
			if (curpos<=0) {
				return;
			}
			// At the first column of a wrapped row, moving left means going up one row and then
			// right width-1 columns to reach the last column.
			if ((curpos+PROMPT.length())%width==0) {
				outwrite((byte) 27); //jump to end of line above current one
				outwrite((byte) 91);
				outwrite((byte) 65); 
				for (int i=1;i<width;i++) {//go n-1 right
					outwrite((byte) 27);
					outwrite((byte) 91);
					outwrite((byte) 67); 
				}
			} else {
			outwrite((byte) 27); //go one left
			outwrite((byte) 91);
			outwrite((byte) 68);
			}
			curpos--;
		}
		
		private void newLine() throws IOException {
			outwrite("\n");
		}
		
		private void answer(ArrayList<Byte> curline) throws IOException {
			byte[] data = new byte[curline.size()];
			for (int i = 0; i<data.length;i++) {
				data[i] = curline.get(i);
			}
			// The line is stored before it is evaluated, so empty and failing lines also enter the
			// history.
			telnetHistory.addToHistory(data);
			final SExpression answer = answerRequest(new ByteArrayInputStream(data));
			outwrite(answer);
		}
	}

	/**
	 * Belongs to the server, so every session it creates shares one history of up to 1000 lines.
	 */
	private TelnetHistory telnetHistory = new TelnetHistory(1000);
	
	/**
	 * {@inheritDoc} 
	 */
	public TelnetServer(int port, ObjectDescriptor objectDescriptor,
			SExpression id, LoggingMode loggingMode,
			OutputStream errorOutputStream, boolean simulation) throws IOException {
		super(port, objectDescriptor, id, loggingMode, errorOutputStream, simulation);
	}
	
	/**
	 * {@inheritDoc}
	 */
	
	/* Explanation of TelnetProtocol
	 * 255 can not be used for chars because it starts special messages, it needs IAC 255 to "print" 255.
	 * Telnet-Client starts communication with callbacks of DO, DONT, WILL, WONT with ids for special tasks
	 * we ask for ECHO- cursor stuff has to be managed by client otherwise
	 * we ask for SUPPRESS_GO_AHEAD- client does not wait for command to be finished before sending next line
	 */
	@Override
	public SessionHandler createSessionHandler(Socket socket,
			LoggingMode loggingMode, OutputStream errorOutputStream) {
		return new TelnetSessionHandler(socket, loggingMode, errorOutputStream, this);
	}
}
