package de.milaro.core.pojop.processor;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.LeafNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.descriptor.FieldDescriptor;
import de.milaro.core.base.descriptor.MethodDescriptor;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.exception.MethodInvocationException;
import de.milaro.core.base.exception.NoMatchingMethodFoundException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.base.util.GetJarData;
import de.milaro.core.base.util.Toolbox;
import de.milaro.core.pojop.answer.AbstractAnswer;
import de.milaro.core.pojop.request.AbstractRequest;
import de.milaro.core.pojop.request.Request;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements an abstract RequestProcessorFactory which has one object to which
 * requests are forwarded.
 * 
 * This class implements all the methods of a RequestProcessorFactory that are
 * independent from the used type of request.
 * 
 * @param <R>
 *            The Class which is used for the Requests.
 */
public abstract class AbstractRequestProcessorFactory<R extends Request>
		implements RequestProcessorFactory<R> {
	/**
	 * The ClassDescriptor to the class of object.
	 */
	protected ClassDescriptor classDescriptor;

	/**
	 * The offered Object.
	 */
	protected Object object = null;

	/**
	 * The ID of the object to display it in help messages.
	 */
	protected String objectID;

	/**
	 * The PropertyMap which describes the properties of the object.
	 */
	protected PropertyMap objectProperties;

	/**
	 * The ClassLoader to get Resources of the JAR which contains the class of
	 * the object.
	 */
	protected ClassLoader classLoader;

	/**
	 * Holds the object if the object is an Observable or null otherwise.
	 */
	protected Observable<Event> observableObject;

	/**
	 * Specifies whether the expressions shall be explicit or implicit.
	 */
	protected boolean explicit;

	@Override
	public void initialize(Object object, String objectID,
			PropertyMap objectProperties, boolean explicit) {
		this.object = object;
		classDescriptor = ClassDescriptorCache.getClassDescriptor(object
				.getClass());
		this.objectID = objectID;
		this.objectProperties = objectProperties;
		classLoader = object.getClass().getClassLoader();
		this.explicit = explicit;

		if (classDescriptor.getEventType() != null) {
			observableObject = (Observable<Event>) object;
		} else {
			observableObject = null;
		}
	}

	/**
	 * The implementation of an RequestProcessor. It contains code for
	 * processing all types of requests generally.
	 * 
	 * A RequestProcessor will hold all necessary informations for one
	 * connection. RequestProcessors will be created by
	 * {@link #createRequestProcessor()}.
	 */
	public abstract class AbstractRequestProcessor extends
			AbstractObservable<RequestProcessorEvent> implements
			RequestProcessor<R> {
		/**
		 * The observer for the offered object. It just forwards every incoming
		 * event to the subclass.
		 */
		public class GenericObserver implements Observer<Event> {
			/**
			 * The Tree representing the ID for the observation.
			 */
			private Tree ID;

			/**
			 * Creates a new GenericObserver with given ID.
			 * 
			 * @param ID
			 *            The ID for the observation.
			 */
			public GenericObserver(Tree ID) {
				this.ID = ID;
			}

			@Override
			public void notify(Observable<? extends Event> sender, Event event,
					Filter filter) {
				processEvent(
						Tree.fromObject(event,
								AbstractRequestProcessorFactory.this.explicit),
						ID,
						Tree.fromObject(filter));
			}
		}

		/**
		 * A map to find the right Observer when deobserving.
		 */
		protected Map<Tree, Observer<Event>> observerMap = new HashMap<>();

		@Override
		public void init() {
			// do nothing
		}

		/**
		 * Answers an AbstractRequest. This method won't do global things like
		 * error handling, that will be done in other methods.
		 * 
		 * @param request
		 *            The AbstractRequest to answer.
		 * @return An AbstractAnswer to the given request.
		 */
		public AbstractAnswer answerAbstractRequest(AbstractRequest request) {
			switch (request.getType()) {
			case MethodCall:
				return callMethod(request.getData());

			case Observe:
				return startObservation(((InnerNode) request.getData())
						.getSubTree(0), ((InnerNode) request.getData())
						.getSubTree(1));

			case Deobserve:
				return stopObservation(((InnerNode) request.getData())
						.getSubTree(0), ((InnerNode) request.getData())
						.getSubTree(1));

			case Help:
				if (request.getData() == null) { // answer the complete help
					return generateHelpMessage();

				}

				// generate the help message only for the method
				if (request.getData().getType() != Tree.Type.LEAF) {
					return new AbstractAnswer(
							"method name must be an Atom");
				}

				return generateMethodHelp(((LeafNode) request.getData())
						.getUTF8Data());

			case Quit:
				return new AbstractAnswer(AbstractAnswer.Type.Quit);

			case Type:
				return new AbstractAnswer(Tree.fromObject(
						classDescriptor.getType(),
						AbstractRequestProcessorFactory.this.explicit));

			case Interfaces:
				return new AbstractAnswer(Tree.fromObject(
						classDescriptor.getInterfaces(),
						AbstractRequestProcessorFactory.this.explicit));

			case Properties:
				return new AbstractAnswer(Tree.fromObject(objectProperties,
						AbstractRequestProcessorFactory.this.explicit));

			case JarData:
				return getJarData(request.getData());

			case Echo:
				return new AbstractAnswer(request.getData());

			case Error:
				return new AbstractAnswer(request.getException());

			case ListMethods:
				return new AbstractAnswer(Tree.fromObject(classDescriptor
						.getMethodDescriptors(),
						AbstractRequestProcessorFactory.this.explicit));

			case ListFields:
				return new AbstractAnswer(Tree.fromObject(classDescriptor
						.getFieldDescriptors(),
						AbstractRequestProcessorFactory.this.explicit));

			case Descriptor:
				return new AbstractAnswer(Tree.fromObject(classDescriptor,
						AbstractRequestProcessorFactory.this.explicit));

			case FieldGetSet:
				try {
					InnerNode data = (InnerNode) request.getData();

					if (data.getSubTree(0).getType() != Tree.Type.LEAF) {
						return new AbstractAnswer(
								"first parameter has to be the name of the field");
					}

					String name = ((LeafNode) data.getSubTree(0))
							.getUTF8Data();

					FieldDescriptor fd = null;
					// search for FieldDescriptor
					for (FieldDescriptor fieldDescriptor : classDescriptor
							.getFieldDescriptors()) {
						if (fieldDescriptor.getName().equals(name)) {
							fd = fieldDescriptor;
						}
					}

					if (fd == null) {
						return new AbstractAnswer("no field with name \"" + name
								+ "\" found");
					}

					if (data.getNumberOfSubTrees() == 1) {
						// field should be delivered
						return new AbstractAnswer(Tree.fromObject(
								fd.getValue(object),
								AbstractRequestProcessorFactory.this.explicit));
					}
					if (data.getNumberOfSubTrees() == 2) {
						// field should be set, deserialize the value to the
						// exact data type of the field
						fd.setValue(object,
								data.getSubTree(1).getAs(fd.getGClass()));

						// everythings fine, answer OK
						return new AbstractAnswer(AbstractAnswer.Type.OK);
					}
					return new AbstractAnswer(
							"got more than 2 arguments");
				} catch (DeserializableException e) {
					return new AbstractAnswer(
							"error deserializing field value", e);
				} catch (IllegalArgumentException e) {
					return new AbstractAnswer(e);
				} catch (IllegalAccessException e) {
					return new AbstractAnswer(e);
				}

			default:
				return new AbstractAnswer(new AssertionError(
						"unhandled request type: " + request.getType()));
			}
		}

		/**
		 * Handles a JarData request. It searches after the given data or the
		 * default name and answers it or an error message if the data aren't
		 * available.
		 * 
		 * @param data
		 *            The data-field of the request.
		 * @return The answer including the data of the JAR file.
		 */
		protected AbstractAnswer getJarData(Tree data) {
			String resourceName = GetJarData
					.classNameToResourceName(object.getClass().getName());

			if (data != null) {
				try {
					resourceName = data.getAsString();
				} catch (DeserializableException e) {
					return new AbstractAnswer(":jar-data parameter cannot "
							+ "be deserialized into a string: " + data, e);
				}
			}

			byte[] jarData = GetJarData.getJarData(resourceName, classLoader);

			if (jarData == null) {
				return new AbstractAnswer(
						"GetJarData wasn't able to load resource " + resourceName);
			}

			return new AbstractAnswer(Tree.fromObject(jarData,
					AbstractRequestProcessorFactory.this.explicit));
		}

		/**
		 * Serves a method call.
		 * 
		 * This method calls the method given by the <code>methodCall</code>
		 * parameter and answers the result or an Error.
		 * 
		 * @param methodCall
		 *            The whole method call to call exactly one method.
		 */
		public AbstractAnswer callMethod(Tree methodCall) {
			Tree answer;

			try {
				answer = SerializerHelper.invokeObjectMethod(object,
						classDescriptor, methodCall, classLoader,
						new HashMap<>()).toTree(
						AbstractRequestProcessorFactory.this.explicit);
			} catch (MethodInvocationException e) {
				if (e.getCause() == null) {
					return new AbstractAnswer(e);
				}

				if (e.getCause() instanceof InvocationTargetException
						&& e.getCause().getCause() != null) {
					return new AbstractAnswer(e.getCause().getCause());
				}

				return new AbstractAnswer(e.getCause());
			} catch (NoMatchingMethodFoundException e) {
				return new AbstractAnswer(e);
			}

			return new AbstractAnswer(answer != null ? answer : new LeafNode(
					":void"));
		}

		@Override
		public void close() {
			stopObservation(null, null);
		}

		/**
		 * Serves an Observe request. This method does all the necessary for
		 * observing a request. It creates a Filter by deserializing this from
		 * the <code>filterTree</code>. If <code>ID</code> is null, it generates
		 * an ID for this observation. It creates an Observer which throws the
		 * events to the subclasses method
		 * {@link #processEvent(Tree, Tree, Tree)}.
		 * 
		 * @param filterTree
		 *            The filter to perform on the client side. If this parameter
		 *            is null, no filtering will be performed.
		 * @param ID
		 *            The ID of this connection as an Atom. ID also define an
		 *            arbitrary group of connections. If the ID is null,
		 *            a unique new ID will be generated.
		 * @return If the method couldn't observe the object, an Answer with
		 *         Type Error will be returned. Otherwise, the Answer with the
		 *         ID which can be used to deobserver this will be returned.
		 */
		protected AbstractAnswer startObservation(Tree filterTree,
												  Tree ID) {
			if (observableObject == null) {
				return new AbstractAnswer("This object is not observable");
			}

			Filter filter;

			try {
				filter = filterTree == null ? Filter.EMPTY : filterTree.getAs(Filter.class);
			} catch (DeserializableException e) {
				return new AbstractAnswer("filter not deserializable", e);
			}

			synchronized (observerMap) {
				// check if we have to generate an ID
				if (ID == null) {
					int count = observerMap.size();

					do {
						ID = new LeafNode(String.valueOf(count));
						count++;
					} while (observerMap.containsKey(ID));
				}

				if(!observerMap.containsKey(ID)) {
					observerMap.put(ID, new GenericObserver(ID));
				}
				Observer<Event> observer = observerMap.get(ID);

				// register the generic Observer on the object
				observableObject.addObserver(observer,
						filter);
			}

			return new AbstractAnswer(ID);
		}

		/**
		 * Serves an Deobserve request. This method does all the necessary for
		 * deobserving a request. It parses the Filter-Tree and performs the
		 * deobservation. The method accepts a null reference
		 * for both parameters. If <code>ID</code> is null, all ever made
		 * observations for this connection will be stopped.
		 * 
		 * @param filterTree
		 *            The filter to remove or <code>null</code>.
		 * @param ID
		 *            The ID of this connection as an Atom or
		 *            <code>null</code>.
		 * @return If the method couldn't deobserve the object, an Answer with
		 *         Type <code>Error</code> will be returned. Otherwise, an
		 *         Answer of Type <code>OK</code> will be returned.
		 */
		protected AbstractAnswer stopObservation(Tree filterTree,
												 Tree ID) {
			if (observableObject == null) {
				return new AbstractAnswer("This object is not observable");
			}

			synchronized (observerMap) {
				if (ID == null) {
					// deletes all observations for this connection
					for (Observer<Event> obs : observerMap.values()) {
						observableObject.removeAllObserver(obs);
					}
					observerMap.clear();
				} else {
					// retrieve the Observer
					Observer<Event> observer = observerMap.get(ID);

					if (observer != null) { // check if the Observer is
						// registered
						if (filterTree == null) {
							// remove Observer complete
							observableObject.removeAllObserver(observer);
							observerMap.remove(ID);
						} else {
							// then remove the ID's Filter
							try {
								observableObject.removeObserver(observer,
										filterTree
												.getAs(Filter.class));
							} catch (DeserializableException e) {
								return new AbstractAnswer("filter not deserializable", e);
							}
						}
					}
				}
			}

			return new AbstractAnswer(AbstractAnswer.Type.OK);
		}

		/**
		 * Needs to be implemented by subclass and shall process the event of the
		 * given object. The content of the event needs to be send to the client.
		 * 
		 * @param exp
		 *            The expicit or implicit expression of the event.
		 * @param ID
		 *            The ID of the observation. The ID is already a tree object.
		 * @param filter
		 *            The filter of the Filter which produced the event.
		 */
		protected abstract void processEvent(Tree exp, Tree ID, Tree filter);

		/**
		 * Generates help messages for this service. Their form is similar to man
		 * messages.
		 * 
		 * @return Returns a help message describing this service and offered
		 *         methods.
		 */
		public AbstractAnswer generateHelpMessage() {
			StringBuilder sb = new StringBuilder();

			// put object description to string builder
			sb.append(new StringBuilder()
					.append("The following object is published on this socket:\n\n  ID     : ")
					.append(objectID)
					.append("\n")
					.append("  Class  : ")
					.append(object.getClass().getName())
					.append("\n")
					.append("  Object : ")
					.append(object)
					.append("\n")
					.toString());

			if (classDescriptor.getEventType() != null) {
				sb.append("  The object is observable giving events of type "
						+ classDescriptor.getEventType().getAbstractName()
						+ "\n");
			}

			if (classDescriptor.getHelpText() != null) {
				sb.append("\nhelp text: " + classDescriptor.getHelpText() + "\n");
			}

			sb.append("\nOffering the following methods:\n\n");

			// put method descriptions to string
			for (MethodDescriptor methodDescriptor : classDescriptor
					.getMethodDescriptors()) {
				sb.append("  " + methodDescriptor + "\n");
			}

			// return help message as answer
			return new AbstractAnswer(Toolbox.toUTF8Bytes(sb.toString()));
		}

		/**
		 * Generates a help message for the given method <code>methodName</code>.
		 * 
		 * @param methodName
		 *            The name of the method to create a help message for.
		 * @return If a method with the given name could be found, the method
		 *         returns an answer with the helpmessage, otherwise it returns an
		 *         answer of type error.
		 */
		public AbstractAnswer generateMethodHelp(
				String methodName) {
			boolean found = false;
			StringBuilder sb = new StringBuilder();

			for (MethodDescriptor methodDescriptor : classDescriptor
					.getMethodDescriptors()) {
				if (methodDescriptor.getName().equals(methodName)) {
					sb.append(methodDescriptor.toString(true) + "\n\n");
					found = true;
				}
			}

			if (!found) {
				return new AbstractAnswer("no method with given name found");
			}

			return new AbstractAnswer(Toolbox.toUTF8Bytes(sb.toString()));
		}
	}
}
