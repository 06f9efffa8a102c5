/*
 * Lets the user choose a bind address from the possible bind addresses plus the loopback address.
 * OK either sets up the distributed infrastructure on that address or rebinds it, depending on
 * whether the handler is named "rebind". The GUI is built in the constructor, while init only sets
 * that mode.
 */
package de.milaro.utilities.genericPublisher.gui;

import de.milaro.core.infrastructure.DistributedInfrastructure;
import de.milaro.utilities.genericPublisher.handler.InfrastructureHandler;
import de.milaro.utilities.optionparser.Handler;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;

public class SelectBindAddressDialog extends Handler.HandlerPanel {
	private boolean rebind = false;
	
	public SelectBindAddressDialog() {
		initGUI();
	}
	
	private void initGUI() {
		setLayout( new FlowLayout( FlowLayout.LEFT, 10, 10 ) );
		
		// create address selection dropdown
		final List<InetAddress> addresses = DistributedInfrastructure.getPossibleBindAddresses();
		
		// Loopback is appended last, and only when one is available.
		InetAddress loopback = DistributedInfrastructure.getLoopbackAddress();
		if ( loopback != null )
			addresses.add( loopback );
		
		final JComboBox box = new JComboBox( addresses.toArray() );
		// When an infrastructure already exists, its current bind address is preselected.
		if ( DistributedInfrastructure.getInstance() != null )
			box.setSelectedItem( DistributedInfrastructure.getInstance().getBindAddress() );
		add( box );
		
		JButton ok = new JButton( "OK" );
		ok.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				final InetAddress selectedAddress = (InetAddress) box.getSelectedItem();
				// On failure, the stack trace is printed and the dialog stays open for another
				// choice.
				try {
					if ( rebind )
						InfrastructureHandler.rebind( selectedAddress );
					else
						InfrastructureHandler.setupInfrastructure( selectedAddress );
					
					close( false );
				} catch (de.milaro.utilities.genericPublisher.Exception e1) {
					e1.printStackTrace();
				}
			}
		} );
		add( ok );
		
		JButton cancel = new JButton( "Cancel" );
		cancel.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				close( true );
			}
		} );
		add( cancel );
	}

	public void init( Handler handler ) {
		// Handler names other than "rebind" lead to a fresh infrastructure setup when OK is
		// pressed.
		rebind = handler.name.equals( "rebind" );
	}

	public void deinit() {}
	
}
