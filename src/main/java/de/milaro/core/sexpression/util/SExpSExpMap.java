package de.milaro.core.sexpression.util;

import de.milaro.core.sexpression.SExpression;

import java.util.HashMap;

/**
 * A very simple map from S-Expressions to S-Expressions.
 *
 */
public class SExpSExpMap extends HashMap<SExpression,SExpression> {

	/**
	 * Fixed serial version, since the map adds no state of its own.
	 */
	private static final long serialVersionUID = 1L;
}
