/*
 * Builds a generic form for running a Handler: a read-only description, an optional dropdown of
 * known objects used as context, the handler's parameter inputs, and Cancel/OK buttons. init must
 * run before anything else, because initGUI reads the handler's description, context flag and
 * parameter arrays. OK validates the parameters and context, then calls handler.invoke on a
 * separate named thread. A HandlerException is shown as a stack-trace dialog. The panel closes
 * with false only once the invocation thread has started; Cancel and ESC close it with true.
 */
package de.milaro.utilities.genericPublisher.gui;

import de.milaro.core.base.type.Pair;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;
import de.milaro.utilities.genericPublisher.parameterInput.DropdownListInput;
import de.milaro.utilities.genericPublisher.parameterInput.ParameterInput;
import de.milaro.utilities.genericPublisher.parameterInput.ParameterInputPanel;
import de.milaro.utilities.optionparser.Handler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.IdentityHashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

public class DefaultHandlerDialog extends Handler.HandlerPanel {
	private Handler handler;
	/**
	 * Stays null unless the handler has context parameters; invokeHandler treats null as "no
	 * context" and passes null to the handler.
	 */
	private ParameterInput<Object> contextParameter = null;
	private ParameterInputPanel parameterPanel;
	
	/**
	 * The handler is stored before initGUI, since building the GUI reads its fields.
	 */
	public void init( final Handler handler ) {
		this.handler = handler;
		
		initGUI();
		
		// close dialog on ESC
		getInputMap( WHEN_IN_FOCUSED_WINDOW ).put(
			KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 ),
			"ESC" );
		// Registered under WHEN_IN_FOCUSED_WINDOW so ESC works even while a child input field has
		// focus; it closes the same way as Cancel.
		getActionMap().put( "ESC", new AbstractAction() {
			public void actionPerformed( ActionEvent e ) {
				close( true );
			}
		} );
	}
	
	public void deinit() {}
	
	private void initGUI() {
		setLayout( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 5, 5, 5, 5 );
		c.anchor = GridBagConstraints.CENTER;
		c.gridheight = 1;
		c.fill = GridBagConstraints.BOTH;
		
		// help text
		c.gridy = 0;
		c.gridx = 0;
		c.weighty = 0;
		c.weightx = 1;
		c.gridwidth = GridBagConstraints.REMAINDER;
		JLabel l = new JLabel();
		// A disabled, non-editable text area styled from a throwaway JLabel shows the description
		// as wrapped label-like text; setting the disabled text color keeps it from being greyed
		// out.
		JTextArea help = new JTextArea( handler.desc );
		help.setEditable( false );
		help.setEnabled( false );
		help.setLineWrap( true );
		help.setWrapStyleWord( true );
		help.setBackground( l.getBackground() );
		help.setForeground( l.getForeground() );
		help.setDisabledTextColor( l.getForeground() );
		help.setFont( l.getFont() );
		help.setBorder( BorderFactory.createEtchedBorder() );
		
		// The fixed 400x100 preferred size lets word wrapping work instead of the area widening to
		// its longest line.
		help.setPreferredSize( new Dimension( 400, 100 ) );
		help.setSize( new Dimension( 400, 100 ) );
		add( help, c );
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weighty = 0;
		c.gridwidth = 1;
		
		// object chooser
		if ( handler.hasContextParameters ) {
			// Rows advance through gridy: 0 for help, 1 for this chooser, then parameters and
			// buttons; without context parameters the parameter panel lands on row 1.
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1;
			
			// The shared object registry is copied under its lock into an IdentityHashMap, so the
			// dropdown keys objects by identity and works on a snapshot.
			IdentityHashMap<Object, String> ids = new IdentityHashMap<Object, String>();
			synchronized ( ObjectHandler.objects ) {
				for ( Pair<Object, String> e : ObjectHandler.objects.entrySet())
					ids.put( e.getFirst(), e.getSecond() );
			}
			
			contextParameter = new DropdownListInput<Object>(
				ids,
				ObjectHandler.lastObject, // default
				true
			);
			add( contextParameter.getComponent(), c );
		}
		
		// parameters
		c.fill = GridBagConstraints.BOTH;
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.weightx = 1;
		// Only the parameter row gets vertical weight, so extra height goes to the inputs.
		c.weighty = 1;
		
		parameterPanel = new ParameterInputPanel(
			handler.parameterTypes, handler.parameterNames, handler.parameterAttributes
		);
		add( parameterPanel, c );
		
		// buttons
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridy++;
		c.gridwidth = 1;
		c.weighty = 0;
		c.weightx = 0;
		JButton btn_cancel = new JButton( "Cancel" );
		btn_cancel.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				close( true );
			}
		} );
		add( btn_cancel, c );
		// Cancel sits in column 0 with no horizontal weight, and OK in column 1 takes all the
		// extra width.
		c.gridx = 1;
		c.weightx = 1;
		JButton btn_ok = new JButton( "OK" );
		btn_ok.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				// If the input is invalid, invokeHandler returns false and the dialog stays open
				// for correction.
				if ( invokeHandler() )
					close( false );
			}
		} );
		add( btn_ok, c );
	}
	
	/**
	 * Checks the input arguments and invokes the associated handler in a new thread.
	 * Warns the user if any invalid input is detected.
	 * @return true if the handler was started, false if the input was invalid
	 */
	private boolean invokeHandler() {
		// A null result means the parameter panel rejected the input, so nothing is started.
		final Object[] args = parameterPanel.checkAndGet();
		if ( args == null )
			return false;
		
		final Object contextObject;
		if ( contextParameter == null )
			contextObject = null;
		else {
			if ( !contextParameter.hasValidValue() ) {
				JOptionPane.showMessageDialog( null, "Invalid input for context parameter",
					"Invalid input", JOptionPane.ERROR_MESSAGE );
				return false;
			} else
				contextObject = contextParameter.getValue();
		}
		
		// Running the handler on its own thread keeps the Swing event thread responsive. The
		// method returns true as soon as the thread starts, so handler failures surface only
		// through the error dialog below.
		new Thread( new Runnable() {
			public void run() {
				try {
					handler.invoke( contextObject, args );
				} catch (Handler.HandlerException e) {
					// The full stack trace is rendered into a string and shown in a scrollable
					// text area under the error message.
					StringWriter sw = new StringWriter();
					e.printStackTrace( new PrintWriter( sw ) );
					Object[] msg = new Object[] {
						"Error invoking command " + handler.name,
						new JScrollPane( new JTextArea( sw.getBuffer().toString() ) )
					};
					JOptionPane.showMessageDialog( null, msg, "Error", JOptionPane.ERROR_MESSAGE );
				}
			}
		}, "HandlerDialog invoke " + handler.name ).start();
		
		return true;
	}
}
