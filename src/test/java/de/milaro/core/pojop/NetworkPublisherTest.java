/*
 * Exercises NetworkPublisher's servers over real loopback sockets: the socket server's request and
 * answer protocol and its observations, the telnet server's option handshake, line editing and
 * history, the HTTP server's calls, help text and observation, a kept-alive HTTP answer, and a
 * single-method socket server over a tuplespace. Each test publishes on its own port and stops its
 * server in finally, so the ports are free for later tests. Requests are written as S-expression
 * lines. Answers are read back either as parsed trees or as raw text up to a known ending with
 * readUntil.
 */
package de.milaro.core.pojop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.filter.FilterValue;
import de.milaro.core.base.filter.impl.AtomicFilter;
import de.milaro.core.base.filter.operator.FilterOperator;
import de.milaro.core.base.util.Toolbox;
import de.milaro.core.logging.data.XMLLogger;
import de.milaro.core.pojop.NetworkPublisher.ServerType;
import de.milaro.core.pojop.processor.SingleMethodRequestProcessorFactory;
import de.milaro.core.pojop.server.Server;
import de.milaro.core.pojop.server.SocketServer;
import de.milaro.core.pojop.util.HTTPHelper;
import de.milaro.meta.fakelab.SimpleLamp;
import de.milaro.services.simpletuplespace.SimpleTuplespace;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.Test;

public class NetworkPublisherTest {

	/** A plain socket client writing lines and reading S-expressions. */
	private static class LineClient implements AutoCloseable {
		/**
		 * The buffered input is public so that a test can parse trees with read and also scan raw
		 * text with readUntil on the same stream without losing buffered bytes.
		 */
		public final Socket socket;
		public final InputStream in;
		public final OutputStream out;

