/*
 * Serves clients over sockets by parsing S-expressions from each connection's input stream into
 * AbstractRequest objects and writing the processor's answers back on that connection. For each
 * accepted socket, createSessionHandler builds a SocketSessionHandler with a new processor from
 * the factory. The handler registers itself as an observer of that processor, so the processor's
 * answer events reach the client through outwrite. The lineBased flag defaults to true and is
 * handed to the parser on every read.
 */
package de.milaro.core.pojop.server;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.pojop.processor.RequestProcessorFactory;
import de.milaro.core.pojop.request.AbstractRequest;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SocketServer extends AbstractServer<AbstractRequest> {

	private static final Logger LOGGER = LogManager.getLogger(SocketServer.class);

	private final boolean lineBased;

	public SocketServer(int port, RequestProcessorFactory<AbstractRequest> requestProcessorFactory) throws IOException {
		this(port, requestProcessorFactory, true);
	}

	public SocketServer(int port, RequestProcessorFactory<AbstractRequest> requestProcessorFactory, boolean lineBased) throws IOException {
		super(port, requestProcessorFactory);
		this.lineBased = lineBased;
	}

	@Override
	public SessionHandler createSessionHandler(Socket socket) {
		return new SocketSessionHandler(socket, requestProcessorFactory.createRequestProcessor());
	}

	public class SocketSessionHandler extends AbstractSessionHandler implements Observer<RequestProcessorFactory.RequestProcessorEvent> {

		private Queue<AbstractRequest> requestQueue = new LinkedList<AbstractRequest>();

		/**
		 * Subscribing here, before any request is read, means no answer event from this processor
		 * can be missed.
		 */
		public SocketSessionHandler(Socket socket, RequestProcessorFactory.RequestProcessor<AbstractRequest> requestProcessor) {
			super(socket, requestProcessor);

			this.requestProcessor.addObserver(this);
		}

		@Override
		public Pair<AbstractRequest, Tree> nextRequest() {
			if (!requestQueue.isEmpty()) {
				return new Pair<AbstractRequest, Tree>(requestQueue.remove(), null);
			}

			try {
				// Blocks until one complete S-expression is parsed from the stream.
				Tree exp = SExpressionParser.parse(instream, lineBased);
				return nextRequest(exp);
			} catch (TreeParserException e) {
				// On a clean end of stream, keepAnswering is cleared and an Echo request carrying
				// a warning is returned, so the client learns why the connection closes. Any other
				// parse error is wrapped as a request built from the exception.
				if (e.cleanEndOfStreamOccurred()) {
					keepAnswering = false;
					return new Pair<AbstractRequest, Tree>(new AbstractRequest(AbstractRequest.RequestType.Echo, new LeafNode("warning: closing connection due to end of input stream")), null);
				}

				return new Pair<AbstractRequest, Tree>(new AbstractRequest(e), null);
			} catch (SocketException e) {
				// A socket error raised after keepAnswering has been cleared is not logged.
				if (keepAnswering) {
					LOGGER.error("Socket error in client socket " + socket, e);
				}
			} catch (IOException e) {
				LOGGER.error("IO error in client socket " + socket, e);
			}
			// Socket and IO failures end here, so callers must handle a null pair.
			return null;
		}

		protected Pair<AbstractRequest, Tree> nextRequest(Tree exp) {
			// A two-element list whose first element is a leaf starting with "::" counts as
			// tagged. The request is built from the second element, and that leaf is kept as the
			// pair's tree. For example, a list whose head is the leaf "::7" yields the request
			// from the second element with "::7" as the tag. Any other shape becomes one request
			// with a null tree.
			if (exp.getType() == Tree.Type.INNER && ((InnerNode) exp).getNumberOfSubTrees() == 2 && ((InnerNode) exp).getSubTree(0).getType() == Tree.Type.LEAF && ((LeafNode) ((InnerNode) exp).getSubTree(0)).getUTF8Data().startsWith("::")) {
				return new Pair<AbstractRequest, Tree>(AbstractRequest.createAbstractRequest(((InnerNode) exp).getSubTree(1)), ((InnerNode) exp).getSubTree(0));
			}

			return new Pair<AbstractRequest, Tree>(AbstractRequest.createAbstractRequest(exp), null);
		}

		@Override
		public void notify(Observable<? extends RequestProcessorFactory.RequestProcessorEvent> sender, RequestProcessorFactory.RequestProcessorEvent event, Filter filter) {
			try {
				// Answers are written with a null tag, and an IO failure clears keepAnswering.
				outwrite(event.getAnswer(), null);
			} catch (IOException e) {
				LOGGER.error("IO error in client socket", e);
				keepAnswering = false;
			}
		}

		@Override
		public String getConnectionTypeName() {
			return "Socket";
		}

	}

}
