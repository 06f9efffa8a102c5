/*
 * A message event whose body pairs the caller's text with a scrollable text area holding the
 * throwable's full stack trace. The message is built before the superclass constructor stores it.
 */
package de.milaro.core.gui.impl.event;

import de.milaro.core.gui.interfaces.event.ComponentMessageEvent;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ExceptionMessageEvent extends SimpleMessageEvent {

	/**
	 * This must be static because it runs inside the `super(...)` argument, before the instance
	 * exists. The stack trace is captured as a string through a `StringWriter`.
	 */
	private static Object[] generateMessage(Object text, Throwable t) {

		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);

		return new Object[] { text,
				new JScrollPane(new JTextArea(sw.toString())) };
	}

	public ExceptionMessageEvent(Object text, Throwable t, String summary,
			ComponentMessageEvent.MessageType messageType) {
		super(generateMessage(text, t), summary, messageType);
	}
}
