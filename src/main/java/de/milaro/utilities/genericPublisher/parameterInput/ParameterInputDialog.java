/*
 * Dialog placing a ParameterInputPanel above Cancel and OK buttons. It reports the outcome as a
 * "GP handler gui finished" property change: FALSE for Cancel, TRUE for OK after the panel's
 * values pass validation. It does not close or dispose itself; listeners react to the event and
 * read values from the public panel.
 */
package de.milaro.utilities.genericPublisher.parameterInput;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ParameterInputDialog extends JDialog {

	public final ParameterInputPanel panel;

	public ParameterInputDialog(String title, ParameterInputPanel panel) {
		this.panel = panel;

		setTitle(title);

		initGUI();
	}

	private void initGUI() {
		setLayout(new GridBagLayout());

		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.BOTH;
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		c.weighty = 1;

		// The panel spans the full width and takes all extra space, so only it grows when the
		// dialog is resized.
		add(panel, c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy++;
		c.gridwidth = 1;
		c.weighty = 0;
		c.weightx = 0;
		JButton btn_cancel = new JButton("Cancel");
		btn_cancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// With a null old value, PropertyChangeSupport fires even if the same outcome was
				// sent before.
				ParameterInputDialog.this.firePropertyChange("GP handler gui finished", null, Boolean.FALSE);
			}
		});
		add(btn_cancel, c);
		c.gridx = 1;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		JButton btn_ok = new JButton("OK");
		btn_ok.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// checkAndGet shows an error and returns null on invalid input; then no event
				// fires and the dialog stays open. The values returned here are not kept.
				if (panel.checkAndGet() != null) {
					ParameterInputDialog.this.firePropertyChange("GP handler gui finished", null, Boolean.TRUE);
				}
			}
		});
		add(btn_ok, c);

		pack();
	}
}
