/*
 * Exercises core base pieces on small inputs: S-expression round trips, objects turned into trees
 * and back, and method invocation from an S-expression. It also covers filters on lamp events and
 * on trees, observer notification filtered by a property, and an example event. Counter is the
 * target of the invocation test. Each test builds its own objects, so the tests share no state.
 */
package de.milaro.core.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.InnerNode;
import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.event2.example.MyEvent;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.operator.FilterOperator;
import de.milaro.core.base.serialization.SerializerHelper;
import de.milaro.core.base.type.MethodReturnValue;
import de.milaro.devices.eib.devices.Lamp;
import de.milaro.meta.fakelab.SimpleLamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CoreBaseTest {
	/**
	 * add stores and returns the sum while reset returns nothing, giving invokeObjectMethod both a
	 * value result and a void result.
	 */
	public static class Counter {
		private int value;
		
		public int add(int a, int b) {
			value = a + b;
			return value;
		}
		
		public void reset() {
			value = 0;
		}
	}
	
	@Test
	public void sExpressionParsedAndWrittenBack() throws Exception {
		// Three elements: the symbol lamp, the list (on 1) and the quoted string. The next
		// assertion counts them.
		Tree t = SExpressionParser.parseUTF8("(lamp (on 1) \"a b\")");
		
		assertEquals(3, ((InnerNode)t).getNumberOfSubTrees());
		
		// Writing and parsing again must give an equal tree, and the quoted string must come back
		// as one node with its space.
		Tree again = SExpressionParser.parse(SExpressionWriter.writeSExpression(t));
		
		assertEquals(t, again);
		assertEquals("a b", ((InnerNode)again).getSubTree(2).getAsString());
	}
	
	@Test
	public void objectTurnedIntoTreeAndBack() throws Exception {
		int[] back = Tree.fromObject(new int[] {1, 2, 3}).getAs(int[].class);
		
		assertEquals(Arrays.toString(new int[] {1, 2, 3}), Arrays.toString(back));
		assertEquals(Integer.valueOf(7), Tree.fromObject(7).getAs(Integer.class));
		assertEquals("x y", Tree.fromObject("x y").getAs(String.class));
	}
	
	@Test
	public void wholeDoubleReadsBackAsDouble() throws Exception {
		// 3.0 is a whole number, yet reading it back as Object must still give a Double, not an
		// Integer.
		assertEquals(Double.valueOf(3.0), Tree.fromObject(3.0).getAs(Object.class));
	}
	
	@Test
	public void methodInvokedFromSExpression() throws Exception {
		Counter c = new Counter();
		ClassDescriptor cd = new ClassDescriptor(Counter.class);
		
		// The S-expression names the method and its arguments: (add 2 3) calls add(2, 3) and gives
		// 5. A bare symbol such as reset calls the no-argument method, whose result is void.
		MethodReturnValue r = SerializerHelper.invokeObjectMethod(c, cd, SExpressionParser.parseUTF8("(add 2 3)"),
				getClass().getClassLoader(), null);
		
		assertFalse(r.isVoid());
		assertEquals(5, ((Integer)r.getObject()).intValue());
		assertTrue(SerializerHelper.invokeObjectMethod(c, cd, SExpressionParser.parseUTF8("reset"),
				getClass().getClassLoader(), null).isVoid());
	}
	
	@Test
	public void filterMatchesEventByProperty() throws Exception {
		// GREATER compares the event's DimValue with 0.3: 0.5 passes and 0.2 fails. EMPTY accepts
		// any event, and negate flips the result for 0.5.
		Filter f = Filter.compare(FilterOperator.GREATER, "DimValue", Tree.fromObject(0.3f));
		
		assertTrue(f.matchesEvent(new Lamp.Event(0.5f, true, Lamp.Event.Type.DimValue), "lamp"));
		assertFalse(f.matchesEvent(new Lamp.Event(0.2f, true, Lamp.Event.Type.DimValue), "lamp"));
		assertTrue(Filter.EMPTY.matchesEvent(new Lamp.Event(0.2f, true, Lamp.Event.Type.DimValue), "lamp"));
		assertFalse(Filter.negate(f).matchesEvent(new Lamp.Event(0.5f, true, Lamp.Event.Type.DimValue), "lamp"));
	}
	
	@Test
	public void notEqualTreesFilterByOperator() throws Exception {
		Tree t = SExpressionParser.parseUTF8("(a b)");
		Lamp.Event e = new Lamp.Event(0.5f, true, Lamp.Event.Type.DimValue);
		
		// A tree compared with itself: EQUAL holds and NOT_EQUAL fails.
		assertTrue(Filter.compare(FilterOperator.EQUAL, t, t).matchesEvent(e, "lamp"));
		assertFalse(Filter.compare(FilterOperator.NOT_EQUAL, t, t).matchesEvent(e, "lamp"));
	}
	
	@Test
	public void observerNotifiedOnlyForMatchingEvents() throws Exception {
		final List<Float> seen = new ArrayList<Float>();
		final List<Object> senders = new ArrayList<Object>();
		SimpleLamp lamp = new SimpleLamp();
		// on, so that each dim value below fires one event
		lamp.setPowerStatus(true);
		Observer<Lamp.Event> observer = new Observer<Lamp.Event>() {
			@Override
			public void notify(Observable<? extends Lamp.Event> s, Lamp.Event event, Filter filter) {
				senders.add(s);
				seen.add(event.getDimValue());
			}
		};
		
		// Only 0.8 passes the filter; 0.1 is filtered out. 1.0 is set after removal with an equal
		// but separately built filter, so removal must match filters by equality rather than
		// identity.
		lamp.addObserver(observer, Filter.compare(FilterOperator.GREATER, "DimValue", Tree.fromObject(0.3f)));
		lamp.setDimValue(0.8f);
		lamp.setDimValue(0.1f);
		lamp.removeObserver(observer, Filter.compare(FilterOperator.GREATER, "DimValue", Tree.fromObject(0.3f)));
		lamp.setDimValue(1.0f);
		
		assertEquals(Arrays.asList(0.8f), seen);
		// The observer receives the lamp itself as the observable.
		assertSame(lamp, senders.get(0));
	}

	@Test
	public void exampleEventReportsNoChangedProperty() {
		assertTrue(new MyEvent().getEventTypes().isEmpty());
	}
}
