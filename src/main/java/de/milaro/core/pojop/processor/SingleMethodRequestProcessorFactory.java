package de.milaro.core.pojop.processor;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.pojop.answer.AbstractAnswer;
import de.milaro.core.pojop.answer.Answer;
import de.milaro.core.pojop.request.AbstractRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Offers an arbitrary object as an object with only one single method that
 * has parameters.
 * The object is called through a method call template in which the
 * incoming arguments are filled:
 * <ul>
 * <li>The whole method call as a template which will be parameterized</li>
 * <li>and for each arg the position in the template where it is put,
 * starting with 0</li>
 * </ul>
 * This processor will then build the call from {@code callTemplate}, fill
 * the args in the order they arrive and then forward this call to the
 * normal {@link AbstractRequestProcessorFactory.AbstractRequestProcessor}.
 * This causes that only one method is available for this object.
 */
public class SingleMethodRequestProcessorFactory extends
		AbstractRequestProcessorFactory<AbstractRequest> {
	/**
	 * The call template to build a whole call with.
	 */
	private final InnerNode callTemplate;
	
	/**
	 * The positions in the call template identifying where to put the args.
	 */
	private final int[] argNums;
	
	/**
	 * @param callTemplate
	 *            The callTemplate to parameterize with the first arg.
	 * @param argNum
	 *            The number of the parameter in the template to exchange
	 *            by the first arg.
	 */
	public SingleMethodRequestProcessorFactory(InnerNode callTemplate, int argNum) {
		this(callTemplate, new int[]{argNum});
	}
	
	/**
	 * @param callTemplate
	 *            The callTemplate to parameterize with the args.
	 * @param argNums
	 *            The numbers of the parameters in the template to exchange
	 *            by the other args in the same order as they arrive.
	 */
	public SingleMethodRequestProcessorFactory(InnerNode callTemplate,
											   int[] argNums) {
		this.callTemplate = callTemplate;
		this.argNums = argNums;
	}
	
	@Override
	public RequestProcessor<AbstractRequest> createRequestProcessor() {
		return new SingleMethodRequestProcessor();
	}
	
	/**
	 * An empty Answer for not answer to send.
	 */
	private static final Answer nullAnswer = new Answer() {
		@Override
		public void writeTo(OutputStream out, Tree id) throws IOException {
			// nothing to write
		}
		
		@Override
		public boolean isEndOfSessionRequested() {
			return false;
		}
	};
	
	/**
	 * A simple {@link RequestProcessor} that will create a single method
	 * object. Method calls are collected and filled into the call template,
	 * other requests are delegated to the {@link AbstractRequestProcessor}.
	 */
	public class SingleMethodRequestProcessor extends AbstractRequestProcessor {
		/**
		 * The map which contains for every Thread all incoming params.
		 */
		private final HashMap<Thread, ArrayList<Tree>> parameterMap =
				new HashMap<>();
		
		@Override
		public Answer answerRequest(AbstractRequest request) {
			if (request.getType() != AbstractRequest.RequestType.MethodCall) {
				return answerAbstractRequest(request);
			}
			
			// cause the method call need the object to call to be specified
			// we cannot forward the answer call to AbstractRequestProcessor
			// instead we need to fill the call.
			
			// determine the ID of the current Thread and get its ArrayList
			Thread currentThread = Thread.currentThread();
			ArrayList<Tree> parameters = parameterMap.get(currentThread);
			
			if (parameters == null) { // check for new method call
				// create ArrayList for the new call
				parameters = new ArrayList<>(argNums.length);
				parameterMap.put(currentThread, parameters);
			}
			
			// add the incoming Tree as a parameter
			parameters.add(request.getData());
			
			if (parameters.size() < argNums.length) {
				// the call isn't complete, return nothing
				return nullAnswer;
			}
			
			// build the whole new method call from callTemplate
			InnerNode data = new InnerNode();
			for (Tree t : callTemplate) {
				data.add(t);
			}
			// put all arguments into their true position
			for (int i = 0; i < argNums.length; i++) {
				data.setSubTree(argNums[i], parameters.get(i));
			}
			
			// remove the ArrayList form the Map
			parameterMap.remove(currentThread);
			
			// forward the new call request to the AbstractRequestProcessor
			return answerAbstractRequest(new AbstractRequest(AbstractRequest.RequestType.MethodCall, data));
		}
		
		@Override
		protected void processEvent(Tree exp, Tree ID, Tree filter) {
			fireEvent(new RequestProcessorEvent(
					new AbstractAnswer(AbstractAnswer.Type.Event, exp, ID, filter)));
		}
	}
	
	@Override
	public String getInterfaceIdentifier() {
		return "Socket.singleMethod" + (explicit ? "" : ".implicit");
	}
}
