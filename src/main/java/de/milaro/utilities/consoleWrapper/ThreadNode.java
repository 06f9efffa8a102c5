/*
 * Node of the thread selection tree that holds a thread info or a thread group, with links to its
 * parent and child nodes.
 */
package de.milaro.utilities.consoleWrapper;

import java.util.LinkedList;

class ThreadNode
{

	public Output.ThreadInfo thread;

	public ThreadGroup group;

	public LinkedList<ThreadNode> childs = new LinkedList<ThreadNode>();

	public ThreadNode parent;

	public ThreadNode(Output.ThreadInfo thread)
	{
		this.thread = thread;
	}

	public ThreadNode(ThreadGroup group)
	{
		this.group = group;
	}
}
