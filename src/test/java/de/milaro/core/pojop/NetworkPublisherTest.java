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
import de.milaro.core.pojop.NetworkPublisher.ServerType;
import de.milaro.core.pojop.PojopTestObjects.DimmerImpl;
import de.milaro.core.pojop.PojopTestObjects.LineClient;
import de.milaro.core.pojop.processor.SingleMethodRequestProcessorFactory;
import de.milaro.core.pojop.server.Server;
import de.milaro.core.pojop.server.SocketServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;

import org.junit.Test;

public class NetworkPublisherTest {

	private static void stop(Server server) {
		server.stopListening();
		server.stopAllClients();
	}

	private static void assertTree(String expected, Tree actual) throws Exception {
		assertEquals(SExpressionParser.parseUTF8(expected), actual);
	}

	private static String readUntil(InputStream in, String end) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while (!Toolbox.toUTF8String(b.toByteArray()).contains(end) && (c = in.read()) != -1)
			b.write(c);
		return Toolbox.toUTF8String(b.toByteArray());
	}

	@Test(timeout = 20000)
	public void socketServerAnswersRequestsAndSendsEvents() throws Exception {
		DimmerImpl dimmer = new DimmerImpl();
		Server server = new NetworkPublisher(dimmer, "dimmer").publish(ServerType.Socket, 23100);
		try (LineClient c = new LineClient(23100)) {
			assertTree("5", c.call("(add 2 3)"));
			assertTree(":void", c.call("(setLevel 4)"));
			Tree error = c.call("(fail \"broken\")");
			assertTree(":error", ((InnerNode) error).getSubTree(0));
			assertEquals("broken", ((InnerNode) error).getSubTree(2).getAsString());
			assertEquals(SExpressionParser.parseUTF8("(::7 2)"), c.call("(::7 (add 1 1))"));
			assertTrue(c.call(":methods").toString().contains("setLevel"));
			assertTrue(c.call(":fields").toString().contains("label"));
			assertTrue(c.call(":descriptor").toString().contains("class-descriptor"));
			c.call(":properties");
			assertTrue(c.call(":type").toString().contains("DimmerImpl"));
			assertTrue(c.call(":interfaces").toString().contains("PojopTestObjects$Dimmer"));
			assertTree("4", c.call("(:get level)"));
			assertTree(":ok", c.call("(:set label \"x\")"));
			assertEquals("x", dimmer.label);
			assertTrue(c.call(":jar-data").getAs(byte[].class).length > 0);

			// an unfiltered and a filtered observation, both ended by :deobserve
			Tree id = c.call(":observe");
			String filter = Toolbox.toUTF8String(SExpressionWriter.writeSExpression(Tree.fromObject(new AtomicFilter(FilterOperator.GREATER, new FilterValue("Level"), new FilterValue(Tree.fromObject(5))), true)));
			assertEquals(id, c.call("(:observe " + filter + " " + id + ")"));
			c.send("(setLevel 9)");
			Tree[] got = {c.read(), c.read(), c.read()};
			int events = 0;
			for (Tree t : got)
				if (t.toString().startsWith("(:event"))
					events++;
			assertEquals(2, events);
			assertTree(":ok", c.call(":deobserve"));
			assertTree(":void", c.call("(setLevel 10)"));
			c.send(":help");
			assertTrue(readUntil(c.in, "Offering the following methods").contains("ID     : dimmer"));
			c.send(":quit");
			assertTrue(readUntil(c.in, ":ok").endsWith(":ok"));
		} finally {
			stop(server);
		}
	}

	@Test(timeout = 20000)
	public void telnetServerHandshakeAndLineEditing() throws Exception {
		Server server = new NetworkPublisher(new DimmerImpl(), "dimmer").publish(ServerType.Telnet, 23101);
		try (Socket s = new Socket("127.0.0.1", 23101)) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			byte[] options = new byte[12];
			for (int i = 0; i < options.length; i++)
				options[i] = (byte) in.read();
			assertEquals((byte) 253, options[7]);
			// what a telnet client answers: DO ECHO, DO SGA, WILL NAWS, the window size 80x24, WONT NAWS
			int[] answer = {255, 253, 1, 255, 253, 3, 255, 251, 31, 255, 250, 31, 0, 80, 0, 24, 255, 240, 255, 252, 31};
			for (int b : answer)
				s.getOutputStream().write(b);
			assertTrue(readUntil(in, "> ").contains("Type \":help\""));
			// "(add 1 x" , backspace, "2)", cursor left twice, delete, right, return: (add 1 2)
			s.getOutputStream().write(Toolbox.toUTF8Bytes("(add 1 x\u007f2)\u001b[D\u001b[D\u001b[3~2\u001b[C\r\0"));
			assertTrue(readUntil(in, "3\r\n").contains("(add 1 x"));
			// arrow up brings the last line back
			s.getOutputStream().write(Toolbox.toUTF8Bytes("\u001b[A\r\0"));
			assertTrue(readUntil(in, "3\r\n").contains("(add 1 2)"));
		} finally {
			stop(server);
		}
	}

	@Test(timeout = 20000)
	public void telnetServerTakesAWidthOfZeroAsNotSent() throws Exception {
		Server server = new NetworkPublisher(new DimmerImpl(), "dimmer").publish(ServerType.Telnet, 23104);
		try (Socket s = new Socket("127.0.0.1", 23104)) {
			s.setSoTimeout(5000);
			InputStream in = s.getInputStream();
			in.readNBytes(12);
			// the client's window size is 0x24: a width of 0 means that none was sent
			int[] answer = {255, 253, 1, 255, 253, 3, 255, 251, 31, 255, 250, 31, 0, 0, 0, 24, 255, 240, 255, 252, 31};
			for (int b : answer)
				s.getOutputStream().write(b);
			readUntil(in, "> ");
			s.getOutputStream().write(Toolbox.toUTF8Bytes("(add 1 2)\r\0"));
			// the line is echoed and answered instead of the session ending at its first character
			String reply = readUntil(in, "3\r\n");
			assertTrue(reply, reply.startsWith("(add 1 2)\r\n") && reply.endsWith("3\r\n"));
		} finally {
			stop(server);
		}
	}

	@Test(timeout = 20000)
	public void httpServerCallsAndObserves() throws Exception {
		DimmerImpl dimmer = new DimmerImpl();
		Server server = new NetworkPublisher(dimmer, "dimmer").publish(ServerType.HTTP, 23102);
		try {
			try (Socket s = new Socket("127.0.0.1", 23102)) {
				s.setSoTimeout(5000);
				s.getOutputStream().write(Toolbox.toUTF8Bytes("GET /call?(add%202%203) HTTP/1.1\r\nHost: localhost\r\n\r\n"));
				String reply = readUntil(s.getInputStream(), "\r\n\r\n5");
				assertTrue(reply, reply.startsWith("HTTP/1.1 200 OK"));
			}
			try (Socket s = new Socket("127.0.0.1", 23102)) {
				s.setSoTimeout(5000);
				s.getOutputStream().write(Toolbox.toUTF8Bytes("GET /observe HTTP/1.1\r\n\r\n"));
				assertTrue(readUntil(s.getInputStream(), "\r\n\r\n").contains("keep-alive"));
				Thread.sleep(300);
				dimmer.setLevel(6);
				assertTrue(readUntil(s.getInputStream(), "))").contains("(:event 0"));
			}
		} finally {
			stop(server);
		}
	}

	@Test(timeout = 20000)
	public void singleMethodFillsCallsFromIncomingExpressions() throws Exception {
		DimmerImpl dimmer = new DimmerImpl();
		// as GenericPublisher's singleMethod publishes: a socket server that is not line based
		SingleMethodRequestProcessorFactory rpf = new SingleMethodRequestProcessorFactory((InnerNode) SExpressionParser.parseUTF8("(add 0 0)"), new int[] {1, 2});
		rpf.initialize(dimmer, "dimmer", null, true);
		SocketServer server = new SocketServer(23103, rpf, false);
		server.start("singleMethod");
		try (LineClient c = new LineClient(23103)) {
			// the first expression gives no answer, the second completes the call
			c.send("2");
			assertTree("5", c.call("3"));
			assertTree("11", c.call("4 7"));
		} finally {
			stop(server);
		}
	}
}
