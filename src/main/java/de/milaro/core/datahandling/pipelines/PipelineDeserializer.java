/*
 * Builds a multithreaded pipeline from the sub-expressions of a pipeline s-expression. deserialize
 * sorts each inner node by its number of sub-trees into a setType, addNode or connect directive
 * and checks it. It then keeps the directive in a list, so nothing is built until every directive
 * has passed. Once the type is confirmed, it adds all nodes first, then the name-based
 * connections, then the number-based ones, so a connect may come before the addNode it refers to.
 * main parses a sample expression, and awaitStop starts the pipeline and blocks until the pipeline
 * reports STOPPED.
 */
package de.milaro.core.datahandling.pipelines;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.TreeParserException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.serialization.Deserializer;
import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.Operator;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.pipelines.Pipeline.EdgeType;
import de.milaro.core.datahandling.pipelines.mutlithreaded.MultiThreadedPipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class PipelineDeserializer implements Deserializer<Object> {

	/**
	 * The only type name accepted by setType; equals makes the comparison case-sensitive.
	 */
	public static final String MULTITHREADED = "Multithreaded";

	@SuppressWarnings("unchecked")
	@Override
	public Object deserialize(Tree[] exps, GClass toClass,
			ClassLoader classLoader, String id, Map<String, Object> idmap)
			throws DeserializableException {
		// An empty expression yields null instead of an error, although a non-empty one without
		// setType is rejected.
		if (exps.length == 0)
			return null;
		String pipelineType = null;
		// Plain nodes as (name, operator).
		List<Pair<String, Operator>> addNodes = new ArrayList<>();
		// Four-element nodes as ((name, extra string), operator).
		List<Pair<Pair<String, String>, Operator>> addNodesMultithreaded = new ArrayList<>();
		// Name-based connections as {producer, producer port, consumer, consumer port} plus the
		// edge type.
		List<Pair<String[], EdgeType>> connectNames = new ArrayList<>();
		// Number-based connections as ((producer name, output index), (consumer name, input
		// index)) plus the edge type.
		List<Pair<Pair<Pair<String, Integer>, Pair<String, Integer>>, EdgeType>> connectNumber = new ArrayList<>();
		for (Tree tree : exps) {
			if (tree instanceof LeafNode) {
				throw new DeserializableException(tree,
						"A Leaf node is not allowed in a Pipeline!");
			}
			InnerNode innerNode = (InnerNode) tree;
			// The count includes the command symbol, so (setType Multithreaded) has 2 sub-trees
			// and (connect "foo" 0 "bar" 0 PUSH) has 6.
			switch (innerNode.getNumberOfSubTrees()) {
			case 2:
				// the only possible case here is for the setType operation
				// within the pipeline expression
				if (!innerNode.getSubTree(0).isSymbol())
					throw new DeserializableException(innerNode.getSubTree(0), "Command is not a symbol.");
				if (!innerNode.getSubTree(0).getAsSymbol().equals("setType"))
					throw new DeserializableException(innerNode.getSubTree(0), "Command is not \"setType\".");
				if (!innerNode.getSubTree(1).isSymbol())
					throw new DeserializableException(innerNode.getSubTree(1), " is not a symbol.");
				// A second setType is rejected even when it repeats the same value; the error
				// points at the whole expression rebuilt as one InnerNode.
				if (pipelineType != null)
					throw new DeserializableException(new InnerNode(exps), "contains the \"setType\" directive multipe times.");
				pipelineType = innerNode.getSubTree(1).getAsSymbol();
				break;
			case 3:
				// the pipeline directly contains an operator for the "addNode" method
				// (1st tree is addNode, 2nd is name and 3rd is operator)
				if (!innerNode.getSubTree(0).isSymbol())
					throw new DeserializableException(innerNode.getSubTree(0), "Command is not a symbol.");
				if (!innerNode.getSubTree(0).getAsSymbol().equals("addNode"))
					throw new DeserializableException(innerNode.getSubTree(0), "Command is not \"addNode\".");
				if (!innerNode.getSubTree(1).isString())
					throw new DeserializableException(innerNode.getSubTree(1), " is not a string.");
				if (!innerNode.getSubTree(2).isClass(Operator.class))
					throw new DeserializableException(innerNode.getSubTree(2), " is not an operator.");
				// Duplicate node names are not detected here; each pair goes on to pipe.add
				// unchanged.
				addNodes.add(new Pair<String, Operator>(innerNode.getSubTree(1)
						.getAsString(), innerNode.getSubTree(2).getAs(Operator.class)));
				break;
			case 4:
				// just as above, but with an additional string as 4th element
				// (for multithreaded pipelines)
				if (!innerNode.getSubTree(0).isSymbol())
					throw new DeserializableException(innerNode.getSubTree(0), "Command is not a symbol.");
				if (!innerNode.getSubTree(0).getAsSymbol().equals("addNode"))
					throw new DeserializableException(innerNode.getSubTree(0), "Command is not \"addNode\".");
				if (!innerNode.getSubTree(1).isString())
					throw new DeserializableException(innerNode.getSubTree(1), " is not a string.");
				if (!innerNode.getSubTree(2).isClass(Operator.class))
					throw new DeserializableException(innerNode.getSubTree(2), " is not an operator.");
				if (!innerNode.getSubTree(3).isString())
					throw new DeserializableException(innerNode.getSubTree(3), " is not a string.");
				// The fourth element is kept next to the name, and the operator is the outer
				// pair's second element.
				addNodesMultithreaded.add(new Pair<Pair<String, String>, Operator>(new Pair<>(innerNode.getSubTree(1).getAsString(), innerNode.getSubTree(3).getAsString()), innerNode.getSubTree(2).getAs(Operator.class)));
				break;
			case 6:
				// this is for the connect directive
				if (!innerNode.getSubTree(0).isSymbol())
					throw new DeserializableException(innerNode.getSubTree(0), "Command is not a symbol.");
				if (!innerNode.getSubTree(0).getAsSymbol().equals("connect"))
					throw new DeserializableException(innerNode.getSubTree(0), "Command is not \"connect\".");
				if (!innerNode.getSubTree(1).isString())
					throw new DeserializableException(innerNode.getSubTree(1), " is not a string.");
				if (!innerNode.getSubTree(3).isString())
					throw new DeserializableException(innerNode.getSubTree(3), " is not a string.");
				// Sub-trees 2 and 4 are checked below, because they may hold either ints or
				// strings.
				if (!innerNode.getSubTree(5).isClass(EdgeType.class))
					throw new DeserializableException(innerNode.getSubTree(5), " is not an edge type.");
				// the ports may be given either as port numbers, in which case the 3rd and 5th element are ints,
				// or as port names, in which case the 3rd and 5th element must be strings
				if(innerNode.getSubTree(2).isInt() && innerNode.getSubTree(4).isInt())
					connectNumber.add(new Pair<Pair<Pair<String,Integer>,Pair<String, Integer>>, EdgeType>(new Pair<Pair<String, Integer>, Pair<String,Integer>>(new Pair<String, Integer>(innerNode.getSubTree(1).getAsString(), new Integer(innerNode.getSubTree(2).getAsInt())), new Pair<String, Integer>(innerNode.getSubTree(3).getAsString(), new Integer(innerNode.getSubTree(4).getAsInt()))), innerNode.getSubTree(5).getAs(EdgeType.class)));
				else if(innerNode.getSubTree(2).isString() && innerNode.getSubTree(4).isString())
					connectNames.add(new Pair<String[], EdgeType>(new String[]{innerNode.getSubTree(1).getAsString(), innerNode.getSubTree(2).getAsString(), innerNode.getSubTree(3).getAsString(), innerNode.getSubTree(4).getAsString()}, innerNode.getSubTree(5).getAs(EdgeType.class)));
				else 
					throw new DeserializableException(innerNode, " must have as 3rd and 5th element either both strings or ints");
				break;
			default:
				// For example, a node with 5 sub-trees or a single symbol ends here, and so does
				// every directive after it.
				throw new DeserializableException(tree, "Only 2,3,4 or 6 subexpressions are allowed, but got "+tree+" with "+innerNode.getNumberOfSubTrees()+" subsexpressions.");
			}
		}
		// This check runs after the loop, so a missing type is reported only when every directive
		// was otherwise valid.
		if(pipelineType==null)
			throw new DeserializableException(new InnerNode(exps), "contains no pipeline type.");
		// Any other type name fails below, after all the directives were already parsed.
		if(pipelineType.equals(MULTITHREADED)){
			Pipeline pipe = new MultiThreadedPipeline();
			// All nodes are added before any connection, so every name used in a connect already
			// exists.
			for(Pair<String, Operator> addNode : addNodes){
				pipe.add(addNode.getSecond(), addNode.getFirst());
			}
			// the 4th element is handed to the pipeline as the node's parameter
			for(Pair<Pair<String, String>, Operator> addNode : addNodesMultithreaded){
				pipe.add(addNode.getSecond(), addNode.getFirst().getFirst(), addNode.getFirst().getSecond());
			}
			// Array indices 0 to 3 follow the directive order: producer, producer port name,
			// consumer, consumer port name.
			for(Pair<String[], EdgeType> connect : connectNames){
				pipe.connect(connect.getFirst()[0], connect.getFirst()[1], connect.getFirst()[2], connect.getFirst()[3], connect.getSecond());
			}
			// TODO: setup a DescriptorIdentifier, which unambiguously identifies a port like so: operatorname, porttype, portnumber
			for(Pair<Pair<Pair<String, Integer>, Pair<String,Integer>>, EdgeType> connect : connectNumber){
				// The stored number indexes the producer's output port array directly. For
				// example, index 0 picks the first port, and an index outside the array raises
				// ArrayIndexOutOfBoundsException instead of a DeserializableException.
				PortDescriptor<? extends Producer,?> producer = ((Producer) pipe.getOperator(connect.getFirst().getFirst().getFirst())).getOutputPorts()[connect.getFirst().getFirst().getSecond()];		
				// The node is cast to Consumer, so naming an operator here that is not a Consumer
				// fails with a ClassCastException.
				PortDescriptor<? extends Consumer,?> consumer = ((Consumer) pipe.getOperator(connect.getFirst().getSecond().getFirst())).getInputPorts()[connect.getFirst().getSecond().getSecond()];		
				pipe.connect(producer, consumer, connect.getSecond());
			}
			return pipe;
		}else
			throw new DeserializableException(new InnerNode(exps), "the given type "+pipelineType+" is not a valid datatype.");
	}
	
	/**
	 * Sample run: CSV from stdin on node "foo", port 0, is pushed to the ARFF writer "bar", port
	 * 0, which writes to stdout. Returns when the pipeline has stopped at the end of the input.
	 */
	public static void main(String[] args) throws DeserializableException, TreeParserException, InterruptedException{
		String sexpr = "($pipeline (setType Multithreaded) (addNode \"foo\" ($java-object (de.milaro.core.datahandling.operators.producer.parser.CSVDataSource ($stdin) null false))) (addNode \"bar\" ($java-object (de.milaro.core.datahandling.operators.consumer.writer.ArffWriter null false false false ($stdout)))) (connect \"foo\" 0 \"bar\" 0 PUSH))";
		// The parsed tree is converted to an Object and cast, so the cast needs the $pipeline tree
		// to yield a Pipeline.
		Pipeline p = (Pipeline) SExpressionParser.parseUTF8(sexpr).getAs(Object.class);
		awaitStop(p);
	}

	/**
	 * Starts the pipeline and waits until it has stopped; its operator threads are daemons and
	 * would end with the main thread.
	 */
	public static void awaitStop(Pipeline p) throws InterruptedException {
		// It starts with zero permits, so acquire blocks until the observer releases one.
		final Semaphore stopped = new Semaphore(0);
		// The observer is registered before start, so a pipeline that stops at once still triggers
		// the release.
		p.addObserver(new Observer<Pipeline.PipelineStateChangedEvent>() {
			@Override
			public void notify(Observable<? extends Pipeline.PipelineStateChangedEvent> sender,
					Pipeline.PipelineStateChangedEvent event, Filter filter) {
				// Only the STOPPED state releases the permit; all other state changes are ignored.
				if (event.getEventType() == Pipeline.PipelineStateChangedEvent.State.STOPPED)
					stopped.release();
			}
		});
		p.start();
		// This blocks the calling thread, which keeps main alive while the operator threads work.
		stopped.acquire();
		// The flush runs before returning, so output still buffered in System.out is written out.
		System.out.flush();
	}

}
