/*
 * Lets the user publish known objects under the publish types offered by PublishHandler, and
 * unpublish them. There are three columns: the object list, one button per publish type with an
 * unpublish button at the bottom, and the published device IDs belonging to the selected objects.
 * init builds the GUI, registers three task handlers with GenericPublisher for publish, unpublish
 * and object-creation events, and fills the ID list. deinit unregisters the same three handlers,
 * so the two calls must be paired. objectSelected rebuilds the right-hand list from
 * PublishHandler.pddObjects and keeps the previous selection.
 */
package de.milaro.utilities.genericPublisher.gui;

import de.milaro.core.base.infrastructure.PublishedDeviceDescription;
import de.milaro.core.base.type.Pair;
import de.milaro.utilities.genericPublisher.GenericPublisher;
import de.milaro.utilities.genericPublisher.TaskHandler;
import de.milaro.utilities.genericPublisher.handler.ObjectHandler;
import de.milaro.utilities.genericPublisher.handler.PublishHandler;
import de.milaro.utilities.genericPublisher.parameterInput.DropdownListInput;
import de.milaro.utilities.genericPublisher.parameterInput.ParameterInputDialog;
import de.milaro.utilities.genericPublisher.parameterInput.ParameterInputPanel;
import de.milaro.utilities.optionparser.Handler;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PublishHandlerDialog extends Handler.HandlerPanel {
	private DropdownListInput<Object> contextParameter;
	private JList list_published;
	private DefaultListModel model_published;
	
	/**
	 * Renderes the cells in the published devices list by resolving IDs to detailed descriptions
	 * using the knowledge of the PublishHandler class.
	 *
	 */
	private static class PDDCellRenderer extends DefaultListCellRenderer {
		public PDDCellRenderer() {}
		
		/**
		 * Values that are not Strings, and IDs absent from pddIDs, keep the default text. An ID
		 * mapped to null shows as pending; otherwise the type and port are appended. For example,
		 * ID "d1" with type "T" and port 4711 renders as "d1 - T Port: 4711".
		 */
		public Component getListCellRendererComponent (JList list, Object value, int index, 
				boolean isSelected, boolean cellHasFocus ) {
			super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus);
			
			if ( !(value instanceof String) )
				return this;
			
			String id = (String) value;
			
			// determine object and type string
			final PublishedDeviceDescription pdd;
			// containsKey followed by get, both under the lock, tells an unknown ID apart from a
			// known ID whose description is still null.
			synchronized ( PublishHandler.pddIDs ) {
				if ( !PublishHandler.pddIDs.containsKey( id ) )
					return this;
				pdd = PublishHandler.pddIDs.get( id );
			}
			StringBuilder s = new StringBuilder( id );
			s.append( " - " );
			if ( pdd == null )
				s.append( "pending" );
			else {
				s.append( pdd.getType() );
				s.append( " Port: " ).append( pdd.getPort() );
			}
			
			setText( s.toString() );
			return this;
		}
	}
	
	/**
	 * Rebuilds the published-ID list on publish and unpublish events; the task name and arguments
	 * are ignored.
	 */
	private final TaskHandler updatePDD = new TaskHandler() {
		public Object run( String task, Object... args ) {
			objectSelected();
			return null;
		}
	};
	
	/**
	 * Takes a fresh identity-keyed snapshot of the object registry under its lock and replaces the
	 * items in the object list.
	 */
	private final TaskHandler updateObjects = new TaskHandler() {
		public Object run( String task, Object... args ) {
			IdentityHashMap<Object, String> ids;
			synchronized ( ObjectHandler.objects ) {
				ids = new IdentityHashMap<Object, String>();
				for ( Pair<Object, String> e : ObjectHandler.objects.entrySet())
					ids.put( e.getFirst(), e.getSecond() );
			}
			contextParameter.setItems( ids );
			return null;
		}
	};
	
	public PublishHandlerDialog() {}
	
	/**
	 * The GUI is built before registering handlers, so the callbacks always find contextParameter
	 * and list_published set; the final objectSelected fills the initial ID list.
	 */
	public void init( Handler handler ) {
		initGUI();
		
		GenericPublisher.registerTaskHandler( "published object", updatePDD );
		GenericPublisher.registerTaskHandler( "unpublished object", updatePDD );
		GenericPublisher.registerTaskHandler( "created new object", updateObjects );
		
		objectSelected();
	}
	
	/**
	 * Removes exactly the registrations made in init; without this, GenericPublisher would keep
	 * calling into this panel.
	 */
	public void deinit() {
		GenericPublisher.unregisterTaskHandler( "published object", updatePDD );
		GenericPublisher.unregisterTaskHandler( "unpublished object", updatePDD );
		GenericPublisher.unregisterTaskHandler( "created new object", updateObjects );
	}
	
	private void initGUI() {
		setLayout( new GridBagLayout() );
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets( 5, 5, 5, 5 );
		c.anchor = GridBagConstraints.CENTER;
		c.gridwidth = 1;
		
		// object chooser
		c.gridx = 0;
		c.gridy = 0;
		// Column 0 holds the object list spanning all rows, column 1 stacks the buttons, and
		// column 2 holds the published list; the two lists share the width equally.
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		c.weightx = 0.5;
		c.fill = GridBagConstraints.BOTH;
		
		IdentityHashMap<Object, String> ids;
		synchronized ( ObjectHandler.objects ) {
			ids = new IdentityHashMap<Object, String>();
			for ( Pair<Object, String> e : ObjectHandler.objects.entrySet())
				ids.put( e.getFirst(), e.getSecond() );
		}
		contextParameter = new DropdownListInput<Object>( ids, ObjectHandler.lastObject, false );
		add( contextParameter.getList(), c );
		// Any selection change in the object list refreshes the published IDs shown on the right.
		contextParameter.getList().addListSelectionListener( new ListSelectionListener() {
			public void valueChanged( ListSelectionEvent e ) {
				objectSelected();
			}
		} );
		
		// buttons
		c.gridx++;
		c.gridy = 0;
		c.gridheight = 1;
		c.weighty = 0;
		c.weightx = 0;
		c.fill = GridBagConstraints.HORIZONTAL;
		for ( final PublishHandler.PublishTypeDescription ptd : PublishHandler.getPublishTypes() ) {
			JButton btn = new JButton( ptd.toString() );
			btn.addActionListener(new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					publish( ptd );
				}
			} );
			add( btn, c );
			c.gridy++;
		}
		
		// With weighty 1 and south anchoring, the unpublish button absorbs the remaining height
		// and sits at the bottom of the button column.
		c.anchor = GridBagConstraints.SOUTH;
		c.weighty = 1;
		JButton btn = new JButton( "unpublish" );
		btn.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				unpublish();
			}
		} );
		add( btn, c );
		
		// published devices
		c.gridx++;
		c.anchor = GridBagConstraints.CENTER;
		c.gridy = 0;
		c.gridheight = GridBagConstraints.REMAINDER;
		c.weighty = 1;
		c.weightx = 0.5;
		c.fill = GridBagConstraints.BOTH;
		
		list_published = new JList();
		list_published.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		list_published.setCellRenderer( new PDDCellRenderer() );
		add( new JScrollPane( list_published ), c );
	}
	
	/**
	 * For each selected object in order, every pddObjects entry is scanned and matched by identity
	 * (==), so IDs appear grouped per object. IDs selected before the rebuild are reselected by
	 * value. For example, a previous selection of "a" and a new model of ["b","a"] give indices
	 * [1].
	 */
	private void objectSelected() {
		List<Object> objects = contextParameter.getValues();
		// The selection is read before the model is replaced, because setModel clears it.
		List<Object> selected = Arrays.asList( list_published.getSelectedValues() );
		ArrayList<Integer> indices = new ArrayList<Integer>();
		
		model_published = new DefaultListModel();
		
		// pddObjects is iterated while holding PublishHandler.pddMonitor.
		synchronized ( PublishHandler.pddMonitor ) {
			for ( Object o : objects ) {
				for ( Map.Entry<String, Object> e : PublishHandler.pddObjects.entrySet() )
					if ( e.getValue() == o ) {
						int index = model_published.size();
						model_published.addElement( e.getKey() );
						if ( selected.contains( e.getKey() ) )
							indices.add( index );
					}
			}
		}
		
		// setSelectedIndices needs an int array, so the collected indices are unboxed here.
		int[] indices_ = new int[indices.size()];
		for ( int i=0; i < indices_.length; i++ )
			indices_[i] = indices.get(i);
		
		list_published.setModel( model_published );
		list_published.setSelectedIndices( indices_ );
	}
	
	/**
	 * Calls for input of the publish parameters and calls PublishHandler.publish after acquiring them
	 * @param ptd PublishTypeDescription to use
	 */
	private void publish( final PublishHandler.PublishTypeDescription ptd ) {
		// Does nothing when no object is chosen. The object's ID is read under the registry lock
		// only to build the dialog title.
		final Object o = contextParameter.getValue();
		if ( o == null )
			return;
		String id;
		synchronized ( ObjectHandler.objects ) {
			id = ObjectHandler.objects.getRight( o );
		}
		
		// dialog for parameters
		final ParameterInputPanel panel = new ParameterInputPanel(
				ptd.getParameterTypes(), ptd.getParameterNames(), ptd.getParameterAttributes() );
		final ParameterInputDialog dialog = new ParameterInputDialog(
			"Publish " + id + " " + ptd.getType(),
			panel
		);
		dialog.addPropertyChangeListener( "GP handler gui finished", new PropertyChangeListener() {
			public void propertyChange( PropertyChangeEvent evt ) {
				dialog.dispose();
				
				// The event's new value is a Boolean; false means the dialog was aborted, so
				// nothing is published.
				if ( !(Boolean) evt.getNewValue() )
					return;
				PublishHandler.publish( o, ptd.getType(), panel.checkAndGet() );
			}
		} );
		dialog.setVisible( true );
	}
	
	/**
	 * Unpublishes the selected device description(s)
	 */
	private void unpublish() {
		// Each selected published ID is unpublished in turn; null entries are skipped.
		Object[] pddIDs = list_published.getSelectedValues();
		
		for ( Object pddID : pddIDs )
			if ( pddID != null )
				PublishHandler.unpublish( (String) pddID );
	}
}
