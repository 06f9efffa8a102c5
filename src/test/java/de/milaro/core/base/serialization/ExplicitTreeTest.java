/*
 * Checks that values turned into trees by Tree.fromObject with its flag set to true read back
 * equal. The values are an event type, plus enums, lists, maps, the empty filter and positions.
 * DoorEvent is read back through its deserialization constructor, whose parameters are named
 * EventType and Where. Its equals compares both the event type and the place, so read-back
 * equality checks each of them.
 */
package de.milaro.core.base.serialization;

import static org.junit.Assert.assertEquals;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.Position;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ExplicitTreeTest {
	public enum DoorState {
		OPEN, CLOSED
	}
	
	/** an event as the devices define them; its type name is mapped in src/test/resources */
	@TypeName("test-door-event")
	public static class DoorEvent extends AbstractTypedEvent<DoorState> {
		private final Pair<String, Position> where;
		
		@DeserializationConstructor
		public DoorEvent(@P("EventType") DoorState state, @P("Where") Pair<String, Position> where) {
			super(state);
			this.where = where;
		}
		
		public Pair<String, Position> getWhere() {
			return where;
		}
		
		@Override
		public boolean equals(Object o) {
			// Uses == for the enum type and equals for the pair. hashCode uses only the pair,
			// which stays consistent with this.
			return o instanceof DoorEvent && ((DoorEvent) o).getEventType() == getEventType() && ((DoorEvent) o).where.equals(where);
		}
		
		@Override
		public int hashCode() {
			return where.hashCode();
		}
	}
	
	@Test
	public void eventWithEnumAndPairSentAsExplicitTreeReadsBackEqual() throws Exception {
		DoorEvent e = new DoorEvent(DoorState.OPEN, new Pair<String, Position>("lab", new Position(1, 2, 3)));
		
		// as it crosses the network: written, parsed again, read back
		Tree sent = SExpressionParser.parse(SExpressionWriter.writeSExpression(Tree.fromObject(e, true)));
		
		assertEquals(e, sent.getAs(DoorEvent.class));
		// Reading as Object gives no target class, so the tree itself must carry enough to come
		// back as an equal DoorEvent.
		assertEquals(e, sent.getAs(Object.class));
	}
	
	@Test
	public void explicitFormsReadBack() throws Exception {
		List<Integer> list = Arrays.asList(1, 2, 3);
		Map<String, Integer> map = new HashMap<String, Integer>();
		map.put("a", 1);
		
		assertEquals(DoorState.CLOSED, Tree.fromObject(DoorState.CLOSED, true).getAs(DoorState.class));
		assertEquals(list, Tree.fromObject(list, true).getAs(List.class));
		// Read as Object, the tree still gives back a list equal to the original.
		assertEquals(list, Tree.fromObject(list, true).getAs(Object.class));
		assertEquals(map, Tree.fromObject(map, true).getAs(Map.class));
		// The empty filter must also survive this trip and read back equal to Filter.EMPTY.
		assertEquals(Filter.EMPTY, Tree.fromObject(Filter.EMPTY, true).getAs(Filter.class));
		assertEquals(new Position(4, 5), Tree.fromObject(new Position(4, 5), true).getAs(Position.class));
	}
}
