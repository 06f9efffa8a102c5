/*
 * Lists the comparison operators a filter can apply to two operands.
 */
package de.milaro.core.base.filter.operator;

import de.milaro.core.base.annotation.TypeName;

@TypeName(value = "filter-filterop")
public enum FilterOperator {
	EQUAL, NOT_EQUAL, IDENTICAL, NOT_IDENTICAL, MATCH, NOT_MATCH, LESS, LESS_EQUAL, GREATER, GREATER_EQUAL, ELEMENT_OF, NOT_ELEMENT_OF
}