		public LineClient(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			// A read that waits longer than five seconds fails with SocketTimeoutException instead
			// of hanging until the test timeout.
			socket.setSoTimeout(5000);
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		public void send(String line) throws IOException {
			out.write(Toolbox.toUTF8Bytes(line + "\n"));
			out.flush();
		}

		public Tree read() throws Exception {
			// Parses one S-expression from the stream, so call returns whatever arrives next; this
			// is only the answer to its line when no event is pending.
			return SExpressionParser.parse(in, true);
		}

		public Tree call(String line) throws Exception {
			send(line);
			return read();
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	/**
	 * The listener and the client sessions are stopped separately; both calls are made so that the
	 * port and the open connections are released.
	 */
	private static void stop(Server server) {
		server.stopListening();
		server.stopAllClients();
	}

	private static void assertTree(String expected, Tree actual) throws Exception {
		assertEquals(SExpressionParser.parseUTF8(expected), actual);
	}

	/**
	 * Reads byte by byte until the text so far ends with end or the stream ends, and returns all
	 * bytes read, end included. The window last holds at most end.length() chars: with end ":ok"
	 * and input "x:ok", it grows to "x:ok", is trimmed to ":ok", and the loop stops. Each byte
	 * becomes one char, so only an ASCII end can match.
	 */
	private static String readUntil(InputStream in, String end) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// the last bytes read, one char each, so that a long reply is not searched again at each byte
		StringBuilder last = new StringBuilder();
		int c;
		while (!last.toString().endsWith(end) && (c = in.read()) != -1) {
			b.write(c);
			last.append((char) c);
			if (last.length() > end.length())
				last.deleteCharAt(0);
		}
		return Toolbox.toUTF8String(b.toByteArray());
	}

	/** Answers the server's options as a telnet client does: DO ECHO, DO SGA, WILL NAWS, the window size width x 24, WONT NAWS. */
	private static void answerTelnetOptions(Socket s, int width) throws IOException {
		// OutputStream.write sends the low eight bits of each int, so width fits one byte only for
		// values 0 to 255.
		int[] answer = {255, 253, 1, 255, 253, 3, 255, 251, 31, 255, 250, 31, 0, width, 0, 24, 255, 240, 255, 252, 31};
		for (int b : answer)
			s.getOutputStream().write(b);
	}

	@Test(timeout = 20000)
	public void socketServerAnswersRequestsAndSendsEvents() throws Exception {
		// The lamp serves calls and events, and the XMLLogger serves its public level field; each
		// is on its own port with its own client.
		Server server = new NetworkPublisher(new SimpleLamp(), "lamp").publish(ServerType.Socket, 23100);
		// SimpleLamp has no public field
		XMLLogger logger = new XMLLogger("milaro", "DEBUG");
		Server loggerServer = new NetworkPublisher(logger, "logger").publish(ServerType.Socket, 23104);
		try (LineClient c = new LineClient(23100); LineClient f = new LineClient(23104)) {
			assertTree("true", c.call("(setDimValue 0.5)"));
			assertTree(":void", c.call("(cleanup)"));
			// A failing call is answered with a list: :error first, then the exception's type,
			// here from the null argument.
			Tree error = c.call("(removeEIBGateway null)");
			assertTree(":error", ((InnerNode) error).getSubTree(0));
			assertTree("($type java.lang.NullPointerException)", ((InnerNode) error).getSubTree(1));
			// A call wrapped in a keyword such as ::7 is answered wrapped in the same keyword, so
			// the answer can be matched to its request; the value is the 0.5 set above, as a
			// float.
			assertEquals(SExpressionParser.parseUTF8("(::7 0.5f)"), c.call("(::7 (getDimValue))"));
			assertTrue(c.call(":methods").toString().contains("setDimValue"));
			assertTrue(f.call(":fields").toString().contains("level"));
			assertTrue(c.call(":descriptor").toString().contains("class-descriptor"));
			c.call(":properties");
			assertTrue(c.call(":type").toString().contains("SimpleLamp"));
			assertTrue(c.call(":interfaces").toString().contains("devices.eib.devices.Lamp"));
			assertTree("\"DEBUG\"", f.call("(:get level)"));
			assertTree(":ok", f.call("(:set level \"INFO\")"));
			assertEquals("INFO", logger.level);
			assertTrue(c.call(":jar-data").getAs(byte[].class).length > 0);

			// an unfiltered and a filtered observation, both ended by :deobserve
			Tree id = c.call(":observe");
			String filter = Toolbox.toUTF8String(SExpressionWriter.writeSExpression(Tree.fromObject(new AtomicFilter(FilterOperator.GREATER, new FilterValue("DimValue"), new FilterValue(Tree.fromObject(0.6f))), true)));
			assertEquals(id, c.call("(:observe " + filter + " " + id + ")"));
			c.send("(setDimValue 0.9)");
			// setDimValue 0.9 produces the call's answer and one event per observation, the
			// filtered one included, since 0.9 is above 0.6. Two events plus one answer make the
			// three reads; their order is not fixed, so events are counted instead of checked in
			// place.
			Tree[] got = {c.read(), c.read(), c.read()};
			int events = 0;
			for (Tree t : got)
				if (t.toString().startsWith("(:event"))
					events++;
			assertEquals(2, events);
			// After :deobserve, no event is sent, so the next call reads its own answer directly.
			assertTree(":ok", c.call(":deobserve"));
			assertTree("true", c.call("(setDimValue 0.2)"));
			c.send(":help");
			// :help answers in plain text, not as an S-expression, so it is read raw up to a
			// phrase that comes after the ID line.
			assertTrue(readUntil(c.in, "Offering the following methods").contains("ID     : lamp"));
			c.send(":quit");
			assertTrue(readUntil(c.in, ":ok").endsWith(":ok"));
		} finally {
			stop(server);
			stop(loggerServer);
		}
	}

	@Test(timeout = 20000)
	public void telnetServerHandshakeAndLineEditing() throws Exception {
		Server server = new NetworkPublisher(new SimpleLamp(), "lamp").publish(ServerType.Telnet, 23101);
		try (Socket s = new Socket("127.0.0.1", 23101)) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			// The server sends twelve option bytes on connect; they are read off first so that the
			// welcome text is searched from its start.
			byte[] options = new byte[12];
			for (int i = 0; i < options.length; i++)
				options[i] = (byte) in.read();
			assertEquals((byte) 253, options[7]);
			answerTelnetOptions(s, 80);
			assertTrue(readUntil(in, "> ").contains("Type \":help\""));
			// "(getDimValue x" , backspace, "5)", cursor left twice, delete, right, return: (getDimValue 5)
			s.getOutputStream().write(Toolbox.toUTF8Bytes("(getDimValue x\u007f5)\u001b[D\u001b[D\u001b[3~5\u001b[C\r\0"));
			// The server echoes typed characters as they arrive, so the reply holds the text
			// before editing; reading up to the float answer's ending takes echo and answer
			// together.
			assertTrue(readUntil(in, "0f\r\n").contains("(getDimValue x"));
			// arrow up brings the last line back
			s.getOutputStream().write(Toolbox.toUTF8Bytes("\u001b[A\r\0"));
			// Arrow up recalls the previous line as it was sent after editing, so its echo shows
			// the corrected text.
			assertTrue(readUntil(in, "0f\r\n").contains("(getDimValue 5)"));
		} finally {
			stop(server);
		}
	}

