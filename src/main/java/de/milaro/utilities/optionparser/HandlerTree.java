package de.milaro.utilities.optionparser;

import de.milaro.utilities.optionparser.Handler.Category;

import java.util.ArrayList;

/**
 * A node of the tree of handler categories: the handlers of one category and its sub-categories.
 * The root has no category and no handlers. Trees sort by their category.
 */
public class HandlerTree implements Comparable<HandlerTree> {
	public final Category category;
	
	public final ArrayList<Handler> handlers;
	
	public final ArrayList<HandlerTree> categories = new ArrayList<HandlerTree>();
	
	public HandlerTree(Category category, ArrayList<Handler> handlers) {
		this.category = category;
		this.handlers = handlers;
	}
	
	@Override
	public int compareTo(HandlerTree o) {
		return category.compareTo(o.category);
	}
}
