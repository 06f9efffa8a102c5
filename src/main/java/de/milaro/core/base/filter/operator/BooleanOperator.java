/*
 * Lists the boolean connectives that join filter conditions.
 */
package de.milaro.core.base.filter.operator;

import de.milaro.core.base.annotation.TypeName;

@TypeName(value = "filter-boolop")
public enum BooleanOperator {
	AND, OR, XOR, IMPLIES, IFF
}
