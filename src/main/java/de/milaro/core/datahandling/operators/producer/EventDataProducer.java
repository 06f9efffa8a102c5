/*
 * Turns events from an observable source into data items, one item per event. Each item holds
 * either the whole event or the values of its public getters and public instance fields. A nested
 * observer queues each event and releases a semaphore, and execute blocks on that semaphore before
 * taking the oldest event, so execute runs at the pace events arrive. rePrepare must run before
 * execute: it finds the getters and fields, builds the type tree if none was given, and registers
 * a new observer. cleanup unregisters that observer.
 */
package de.milaro.core.datahandling.operators.producer;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.event.TimedEvent;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.datahandling.AbstractProducer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.core.datahandling.util.Annotations;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

@Annotations.FixedOutput
public class EventDataProducer<E extends Event> extends AbstractProducer {

	private PortDescriptor<Producer, DataItem> outputPort = new PortDescriptor<Producer, DataItem>(this,
			DataItem.class);
	private Observable<E> observable;
	private Queue<E> eventQueue = new LinkedList<E>();
	private Class<E> eventClass;
	/**
	 * Holds one permit per queued event. A new one is created in each rePrepare.
	 */
	private Semaphore semaphore;
	private EventReceiver receiver;
	/**
	 * Getter methods and public fields are each sorted by name. The value order in execute and the
	 * leaf order in the type tree both follow them, with getters first.
	 */
	private Method[] getter;
	private Field[] publicMembers;
	private TypeTree typeTree;

	public EventDataProducer() {
		addOutputPort("event-data", outputPort);
	}

	public EventDataProducer(Observable<E> observable, Class<E> eventClass) {
		this(observable, eventClass, null);
	}

	public EventDataProducer(Observable<E> observable, Class<E> eventClass, TypeTree typeTree) {
		this();
		this.observable = observable;
		this.eventClass = eventClass;
		this.typeTree = typeTree;
	}

	public Class<E> getEventClass() {
		return eventClass;
	}

	public void setEventClass(Class<E> eventClass) {
		this.eventClass = eventClass;
		// The tree of the old class no longer matches; rePrepare builds one for the new class.
		typeTree = null;
		requestReset();
	}

	public TypeTree getTypeTree() {
		return typeTree;
	}

	public void setTypeTree(TypeTree typeTree) {
		this.typeTree = typeTree;
	}

	public Observable<E> getObservable() {
		return observable;
	}

	public void setObservable(Observable<E> observable) {
		// Only the old registration is removed here; the receiver is added to the new observable
		// at the next rePrepare.
		if (this.observable != null)
			this.observable.removeObserver(receiver);
		this.observable = observable;
	}

	private class EventReceiver implements Observer<E> {

		/**
		 * The queue add and the permit release happen under the queue's lock, which execute also
		 * takes when polling.
		 */
		public void notify(Observable<? extends E> sender, E obj, Filter filter) {
			synchronized (eventQueue) {
				eventQueue.add(obj);
				semaphore.release();
			}
		}
	}

	@Override
	public void rePrepare() {
		if (eventClass != null) {
			LinkedList<Method> methodes = new LinkedList<Method>();
			for (Method m : eventClass.getMethods()) {
				int modifier = m.getModifiers();
				// A getter here is a public method named get plus at least one more character,
				// with no parameters and a non-void return. getMethods includes inherited methods,
				// so getClass also qualifies.
				if (Modifier.isPublic(modifier) && m.getName().startsWith("get") && m.getName().length() != 3
						&& !m.getReturnType().equals(void.class) && m.getParameterTypes().length == 0)
					methodes.add(m);
			}
			getter = methodes.toArray(new Method[methodes.size()]);
			Arrays.sort(getter, new Comparator<Method>() {

				@Override
				public int compare(Method o1, Method o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});

			LinkedList<Field> members = new LinkedList<Field>();
			for (Field f : eventClass.getFields())
				if (Modifier.isPublic(f.getModifiers()) && !Modifier.isStatic(f.getModifiers()))
					members.add(f);
			publicMembers = members.toArray(new Field[members.size()]);
			Arrays.sort(publicMembers, new Comparator<Field>() {

				@Override
				public int compare(Field o1, Field o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});

			if (typeTree == null) {
				TypeTree[] firstOrderSubtrees = new TypeTree[getter.length + publicMembers.length];
				for (int i = 0; i < getter.length; i++)
					firstOrderSubtrees[i] = new TypeLeaf("public getter: " + getter[i].getName(),
							getter[i].getReturnType(), TypeLeaf.DataType.UNKNOWN, null, null);
				for (int i = 0; i < publicMembers.length; i++)
					firstOrderSubtrees[getter.length + i] = new TypeLeaf("public member: " + publicMembers[i].getName(),
							publicMembers[i].getType(), TypeLeaf.DataType.UNKNOWN, null, null);
				typeTree = new TypeNode("event data", firstOrderSubtrees);
			}
		} else {
			getter = null;
			publicMembers = null;
			// Without an event class, the whole event is one value, described by a single Object
			// leaf.
			typeTree = new TypeLeaf("Event", Object.class, TypeLeaf.DataType.TEXT, null, null);
		}
		// A new receiver and semaphore are made on each call, so permits left from earlier runs
		// are discarded.
		receiver = new EventReceiver();
		semaphore = new Semaphore(0);
		observable.addObserver(receiver);
	}

	@Override
	public long execute() {
		if (!outputPort.isAvailable())
			return 0;
		E event = null;
		try {
			// Blocks until the observer has released a permit. An interrupt returns without
			// sending anything.
			semaphore.acquire();
			synchronized (eventQueue) {
				event = eventQueue.poll();
			}
		} catch (InterruptedException e1) {
			return 0;
		}
		// The permit count matches the queue size, so a null here comes from a null event passed
		// to the observer, and it is forwarded as the end of input.
		if (event == null) {
			outputPort.setData(null);
			return 0;
		}
		if (getter == null) {
			outputPort.setData(new DataItem(System.currentTimeMillis(), event));
			return 0;
		}

		Object[] values = new Object[getter.length + publicMembers.length];
		// If a getter throws, the event is dropped and nothing is sent for it.
		try {
			for (int i = 0; i < getter.length; i++)
				values[i] = getter[i].invoke(event, (Object[]) null);
			for (int i = 0; i < publicMembers.length; i++)
				values[getter.length + i] = publicMembers[i].get(event);
			// TimedEvent items keep the event's own time; all other events are stamped with the
			// current time.
			if (event instanceof TimedEvent)
				outputPort.setData(new DataItem(((TimedEvent) event).getEventMillis(), values));
			else
				outputPort.setData(new DataItem(System.currentTimeMillis(), values));
		} catch (IllegalArgumentException e) {
			// should not occur because the getter-method was checked during
			// rePrepare()
		} catch (IllegalAccessException e) {
			// should not occur because the getter-method was checked during
			// rePrepare()
		} catch (InvocationTargetException e) {
		}

		return 0;
	}

	@Override
	public void cleanup() {
		observable.removeObserver(receiver);
	}

	@Override
	protected TypeTree produceTypeTree(PortDescriptor<? extends Producer, ?> portDescriptor) {
		return typeTree;
	}

	@Override
	public void start() {
	}
}