	@Test(timeout = 20000)
	public void telnetServerTakesAWidthOfZeroAsNotSent() throws Exception {
		Server server = new NetworkPublisher(new SimpleLamp(), "lamp").publish(ServerType.Telnet, 23105);
		try (Socket s = new Socket("127.0.0.1", 23105)) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			// The twelve option bytes are skipped without being checked.
			in.readNBytes(12);
			// the client's window size is 0x24: a width of 0 means that none was sent
			answerTelnetOptions(s, 0);
			readUntil(in, "> ");
			s.getOutputStream().write(Toolbox.toUTF8Bytes("(getDimValue 5)\r\0"));
			// the line is echoed and answered instead of the session ending at its first character
			String reply = readUntil(in, "0f\r\n");
			assertTrue(reply, reply.startsWith("(getDimValue 5)\r\n"));
		} finally {
			stop(server);
		}
	}

	@Test(timeout = 20000)
	public void telnetHistoryStopsAtItsOldestLineWhenFull() throws Exception {
		SimpleLamp lamp = new SimpleLamp();
		Server server = new NetworkPublisher(lamp, "lamp").publish(ServerType.Telnet, 23106);
		try (Socket s = new Socket("127.0.0.1", 23106)) {
			s.setSoTimeout(5000);
			// Nagle's algorithm is turned off so that each short command goes out at once instead
			// of waiting behind the previous segment.
			s.setTcpNoDelay(true);
			InputStream in = new BufferedInputStream(s.getInputStream());
			in.readNBytes(12);
			answerTelnetOptions(s, 80);
			readUntil(in, "> ");
			// the history holds 1000 lines: the oldest sets 0.0, the newest 0.999
			for (int i = 0; i < 1000; i++) {
				// Each line is sent only after the previous answer arrives, so all thousand enter
				// the history in order; %03d gives the values 0.000 to 0.999.
				s.getOutputStream().write(Toolbox.toUTF8Bytes(String.format("(setDimValue 0.%03d)\r\0", i)));
				readUntil(in, "true\r\n");
			}
			// one more arrow up than lines stays at the oldest
			s.getOutputStream().write(Toolbox.toUTF8Bytes("\u001b[A".repeat(1001) + "\r\0"));
			readUntil(in, "true\r\n");
			// Only the oldest line sets 0.000, so a level of exactly 0 shows that the recall
			// stopped there and did not move past it.
			assertEquals(0f, lamp.getDimValue(), 0f);
		} finally {
			stop(server);
		}
	}

