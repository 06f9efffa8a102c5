/*
 * Translates HTTP request URIs into the generic request types handled by AbstractRequestProcessor
 * and wraps each resulting AbstractAnswer in an HTTPAnswer. The path after the leading slash picks
 * the operation, compared case-insensitively. For call, observe, get and set, the query string is
 * parsed as an S-expression to supply the arguments. Events from observed objects go out to this
 * processor's observers as RequestProcessorEvents that wrap an HTTPAnswer.
 */
package de.milaro.core.pojop.processor;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.pojop.answer.AbstractAnswer;
import de.milaro.core.pojop.answer.Answer;
import de.milaro.core.pojop.answer.HTTPAnswer;
import de.milaro.core.pojop.request.AbstractRequest;
import de.milaro.core.pojop.request.HTTPRequest;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link RequestProcessorFactory} which handles {@link HTTPRequest}.
 */
public class HTTPRequestProcessorFactory extends
		AbstractRequestProcessorFactory<HTTPRequest> {
	/**
	 * Each call builds a new processor with its own observerMap, so the observations of one
	 * connection are kept apart from those of another.
	 */
	@Override
	public RequestProcessor<HTTPRequest> createRequestProcessor() {
		return new HTTPRequestProcessor();
	}

	/**
	 * Represents an {@link RequestProcessor} which can handle {@link HTTPRequest}.
	 */
	public class HTTPRequestProcessor extends AbstractRequestProcessor {
		@Override
		public Answer answerRequest(HTTPRequest request) {
			// special case: request itself is an error message
			if (request.getType() == HTTPRequest.RequestType.Error) {
				// An Error request carries an exception instead of a URI, so it is turned into an
				// AbstractRequest of type Error, and answerAbstractRequest answers it with that
				// exception.
				return new HTTPAnswer(
						answerAbstractRequest(new AbstractRequest(request.getException())));
			}

			return answerURI(request.getURI());
		}

		/**
		 * Answers the given URI.
		 * 
		 * @param uri
		 *            The URI to answer.
		 * @return The answer to <code>uri</code>.
		 */
		protected HTTPAnswer answerURI(URI uri) {
			String query = uri.getQuery();
			// Drops the leading slash, so "/call" becomes "call"; an empty path becomes "",
			// matches no branch and gets the help message.
			String path = uri.getPath().isEmpty() ? "" : uri.getPath().substring(1);

			if (path.equalsIgnoreCase("call")) {
				try {
					// The whole query is the method call expression; a parse failure is answered
					// as an Error request holding the parser exception.
					return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
							AbstractRequest.RequestType.MethodCall,
							SExpressionParser.parseUTF8(query))));
				} catch (TreeParserException e) {
					return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
							e)));
				}
			} else if (path.equalsIgnoreCase("observe")) {
				Tree filter = null;

				if (query != null) {
					try {
						filter = SExpressionParser.parseUTF8(query);
					} catch (TreeParserException e) {
						return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
								e)));
					}
				}

				// Observe data is (filter ID); the null ID makes startObservation generate one,
				// and a null filter becomes Filter.EMPTY.
				AbstractAnswer aa = answerAbstractRequest(new AbstractRequest(
						AbstractRequest.RequestType.Observe, new InnerNode(filter,
								null)));

				// For an S-expression answer the generated ID is not sent and an empty body
				// acknowledges instead; other answers, such as "not observable" or a bad filter,
				// are passed on.
				if (aa.getType() == AbstractAnswer.Type.SExpression) {
					// build empty answer as acknowledgment
					return new HTTPAnswer(true, new AbstractAnswer(new byte[0]));
				} else {
					// send error
					return new HTTPAnswer(aa);
				}
			} else if (path.equalsIgnoreCase("type")) {
				return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
						AbstractRequest.RequestType.Type, null)));
			} else if (path.equalsIgnoreCase("interfaces")) {
				return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
						AbstractRequest.RequestType.Interfaces, null)));
			} else if (path.equalsIgnoreCase("properties")) {
				return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
						AbstractRequest.RequestType.Properties, null)));
			} else if (path.equalsIgnoreCase("methods")) {
				return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
						AbstractRequest.RequestType.ListMethods, null)));
			} else if (path.equalsIgnoreCase("fields")) {
				return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
						AbstractRequest.RequestType.ListFields, null)));
			} else if (path.equalsIgnoreCase("descriptor")) {
				return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
						AbstractRequest.RequestType.Descriptor, null)));
			} else if (path.equalsIgnoreCase("get")) {
				Tree data;

				try {
					data = SExpressionParser.parseUTF8(query);
				} catch (TreeParserException e) {
					return new HTTPAnswer(new AbstractAnswer(
							"please specify the name of the field", e));
				}

				// A bare atom such as the query "count" is wrapped into the list (count), so
				// FieldGetSet sees one subtree and reads the field.
				if(data.getType() != Tree.Type.INNER) {
					data = new InnerNode(data);
				}

				// FieldGetSet treats two subtrees as a write, so get accepts exactly one.
				if(((InnerNode)data).getNumberOfSubTrees() != 1) {
					return new HTTPAnswer(new AbstractAnswer("please specify the name of the field"));
				}

				return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
						AbstractRequest.RequestType.FieldGetSet, data)));
			} else if (path.equalsIgnoreCase("set")) {
				Tree data;

				try {
					data = SExpressionParser.parseUTF8(query);
				} catch (TreeParserException e) {
					return new HTTPAnswer(new AbstractAnswer("please specify the name of the field and its new value " +
							"in the form (name value)", e));
				}

				// Unlike get, a bare atom is not wrapped; only a two-element list (name value) is
				// passed on as a write.
				if(data.getType() != Tree.Type.INNER || ((InnerNode)data).getNumberOfSubTrees() != 2) {
					return new HTTPAnswer(new AbstractAnswer("please specify the name of the field and its new value " +
							"in the form (name value)"));
				}

				return new HTTPAnswer(answerAbstractRequest(new AbstractRequest(
						AbstractRequest.RequestType.FieldGetSet, data)));
			} else if (path.equalsIgnoreCase("jardata")) {
				// The raw query, not parsed, is the resource name; without a query, getJarData
				// falls back to the resource of the object's class.
				AbstractAnswer answer = getJarData(query == null ? null : new LeafNode(query, LeafNode.Encoding.Quoted));
				Map<String, String> headers = new HashMap<String, String>();

				// Error answers get no archive Content-Type, since their body is a message.
				if (answer.getType() != AbstractAnswer.Type.Error) {
					headers.put("Content-Type", "application/java-archive");
				}

				return new HTTPAnswer(headers, answer);
			} else {
				// Any unknown path, including an empty one, is answered with the full help
				// message.
				return new HTTPAnswer(
						answerAbstractRequest(new AbstractRequest(
								AbstractRequest.RequestType.Help, null)));
			}
		}

		@Override
		protected void processEvent(Tree exp, Tree ID, Tree filter) {
			fireEvent(new RequestProcessorEvent(new HTTPAnswer(
					new AbstractAnswer(AbstractAnswer.Type.Event, exp, ID, filter), false)));
		}
	}

	@Override
	public String getInterfaceIdentifier() {
		// Gives "HTTP" in explicit mode and "HTTP.implicit" otherwise.
		return "HTTP" + (explicit ? "" : ".implicit");
	}
}
