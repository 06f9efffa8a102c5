/*
 * Declares an empty handler category named Middleware, with no handler methods.
 */
package de.milaro.utilities.genericPublisher.handler;

import de.milaro.utilities.optionparser.Handler.HandlerCategory;

@HandlerCategory(name = "Middleware")
public class Middleware {
}