	@Test(timeout = 20000)
	public void httpServerCallsAndObserves() throws Exception {
		SimpleLamp lamp = new SimpleLamp();
		Server server = new NetworkPublisher(lamp, "lamp").publish(ServerType.HTTP, 23102);
		try {
			try (Socket s = new Socket("127.0.0.1", 23102)) {
				s.setSoTimeout(5000);
				// The call travels URL-encoded in the query of a GET; the body follows the header
				// block, so reading up to the blank line plus "true" takes both the status line
				// and the result.
				s.getOutputStream().write(Toolbox.toUTF8Bytes("GET /call?(setDimValue%200.5) HTTP/1.1\r\nHost: localhost\r\n\r\n"));
				String reply = readUntil(s.getInputStream(), "\r\n\r\ntrue");
				assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
			}
			try (Socket s = new Socket("127.0.0.1", 23102)) {
				s.setSoTimeout(5000);
				// an absolute URI without a path is answered with the help text, and the session ends
				s.getOutputStream().write(Toolbox.toUTF8Bytes("GET http://127.0.0.1:23102 HTTP/1.1\r\n\r\n"));
				String reply = Toolbox.toUTF8String(s.getInputStream().readAllBytes());
				assertTrue(reply, reply.contains("ID     : lamp"));
			}
			try (Socket s = new Socket("127.0.0.1", 23102)) {
				s.setSoTimeout(5000);
				// an opaque URI has no path at all: the failed request ends the session
				s.getOutputStream().write(Toolbox.toUTF8Bytes("GET mailto:x HTTP/1.1\r\n\r\n"));
				// -1 means the server closed the connection without sending any answer.
				assertEquals(-1, s.getInputStream().read());
			}
			try (Socket s = new Socket("127.0.0.1", 23102)) {
				s.setSoTimeout(5000);
				s.getOutputStream().write(Toolbox.toUTF8Bytes("GET /observe HTTP/1.1\r\n\r\n"));
				// The observation answer announces keep-alive and leaves the connection open for
				// events; the pause lets the server register the observation before the level
				// changes.
				assertTrue(readUntil(s.getInputStream(), "\r\n\r\n").contains("keep-alive"));
				Thread.sleep(300);
				lamp.setDimValue(0.6f);
				// Events come on the same connection as S-expressions starting with "(:event 0",
				// read up to their closing parentheses.
				assertTrue(readUntil(s.getInputStream(), "))").contains("(:event 0"));
			}
		} finally {
			stop(server);
		}
	}

	@Test
	public void keptAliveAnswerTellsItsLength() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// With keep-alive on, Content-Length gives the four bytes of "done", since a kept-alive
		// client cannot use the connection's end to find the end of the body.
		HTTPHelper.createAnswer("done", "text/plain", true).writeTo(out, null);
		assertTrue(out.toString("UTF-8").contains("Content-Length: 4\r\n"));
	}

	@Test(timeout = 20000)
	public void singleMethodFillsCallsFromIncomingExpressions() throws Exception {
		// SimpleLamp has no two-argument method
		SimpleTuplespace space = new SimpleTuplespace();
		space.write(SExpressionParser.parseUTF8("(lamp 1)"));
		// as GenericPublisher's singleMethod publishes: a socket server that is not line based
		SingleMethodRequestProcessorFactory rpf = new SingleMethodRequestProcessorFactory((InnerNode) SExpressionParser.parseUTF8("(read 0 0)"), new int[] {1, 2});
		rpf.initialize(space, "space", null, true);
		SocketServer server = new SocketServer(23103, rpf, false);
		server.start("singleMethod");
		try (LineClient c = new LineClient(23103)) {
			// the first expression gives no answer, the second completes the call
			c.send("(lamp ?)");
			// The answer is the matching tuple (lamp 1), written in ($tree ...) form.
			assertTree("($tree (lamp 1))", c.call("100"));
			// no match: the filled-in timeout ends the read
			assertTree("null", c.call("(screen ?) 100"));
		} finally {
			stop(server);
		}
	}
}
