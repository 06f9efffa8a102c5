/*
 * Tests a server published for an IntChanger instance under the id IC1 on port 43935, over a real
 * TCP connection. One server is started once for the whole class and stopped after every test has
 * run, while each test opens its own client socket. Each request is written as an S-expression and
 * each reply is parsed from the same stream. Replies must be read in the order the server sends
 * them: while observing, the event message arrives before the call's own return value.
 */
package de.milaro.core.pojop.test;

import de.milaro.core.pojop.NetworkPublisher;
import de.milaro.core.pojop.Server;
import de.milaro.core.pojop.test.intchanger.IntChanger;
import de.milaro.core.sexpression.Atom;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.SExpressionParser;
import de.milaro.core.sexpression.SExpressionWriter;
import de.milaro.core.sexpression.Struct;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the socket server published by the {@link NetworkPublisher}
 *
 */

public class NetworkPublisherTest {

	/**
	 * Static, so every test talks to the same published object and server.
	 */
	static NetworkPublisher nwp;
	static Server socketServer;
	
	/**
	 * Opened anew in setUp and closed in tearDown, so tests do not share a connection.
	 */
	Socket clientSocket;
	InputStream in;
	OutputStream out;
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		nwp = new NetworkPublisher(new IntChanger(2),new Atom("IC1"));
		// This port must match the one the client socket connects to in setUp.
		socketServer = nwp.publish(NetworkPublisher.ServerType.Socket, 43935);
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
		socketServer.stopListening();
	} 
	
	@Before
	public void setUp() throws Exception {
		clientSocket = new Socket("localhost",43935);
		in = clientSocket.getInputStream();
		out = clientSocket.getOutputStream();
	}

	@After
	public void tearDown() throws Exception {
		clientSocket.close();
	}


	@Test
	public void nonExistentMethodTest() throws Exception {
		//add needs 2 arguments
        SExpressionWriter.writeSExpression(new Struct(new Atom("add"),new Atom("1")),out,true,true);
        // Blocks until the reply to the request just written has been parsed.
        SExpression result = SExpressionParser.parse(in, true);
        Assert.assertEquals(SExpression.Type.Struct, result.getType()); 
		// An error reply is a Struct with ":error" first and the exception name second.
		Assert.assertEquals(new Atom(":error"), ((Struct) result).getSubExpression(0));
		Assert.assertEquals(
				new Atom("de.milaro.core.sexpression.serialiser.SerialiserHelper.NoMatchingMethodFoundException"), ((Struct) result).getSubExpression(1));
		//method not available
        SExpressionWriter.writeSExpression(new Struct(new Atom("af"),new Atom("1")),out,true,true);
        // An unknown method name gives the same exception atom as a wrong argument count.
        result = SExpressionParser.parse(in, true);
        Assert.assertEquals(SExpression.Type.Struct, result.getType()); 
		Assert.assertEquals(new Atom(":error"), ((Struct) result).getSubExpression(0));
		Assert.assertEquals(
				new Atom("de.milaro.core.sexpression.serialiser.SerialiserHelper.NoMatchingMethodFoundException"), ((Struct) result).getSubExpression(1));
	}
	
	@Test
	public void addingTest() throws Exception {
		//add two numbers
        SExpressionWriter.writeSExpression(new Struct(new Atom("add"),new Atom("2"),new Atom("3")),out,true,true);
        SExpression result = SExpressionParser.parse(in, true);
		// A successful call replies with a bare Atom holding the result, here "2" plus "3" giving
		// "5".
		Assert.assertEquals(new Atom("5"), result);
	}
	
	@Test
	public void observerTest() throws Exception {

		//event before observing
		SExpressionWriter.writeSExpression(new Struct(new Atom("event")),out,true,true);
		SExpression result = SExpressionParser.parse(in,true);
		// Before ":observe", the call returns only ":void" and no event comes before it.
		Assert.assertEquals(new Atom(":void"), result);
		
		// Control commands such as ":observe" and ":deobserve" are sent with Token encoding.
		SExpressionWriter.writeSExpression(new Atom(":observe",Atom.Encoding.Token),out,true,true);
		result = SExpressionParser.parse(in,true);
		Assert.assertEquals(new Atom(":ok"), result);
		
		SExpressionWriter.writeSExpression(new Struct(new Atom("event")),out,true,true);
		// While observing, the event is sent first, as (:event (:struct TestEvent-class (!Value
		// 42))).
		result = SExpressionParser.parse(in,true);
		SExpression expected = new Struct(new Atom(":event"),new Struct(new Atom(":struct"),
				new Atom("de.milaro.core.pojop.test.intchanger.TestEvent"),
				new Struct(new Atom("!Value"),new Atom("42"))));
		Assert.assertEquals(expected, result);
		
		//return value of the event call
		result = SExpressionParser.parse(in,true);
		// The call's own ":void" follows the event, so reading it here keeps the stream in step.
		Assert.assertEquals(new Atom(":void"), result);
		
		SExpressionWriter.writeSExpression(new Atom(":deobserve",Atom.Encoding.Token),out,true,true);
		result = SExpressionParser.parse(in,true);
		Assert.assertEquals(new Atom(":ok"), result);
		
		//event after deobserving
		SExpressionWriter.writeSExpression(new Struct(new Atom("event")),out,true,true);
		result = SExpressionParser.parse(in,true);
		// After ":deobserve" only ":void" comes back, so no event is left unread on the socket.
		Assert.assertEquals(new Atom(":void"), result);
		
	}


}
