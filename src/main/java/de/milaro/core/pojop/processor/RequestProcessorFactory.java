package de.milaro.core.pojop.processor;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.pojop.answer.Answer;
import de.milaro.core.pojop.request.Request;

/**
 * Specifies a factory for new {@link RequestProcessor RequestProcessors}.
 * 
 * {@link AbstractRequestProcessorFactory} is an implementation of this
 * interface that already provides methods for all type of {@link Request
 * Requests}.
 */
public interface RequestProcessorFactory<R extends Request> {
	/**
	 * Initializes the {@link RequestProcessorFactory}.
	 * This method will be called after creating the
	 * {@link RequestProcessorFactory} and before any
	 * {@link #createRequestProcessor() RequestProcessors are created}.
	 * 
	 * @param object
	 *            The object to be offered.
	 * @param objectID
	 *            The ID of the object which should be printed, for example
	 *            when generating a help message. The ID is human readable,
	 *            not the ID used for registering the object.
	 * @param objectProperties
	 *            The PropertyMap of the service.
	 * @param explicit
	 *            Specifies if explicit or implicit expressions shall be
	 *            used by this interface.
	 * @see RequestProcessor
	 */
	public void initialize(Object object, String objectID,
						   PropertyMap objectProperties, boolean explicit);
	
	/**
	 * Creates a new {@link RequestProcessor} which will then process
	 * incoming requests.
	 * 
	 * @return A new {@link RequestProcessor}.
	 */
	public RequestProcessor<R> createRequestProcessor();
	
	/**
	 * Returns the interface identifier for the interface this
	 * {@link RequestProcessorFactory} creates. The result shall be a String
	 * that uniquely represents this interface type. The String shall be
	 * similar to java class names. The caller should rely on the comparison
	 * with the "equals"-method. The String may contain CHAR-tokens, the
	 * parts will then be divided by dots, e.g.:
	 * 
	 * <pre>
	 * public String getInterfaceIdentifier() {
	 * 	return &quot;Socket&quot; + (explicit ? &quot;&quot; : &quot;.implicit&quot;);
	 * }
	 * </pre>
	 * 
	 * @return The interface identifier as described above.
	 */
	public String getInterfaceIdentifier();
	
	/**
	 * Represents an {@link Event} which can be fired from a {@link
	 * RequestProcessor}.
	 * 
	 * This {@link Event} wraps a {@link Answer}. This {@link Event} shall be
	 * fired, when a {@link RequestProcessor} wants to send a message to the
	 * client independently from any request.
	 * 
	 * Such events shall be used for example for transmitting
	 * {@link AbstractAnswer.Type#Event EVENT-AnswerTypes}.
	 * 
	 * @see Event
	 */
	public static class RequestProcessorEvent implements Event {
		/**
		 * The {@link Answer} that should be sent to the client.
		 */
		private final Answer answer;
		
		/**
		 * Creates a new {@link RequestProcessorEvent} with given
		 * {@link Answer} as content.
		 * 
		 * @param answer
		 *            The {@link Answer} that should be sent to the client.
		 */
		public RequestProcessorEvent(Answer answer) {
			this.answer = answer;
		}
		
		/**
		 * Returns the {@link Answer} which should be sent to the client.
		 * 
		 * @return The {@link Answer} which should be sent to the client.
		 */
		public Answer getAnswer() {
			return answer;
		}
	}
	
	/**
	 * Represents a single processor for a specific connection. Every
	 * {@link RequestProcessor} will be bound to a connection, exactly as
	 * long as that connection stays open. This {@link RequestProcessor} is
	 * then responsible for dealing with the objects and send appropriate
	 * answers. The {@link Request}-parameter will be filled with
	 * different requests and each needs to be answered with an answer.
	 * 
	 * {@link AbstractRequestProcessorFactory.AbstractRequestProcessor} is an
	 * implementation of this interface that already provides methods for
	 * all type of {@link Request Requests} in a generic way.
	 * 
	 * @param <R>
	 *            The type of requests that can be processed.
	 */
	public interface RequestProcessor<R extends Request>
			extends Observable<RequestProcessorEvent> {
		/**
		 * Initializes the processor.
		 * This method will be called after creating the processor, but
		 * before passing the first {@link Request}.
		 */
		public void init();
		
		/**
		 * Processes the request.
		 * 
		 * @param request
		 *            The {@link Request} to answer.
		 * @return The {@link Answer} to <code>request</code>.
		 */
		public Answer answerRequest(R request);
		
		/**
		 * Closes the processor.
		 * After closing the processor, no further requests shall be
		 * passed to {@link #answerRequest(Request) answerRequest()}. The
		 * implementation shall free used resources and close all
		 * subscriptions, e.g. on Observable-Objects.
		 */
		public void close();
	}
}
