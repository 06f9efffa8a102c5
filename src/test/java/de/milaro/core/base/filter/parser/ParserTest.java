/*
 * Tests the filter-string Parser: a parsed filter is matched against RoomEvent values, and filters
 * built in code print and parse back equal. It also checks that operators group by precedence and
 * that malformed strings throw IOException. RoomEvent supplies the Level and Room properties
 * through its getters, which $Level and $Room in filter strings read.
 */
package de.milaro.core.base.filter.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.milaro.core.base.abstracttree.parser.SExpressionParser;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.filter.operator.FilterOperator;

import java.io.IOException;

import org.junit.Test;

public class ParserTest {
	public static class RoomEvent implements Event {
		private final int level;
		private final String room;
		
		public RoomEvent(int level, String room) {
			this.level = level;
			this.room = room;
		}
		
		public int getLevel() {
			return level;
		}
		
		public String getRoom() {
			return room;
		}
	}
	
	@Test
	public void filterStringParsedAndMatchedAgainstEvent() throws Exception {
		// Level 5 in office passes both parts. Level 5 in lab fails the negated membership test.
		// Level 2 fails $Level >= 3.
		Filter f = Parser.parse("$Level >= 3 && !($Room ∈ (\"lab\" \"hall\"))");
		
		assertTrue(f.matchesEvent(new RoomEvent(5, "office"), "sensor"));
		assertFalse(f.matchesEvent(new RoomEvent(5, "lab"), "sensor"));
		assertFalse(f.matchesEvent(new RoomEvent(2, "office"), "sensor"));
	}
	
	@Test
	public void printedFiltersParseToEqualFilters() throws Exception {
		Filter[] filters = {
				Filter.conjunction(Filter.compare(FilterOperator.EQUAL, "a", SExpressionParser.parseUTF8("1")),
						Filter.negate(Filter.keyExists("b")), Filter.compare1(FilterOperator.LESS, "c", "d", "dev")),
				Filter.implication(Filter.compare(FilterOperator.ELEMENT_OF, "x", SExpressionParser.parseUTF8("(1 (2 3))")),
						Filter.compare(FilterOperator.MATCH, SExpressionParser.parseUTF8("(on ?)"), "y")),
				Filter.EMPTY };
		
		for (Filter f : filters) {
			// The printed form is the assertion message, so a failure shows which string did not
			// parse back equal.
			assertEquals(f.toString(), f, Parser.parse(f.toString()));
		}
	}
	
	@Test
	public void operatorsBindByPrecedence() throws Exception {
		// && binds tighter than ||, and => groups to the right
		assertEquals(Parser.parse("($a = 1 || ($b = 2 && $c = 3))"), Parser.parse("$a = 1 || $b = 2 && $c = 3"));
		assertEquals(Parser.parse("($a = 1 => ($b = 2 => $c = 3))"), Parser.parse("$a = 1 => $b = 2 => $c = 3"));
		// The <%name%> form names an operator by a word; less_equal must parse the same as <=.
		assertEquals(Parser.parse("$a <= 1"), Parser.parse("$a <%less_equal%> 1"));
	}
	
	@Test
	public void malformedFiltersAreRejected() {
		// Cases: missing right operand, missing left operand, an unmatched closing parenthesis, an
		// unclosed opening parenthesis, and a trailing &&.
		for (String s : new String[] { "$a =", "= 1", "$a = 1 )", "($a = 1", "$a = 1 && " }) {
			try {
				Parser.parse(s);
				// fail throws AssertionError, which the IOException catch does not catch, so a
				// string that is accepted fails the test.
				fail("accepted " + s);
			} catch (IOException e) {
				// expected
			}
		}
	}
}
