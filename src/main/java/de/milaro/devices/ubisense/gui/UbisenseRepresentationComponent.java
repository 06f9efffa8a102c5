/*
 * Shows Ubisense location tags in a Swing panel and links device events with GUI events.
 * initialize registers an observer on the device. Each location message is passed to the
 * visualisation panel, and the first sighting of a tag fires a NewSighting event with that tag's
 * mapped colour. GUI events from elsewhere change the panel (filters, trace length, colours,
 * alphas, line width) or are answered by firing events back. Information updates reload the room
 * size and colour map, and connection-status events rebuild the content on the Swing event thread.
 */
package de.milaro.devices.ubisense.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.impl.event.DeviceInformationUpdateEvent;
import de.milaro.core.gui.interfaces.NonclickablePanel;
import de.milaro.core.gui.interfaces.event.ComponentResizeEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.ubisense.server.Ubisense;
import de.milaro.devices.ubisense.server.UbisenseEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Map;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @brief represents the Ubisense real-time location system in a user interface.
 * 
 */
public class UbisenseRepresentationComponent 
	extends AbstractRepresentationComponent<Ubisense> 
	implements NonclickablePanel {
	
	private Logger LOGGER = LogManager.getLogger(UbisenseRepresentationComponent.class);
	
	private final static Color stdColor = Color.LIGHT_GRAY;

	/**
	 * Built with showDefault false, so a newly seen tag stays hidden unless its id is in the
	 * colour map or an AddToFilter event names it.
	 */
	private final UbisenseVisualisationPanel visualisation = new UbisenseVisualisationPanel(false);
	/**
	 * Holds a 1x1 placeholder until notifyInformationUpdate reads the device property.
	 * getRepresentationDimension returns this field.
	 */
	private Position roomDimension = new Position(1, 1);
	/**
	 * Stays null until the first information update, which is why the observer checks it for null
	 * before the lookup.
	 */
	private Map<String, Color> colorMap;
	
	/**
	 * Default constructor.
	 */
	public UbisenseRepresentationComponent() {
		super(100, Ubisense.class, "Ubisense");
		
		setOpaque(false);
	}
	
	@Override
	public void initialize() {
		/*
		 * We could check if any of the devices is available and assign the representative variable here
		 */
		getDevice().getDevice().addObserver(ubisenseObserver);
		setLayout(new BorderLayout());
		setPreferredSize(new Dimension(400, 400));
		rebuildGUI();
	}

	@Override
	public void close() {
		getDevice().getDevice().removeObserver(ubisenseObserver);
	}
	
	private void rebuildGUI() {
		removeAll();
		
		// The device's availability is held only while the information update runs. The finally
		// block releases it even if that update throws.
		if (getDevice().tryEnsureAvailability() == false)
			add(new JLabel("Ubisense not available"), BorderLayout.CENTER);
		else {
			try {
				// TODO invoke update of information to set the initial dimension of ubitrace
				notifyInformationUpdate();
				add(visualisation, BorderLayout.CENTER);
				
			} finally {
				getDevice().releaseAvailability();
			}
		}
		
		validate();
	}
	
	/**
	 * Wraps rebuildGUI so notifyConnectionStatus can hand it to SwingUtilities.invokeLater, which
	 * runs the rebuild on the event thread.
	 */
	private final Runnable rebuildGUI = new Runnable() {
		@Override
		public void run() {
			rebuildGUI();
		}
	};
	
	@Override
	public Position getRepresentationDimension() {
		return roomDimension;
	}
	
	
	private final Observer<UbisenseEvent> ubisenseObserver = 
			new Observer<UbisenseEvent>() {

		@Override
		public void notify(Observable<? extends UbisenseEvent> sender, UbisenseEvent event,
				Filter filter) {
			if (event.getEventType() == UbisenseEvent.Type.LOCATION_MESSAGE) {
				String id = event.getTag_id_string();
				// nextPoint returns true only for an id it has not stored yet. The NewSighting
				// event therefore fires once per tag until a Reset clears the panel.
				boolean newTag = visualisation.nextPoint(id, event.getX(), event.getY(), event.getError());
				
				if (newTag) {
					Color c = (colorMap == null) ? null : colorMap.get(id);
					if (c == null)
						c = stdColor;
					
					// notify windows that a new tag is available!
					UbiGUIEvent e = new UbiGUIEvent(UbiGUIEvent.Message.NewSighting);
					e.setId(event.getTag_id_string());
					e.setColor(c);
					
					fireEvent(e);
				}
			}
			
			// TODO discriminate between sighting & disappearing
		}
	};

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event,
			Filter filter) {
		if (event instanceof UbiGUIEvent)
			notifyUbiGUIEvent((UbiGUIEvent) event);
		else if (event instanceof DeviceInformationUpdateEvent) 
			notifyInformationUpdate();
		else if (event instanceof ConnectionStatusEvent) 
			notifyConnectionStatus((ConnectionStatusEvent) event);
	}

	/**
	 * This method applies the given UbiGUIEvent to the visualisation panel
	 * or answers the request it contains.
	 * 
	 * @param event The event to handle
	 */
	private void notifyUbiGUIEvent(UbiGUIEvent event) {
		switch (event.getMsg()) {
		case Reset:
			visualisation.reset();
			break;
		case RemoveFromFilter:
			visualisation.removeFromFilter(event.getId());
			break;
		case AddToFilter:
			visualisation.addToFilter(event.getId());
			break;
		case SetTraceLength: {
			int tlength = event.getTraceLength();
			// A negative length is ignored, but the component repaints either way.
			if (tlength >= 0)
				visualisation.setTraceLength(tlength);
			this.repaint();
			break;
		}
		case RequestSightings:
			
			// getSightings returns a copy taken under the panel's lock, so this loop fires events
			// without holding that lock. Unlike the observer's events, these carry no colour.
			Set<String> sightings = visualisation.getSightings();
			
			for (String id : sightings) {
				UbiGUIEvent sighting_event = new UbiGUIEvent(UbiGUIEvent.Message.NewSighting);
				sighting_event.setId(id);
				fireEvent(sighting_event);
			}
			break;
		case RequestTraceLength:
			UbiGUIEvent tl_event = 
					new UbiGUIEvent(UbiGUIEvent.Message.ReceiveTraceLength);
			tl_event.setTraceLength(visualisation.getTraceLength());
			
			fireEvent(tl_event);
			break;
		case ChangeColor: {
			colorMap.put(event.getId(), event.getColor());
			visualisation.setColorMap(colorMap);
			break;
		}
		case SetAlphas: {
			visualisation.setTagTraceStartAlpha(event.getStartAlpha());
			visualisation.setTagTraceEndAlpha(event.getEndAlpha());
			break;
		}
		case SetLineWidth: {
			visualisation.setTagTraceLineWidth(event.getLineWidth());
			break;
		}
		default:
			break;
		}
	}

	/**
	 * A deserialization error and a missing property both fall back to 7x7. For example, with a
	 * 400 px wide panel and a room 7 units wide, nextPoint scales x by 400/7, about 57.1 px per
	 * unit.
	 */
	private void notifyInformationUpdate() {
		try {
			roomDimension = 
					getDevice().getPropertyMap().get("room-dimension", Position.class);
		} catch (DeserializableException e) {
			roomDimension = new Position(7, 7);
			LOGGER.warn("room-dimension is no instance of Position.", e);
		}
		
		if (roomDimension == null) {
			roomDimension = new Position(7, 7);
			LOGGER.warn("room-dimension is not set properly (null).");
			
		}
		visualisation.setRoomDimension(roomDimension);
		
		// Replaces colorMap with a new one, so ChangeColor entries made earlier do not survive an
		// information update.
		colorMap = UbisenseGUIUtilities.extractColorMap(LOGGER, this);
		visualisation.setColorMap(colorMap);
		
		// Fired after the room size changes so that listeners can query getRepresentationDimension
		// again.
		fireEvent(new ComponentResizeEvent());
	}
	
	private void notifyConnectionStatus(ConnectionStatusEvent event) {
		// The event's contents are not read, and every status change triggers a full rebuild.
		SwingUtilities.invokeLater(rebuildGUI);
	}
	
}
