/*
 * An immutable message event that stores a message object, a summary and a type, and renders them
 * on request as an embeddable Swing component. `getComponent` builds an option pane whose icon
 * matches the type. It strips the pane's buttons, lets a dialog lay the pane out, and hands back
 * that dialog's root pane. An `Object[]` message, as `ExceptionMessageEvent` supplies, is shown by
 * `JOptionPane` as stacked items.
 */
package de.milaro.core.gui.impl.event;

import de.milaro.core.gui.interfaces.event.ComponentMessageEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.plaf.basic.BasicOptionPaneUI;

public class SimpleMessageEvent implements ComponentMessageEvent {

	private final Object message;
	private final String summary;
	private final MessageType messageType;

	public SimpleMessageEvent(Object message, String summary,
			MessageType messageType) {
		this.message = message;
		this.summary = summary;
		this.messageType = messageType;
	}

	/**
	 * @see de.milaro.core.gui.interfaces.event.ComponentMessageEvent#getSummary()
	 */
	@Override
	public String getSummary() {
		return summary;
	}

	/**
	 * @see de.milaro.core.gui.interfaces.event.ComponentMessageEvent#getMessageType()
	 */
	@Override
	public MessageType getMessageType() {
		return messageType;
	}

	/**
	 * @see de.milaro.core.gui.interfaces.event.ComponentMessageEvent#getComponent()
	 */
	@Override
	public JComponent getComponent() {
		int type;
		switch (messageType) {
		case INFO:
			type = JOptionPane.INFORMATION_MESSAGE;
			break;
		case WARNING:
			type = JOptionPane.WARNING_MESSAGE;
			break;
		case ERROR:
			type = JOptionPane.ERROR_MESSAGE;
			break;
		// Unknown types show no icon.
		default:
			type = JOptionPane.PLAIN_MESSAGE;
		}

		// Buttons are removed by the UI override below anyway.
		JOptionPane pane = new JOptionPane(message, type, JOptionPane.DEFAULT_OPTION);
		pane.setUI(new BasicOptionPaneUI() {
			@Override
			protected void installComponents() {
				// Only the message area is installed, so the pane has no button row at all.
				optionPane.add(createMessageArea());
			}
		});

		// Creating the dialog wraps the option pane in a fully assembled root pane. The dialog
		// itself is only scaffolding and is disposed right after, while the root pane is returned
		// for the caller to embed.
		JDialog dialog = pane.createDialog("");

		JComponent rootPane = dialog.getRootPane();
		dialog.dispose();
		return rootPane;
	}

}
