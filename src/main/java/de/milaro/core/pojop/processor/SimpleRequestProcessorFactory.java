package de.milaro.core.pojop.processor;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.pojop.answer.AbstractAnswer;
import de.milaro.core.pojop.answer.Answer;
import de.milaro.core.pojop.request.AbstractRequest;

/**
 * A simple {@link RequestProcessorFactory} for sockets. Uses the {@link
 * AbstractRequestProcessorFactory} and {@link AbstractRequest} to represent
 * any incoming requests and to generate the answers.
 */
public class SimpleRequestProcessorFactory
		extends AbstractRequestProcessorFactory<AbstractRequest> {
	@Override
	public RequestProcessor<AbstractRequest> createRequestProcessor() {
		return new SimpleRequestProcessor();
	}
	
	/**
	 * A simple {@link RequestProcessor} that delegates every request to
	 * the {@link AbstractRequestProcessor}.
	 */
	public class SimpleRequestProcessor extends AbstractRequestProcessor {
		@Override
		public Answer answerRequest(AbstractRequest request) {
			return answerAbstractRequest(request);
		}
		
		@Override
		protected void processEvent(Tree exp, Tree ID, Tree filter) {
			fireEvent(new RequestProcessorEvent(
					new AbstractAnswer(AbstractAnswer.Type.Event, exp, ID, filter)));
		}
	}
	
	@Override
	public String getInterfaceIdentifier() {
		return "Socket" + (explicit ? "" : ".implicit");
	}
}
