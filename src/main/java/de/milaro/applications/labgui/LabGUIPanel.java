package de.milaro.applications.labgui;

import de.milaro.applications.labgui.device.LabGUIDevice;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.interfaces.DeviceRepresentationComponent;
import de.milaro.core.gui.interfaces.NonclickablePanel;
import de.milaro.core.gui.interfaces.event.ComponentResizeEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class LabGUIPanel extends JPanel implements Observer<GUIEvent> {

	private static final Logger LOGGER = LogManager.getLogger(LabGUIPanel.class);
	private static final long serialVersionUID = 8247684886653156922L;
	final LabGUIController.Location location;

	private static final int COMPONENT_MINIMUM_HEIGHT = 10;
	private static final int COMPONENT_MINIMUM_WIDTH = 10;

	private JLayeredPane layeredPane;
	private MouseEventFunnel funnel;
	private final Map<LabGUIDevice<?>, LabGUIDevice<?>.DeviceLocation> deviceLocations = new HashMap<>();
	private final Map<LabGUIDevice<?>, DeviceRepresentationComponent<?>> panels = new HashMap<>();

	String name;

	/**
	 * Create the panel.
	 */
	public LabGUIPanel(LabGUIController.Location location) {
		// A one-column GridLayout stretches the single layered pane over the whole panel. The
		// layered pane has no layout manager, so the setLocation and setSize calls on its children
		// are kept.
		super(new GridLayout(0, 1));
		this.location = location;
		this.name = location.getName();

		setPreferredSize(new Dimension(500, 500));

		layeredPane = new JLayeredPane();

		this.setOpaque(false);
		this.layeredPane.setOpaque(false);

		this.add(this.layeredPane);

		// The pixel mapping depends on getWidth() and getHeight(), so every resize recomputes all
		// positions.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				relocateAllPanels();
			}
		});

		funnel = new MouseEventFunnel(layeredPane);

		funnel.setListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent mouseEvent) {
				Component childComp = mouseEvent.getComponent();

				// The funnel is also attached to the layered pane itself, whose parent is this
				// panel; such clicks select nothing.
				if (childComp == null || childComp.getParent() == null || childComp.getParent() instanceof LabGUIPanel
						|| childComp.getParent().getParent() == null)
					return;

				// gehe eine Stufe nach oben, bis das Eltern-Objekt eine
				// LabGuiPanel ist
				while (!(childComp.getParent().getParent() instanceof LabGUIPanel)) {
					if (childComp.getParent().getParent() != null)
						childComp = childComp.getParent();
					else
						// Es war nichts aktives (Device, Room, ...)
						return;
				}

				LabGUIDevice<?> selectedDevice = null;

				// Both maps are guarded by the lock on deviceLocations, and every access to panels
				// holds it too.
				synchronized (deviceLocations) {
					// There is no break, so if several entries share the panel, the last one
					// iterated wins.
					for (Map.Entry<LabGUIDevice<?>, DeviceRepresentationComponent<?>> e : panels.entrySet()) {
						if (e.getValue() != null && e.getValue().getRepresentationPanel() == childComp)
							selectedDevice = e.getKey();
					}
				}

				if (selectedDevice != null) {
					location.setSelectedDevice(selectedDevice);
				}
			}
		});
	}

	public void addDevice(final LabGUIDevice<?> device) {
		LabGUIDevice<?>.DeviceLocation loc = device.getLocations().get(this.name);
		if (loc == null)
			return;

		// The entry is stored before relocation so the bounding box computed there already
		// includes this device. A null drc is still put into panels so updateDevice can add a
		// component later.
		synchronized (deviceLocations) {
			deviceLocations.put(device, loc);
			DeviceRepresentationComponent<?> drc = loc.getCurUsedRepresentationComponent();
			panels.put(device, drc);
			if (drc != null) {
				drc.addObserver(LabGUIPanel.this);

				layeredPane.add(drc.getRepresentationPanel());
				// Only this panel is moved; the others keep positions from the previous box until
				// relocateAllPanels runs.
				relocatePanel(drc, loc.getPosition());
			}
		}
	}

	public void updateDevice(final LabGUIDevice<?> device) {
		// Runs later on the event dispatch thread, so the device state is read when the task runs,
		// not at call time.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				synchronized (deviceLocations) {
					LabGUIDevice<?>.DeviceLocation loc = deviceLocations.get(device);
					if (loc == null)
						return;

					// FIXME: multiple locations
					DeviceRepresentationComponent<?> drc = loc.getCurUsedRepresentationComponent();
					DeviceRepresentationComponent<?> olddrc = panels.get(device);
					// Observer registration and layered-pane membership follow the current
					// representation component and change only when it is a different instance.
					// The position is re-applied every time.
					if (drc != olddrc) {
						panels.put(device, drc);

						if (olddrc != null) {
							olddrc.removeObserver(LabGUIPanel.this);
							layeredPane.remove(olddrc.getRepresentationPanel());
						}

						if (drc != null) {
							drc.addObserver(LabGUIPanel.this);
							layeredPane.add(drc.getRepresentationPanel());
						}
					}
					if (drc != null)
						relocatePanel(drc, loc.getPosition());
				}
			}
		});
	}

	public void removeDevice(LabGUIDevice<?> device) {
		synchronized (deviceLocations) {
			LabGUIDevice<?>.DeviceLocation loc = deviceLocations.get(device);
			if (loc == null)
				return;

			DeviceRepresentationComponent<?> drc = panels.get(device);
			if (drc != null) {
				drc.removeObserver(LabGUIPanel.this);
				layeredPane.remove(drc.getRepresentationPanel());
			}

			deviceLocations.remove(device);
			panels.remove(device);
		}
	}

	public void relocateAllPanels() {
		Position boundingBoxTL = new Position();
		Position boundingBoxBR = new Position();

		// TODO: multiple Positions
		// TODO: caching
		calcBoundingBox(boundingBoxTL, boundingBoxBR);
		relocateAllPanels(boundingBoxTL, boundingBoxBR);
	}

	private void relocateAllPanels(Position boundingBoxTL, Position boundingBoxBR) {
		synchronized (deviceLocations) {
			for (Map.Entry<LabGUIDevice<?>, DeviceRepresentationComponent<?>> e : panels.entrySet()) {
				if (e.getValue() != null) {
					LabGUIDevice<?>.DeviceLocation loc = deviceLocations.get(e.getKey());
					if (loc != null)
						if (loc.getPosition() != null)
							relocatePanel(e.getValue(), loc.getPosition(), boundingBoxTL, boundingBoxBR);
				}
			}
		}
	}

	private void relocatePanel(DeviceRepresentationComponent<?> drc, Position position) {
		// TODO: caching
		Position boundingBoxTL = new Position();
		Position boundingBoxBR = new Position();
		calcBoundingBox(boundingBoxTL, boundingBoxBR);
		relocatePanel(drc, position, boundingBoxTL, boundingBoxBR);
	}

	private void relocatePanel(DeviceRepresentationComponent<?> drc, Position position, Position boundingBoxTL,
			Position boundingBoxBR) {
		Position size = drc.getRepresentationDimension();

		// Without a room dimension the panel keeps its current pixel size and is centred on the
		// position.
		if (size == null) {
			Dimension screenSize = drc.getRepresentationPanel().getSize();
			int posx = getPxFromRoomCoordX(position.x, boundingBoxTL, boundingBoxBR) - screenSize.width / 2;
			int posy = getPxFromRoomCoordY(position.y, boundingBoxTL, boundingBoxBR) - screenSize.height / 2;
			drc.getRepresentationPanel().setLocation(posx, posy);
		} else {
			int left = getPxFromRoomCoordX(position.x - size.x / 2, boundingBoxTL, boundingBoxBR);
			// Because y is flipped, the upper pixel edge comes from the larger room y (position.y
			// + size.y / 2) and the lower edge from the smaller one.
			int upper = getPxFromRoomCoordY(position.y + size.y / 2, boundingBoxTL, boundingBoxBR);
			int right = getPxFromRoomCoordX(position.x + size.x / 2, boundingBoxTL, boundingBoxBR);
			int lower = getPxFromRoomCoordY(position.y - size.y / 2, boundingBoxTL, boundingBoxBR);

			drc.getRepresentationPanel().setLocation(left, upper);
			// At least 10 x 10 pixels, so very small or collapsed devices stay visible.
			drc.getRepresentationPanel().setSize(Math.max(right - left, COMPONENT_MINIMUM_WIDTH),
					Math.max(lower - upper, COMPONENT_MINIMUM_HEIGHT));
			drc.getRepresentationPanel().validate();
		}

		// The layer is the bottom z times 1000, truncated; z 1.5 with size z 1 gives layer 1000,
		// so z values closer than 0.001 can share a layer.
		layeredPane.setLayer(drc.getRepresentationPanel(),
				(int) ((position.z - (size == null ? 0 : size.z / 2)) * 1000));
	}

	private void calcBoundingBox(Position tl, Position br) {

		boolean initialized = false;
		tl.z = Double.MAX_VALUE;
		tl.y = Double.MAX_VALUE;
		tl.x = Double.MAX_VALUE;
		br.z = -Double.MAX_VALUE;
		br.y = -Double.MAX_VALUE;
		br.x = -Double.MAX_VALUE;

		synchronized (deviceLocations) {
			for (Map.Entry<LabGUIDevice<?>, LabGUIDevice<?>.DeviceLocation> e : deviceLocations.entrySet()) {
				if (e.getValue().getPosition() != null) {
					Position pos = e.getValue().getPosition();
					Position size = null;
					DeviceRepresentationComponent<?> drc = panels.get(e.getKey());
					if (drc != null)
						size = drc.getRepresentationDimension();
					if (size == null) {
						tl.x = Math.min(tl.x, pos.x);
						tl.y = Math.min(tl.y, pos.y);
						tl.z = Math.min(tl.z, pos.z);
						br.x = Math.max(br.x, pos.x);
						br.y = Math.max(br.y, pos.y);
						br.z = Math.max(br.z, pos.z);
					} else {
						tl.x = Math.min(tl.x, pos.x - size.x / 2);
						tl.y = Math.min(tl.y, pos.y - size.y / 2);
						tl.z = Math.min(tl.z, pos.z - size.z / 2);
						br.x = Math.max(br.x, pos.x + size.x / 2);
						br.y = Math.max(br.y, pos.y + size.y / 2);
						br.z = Math.max(br.z, pos.z + size.z / 2);
					}

					initialized = true;
				}
			}
		}

		// With no positioned device the box is the unit cube from 0 to 1, so the conversions
		// divide by 1 and not by an infinite span.
		if (!initialized) {
			// no devices
			tl.z = 0;
			tl.y = 0;
			tl.x = 0;
			br.z = 1;
			br.y = 1;
			br.x = 1;
			return;
		}

		// do not let zero-volume (raw) bounding box's dimensions be zero
		if (tl.x == br.x) {
			tl.x -= 0.5;
			br.x += 0.5;
		}
		if (tl.y == br.y) {
			tl.y -= 0.5;
			br.y += 0.5;
		}
		if (tl.z == br.z) {
			tl.z -= 0.5;
			br.z += 0.5;
		}

		// TODO: multiple rooms

		LOGGER.trace("calcBoundingBox: raw bounding box is (" + tl.x + "," + tl.y + " ; " + br.x + "," + br.y + ")");

		double roomWidth = br.x - tl.x;
		double roomHeight = br.y - tl.y;
		double roomRatio = roomWidth / roomHeight;
		// A panel that is not yet laid out has height 0; a ratio of 1 avoids dividing by zero.
		double panelRatio = getHeight() == 0 ? 1 : (double) getWidth() / getHeight();

		LOGGER.trace("calcBoundingBox: panel is " + getWidth() + " x " + getHeight() + " (ratio: " + panelRatio + ")");

		// Only one axis grows, so one room unit covers the same number of pixels in x and y.
		// Example: a room of 4 x 2 (ratio 2) in a 500 x 500 panel (ratio 1) gives newRoomHeight 4,
		// so tl.y and br.y each move out by 1 and the box becomes 4 x 4.
		if (panelRatio < roomRatio) {
			// panel too slim or room too wide
			double newRoomHeight = roomWidth / panelRatio;
			double extRoomHeight = (newRoomHeight - roomHeight) / 2;
			tl.y -= extRoomHeight;
			br.y += extRoomHeight;
		} else {
			// panel too oblate or room too high
			double newRoomWidth = roomHeight * panelRatio;
			double extRoomWidth = (newRoomWidth - roomWidth) / 2;
			tl.x -= extRoomWidth;
			br.x += extRoomWidth;
		}

		LOGGER.trace(
				"calcBoundingBox: extended bounding box is (" + tl.x + "," + tl.y + " ; " + br.x + "," + br.y + ")");
	}

	/**
	 * Transforms room coordinate to pixel coordinate. In room coordinates, the
	 * virtual rectangle spans from (boundingBoxTL.x, boundingBoxTL.y) to
	 * (boundingBoxBR.x, boundingBoxBR.y). In GUI coordinates, the top left
	 * corner is (0,0) and the bottom right corner is (getWidth(),
	 * getHeight()).
	 * 
	 * @param x
	 *            room x coordinate (left to right)
	 * @param boundingBoxTL
	 *            minimum corner of virtual rectangle the room is in
	 * @param boundingBoxBR
	 *            maximum corner of virtual rectangle the room is in
	 * @return x pixel coordinate related to this panel (0 at the left side)
	 */
	public int getPxFromRoomCoordX(double x, Position boundingBoxTL, Position boundingBoxBR) {
		return (int) (getWidth() * (x - boundingBoxTL.x) / (boundingBoxBR.x - boundingBoxTL.x));
	}

	/**
	 * Transforms room coordinate to pixel coordinate. In room coordinates, the
	 * virtual rectangle spans from (boundingBoxTL.x, boundingBoxTL.y) to
	 * (boundingBoxBR.x, boundingBoxBR.y). In GUI coordinates, the top left
	 * corner is (0,0) and the bottom right corner is (getWidth(),
	 * getHeight()).
	 * 
	 * @param y
	 *            room y coordinate (bottom to top)
	 * @param boundingBoxTL
	 *            minimum corner of virtual rectangle the room is in
	 * @param boundingBoxBR
	 *            maximum corner of virtual rectangle the room is in
	 * @return y pixel coordinate related to this panel (0 at the upper side)
	 */
	public int getPxFromRoomCoordY(double y, Position boundingBoxTL, Position boundingBoxBR) {
		// Room y grows upward and pixel y grows downward: boundingBoxTL.y maps to getHeight() and
		// boundingBoxBR.y maps to 0.
		return (int) (getHeight() * (1 - (y - boundingBoxTL.y) / (boundingBoxBR.y - boundingBoxTL.y)));
	}

	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
		// A representation whose dimension changes alters the bounding box, so all panels are laid
		// out again on the event dispatch thread.
		if (event instanceof ComponentResizeEvent) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					relocateAllPanels();
				}
			});
		}
	}

	/**
	 * Attach an {@link MouseListener} to an {@link java.awt.Container} and all
	 * of their descendant components. This includes future descendants which
	 * are added to the container. Components not belonging to the
	 * {@link java.awt.Container} are not affected. If the listener is removed
	 * from the container, the {@link MouseEventFunnel} is not able to remove
	 * the listener from descendants immediately, but it will only redirect
	 * events to the {@link MouseListener} as long as {@link #setListener}
	 * ({@link Container}) has been called by the user.
	 */
	public static class MouseEventFunnel implements ContainerListener {

		/** Container which listens for events */
		Container container;

		/** Listener to which all events are redirected */
		MouseListener listener;

		/**
		 * Creates a new {@link MouseEventFunnel} which adds itself to all
		 * childs of the given{@link Container}, including future childs.
		 * 
		 * @param cont
		 *            (not null)
		 */
		public MouseEventFunnel(Container cont) {
			if (cont == null)
				throw new IllegalArgumentException("null container argument");

			container = cont;
		}

		/**
		 * Uses a new listener which will replace the previous listener that was
		 * installed for this {@link MouseEventFunnel}.
		 * 
		 * @param ml
		 *            (nullable)
		 */
		public void setListener(MouseListener ml) {
			// The old listener is removed from the whole tree before the new one is attached, so
			// no component reports to both.
			if (listener != null)
				detach(container, listener);

			if (ml != null) {
				listener = ml;
				attach(container, ml);
			}
		}

		/**
		 * Gets the {@link MouseListener} which is used to receive all events
		 * from descendants. Attaching or removing listeners from the descendant
		 * components does undoes the {@link MouseEventFunnel} effect.
		 * 
		 * @return (nullable)
		 */
		public MouseListener getListener() {
			return listener;
		}

		/**
		 * Add {@link MouseListener} to a component which has just been added to
		 * the listened {@link Container}. If the listener was set previously,
		 * every new component of container hierarchy will emit the events to
		 * the {@link MouseListener}, too.
		 * 
		 * @see java.awt.event.ContainerListener#componentAdded(ContainerEvent)
		 */
		@Override
		public void componentAdded(ContainerEvent e) {
			attach(e.getChild(), listener);
		}

		/**
		 * Removes a {@link MouseListener} from a component which has just been
		 * removed from the {@link Container}. From this point in time, this
		 * component will not forward events to the {@link MouseListener}
		 * anymore.
		 * 
		 * @see java.awt.event.ContainerListener#componentRemoved(ContainerEvent)
		 */
		@Override
		public void componentRemoved(ContainerEvent e) {
			detach(e.getChild(), listener);
		}

		/**
		 * Attaches the {@link MouseListener} to the component and registers
		 * itself as a {@link ContainerListener} to descendants which are
		 * instances of subclasses of {@link Container}.
		 * 
		 * @param comp
		 *            Component to which the listener should be attached
		 * @param ml
		 *            {@link MouseListener} which gets the events
		 */
		void attach(Component comp, MouseListener ml) {

			// exclude tagged components
			if (comp instanceof NonclickablePanel)
				return;

			// A NonclickablePanel is skipped together with its whole subtree, because its children
			// are never visited.
			comp.addMouseListener(ml);

			if (comp instanceof Container) {
				Container cont = (Container) comp;
				// Registering itself on every container lets componentAdded extend the listener to
				// children added later at any depth.
				cont.addContainerListener(this);
				for (int i = 0; i < cont.getComponentCount(); i++) {
					attach(cont.getComponent(i), ml);
				}
			}
		}

		/**
		 * Removes the {@link MouseListener} to the component and stops the
		 * {@link ContainerListener} attachment to any descendants.
		 * 
		 * @param comp
		 *            Component
		 * @param ml
		 *            {@link MouseListener} to remove
		 */
		void detach(Component comp, MouseListener ml) {
			// Removing a listener that is not registered has no effect, so detaching excluded or
			// never-attached components does nothing.
			comp.removeMouseListener(ml);

			if (comp instanceof Container) {
				Container cont = (Container) comp;
				cont.removeContainerListener(this);
				for (int i = 0; i < cont.getComponentCount(); i++) {
					detach(cont.getComponent(i), ml);
				}
			}
		}

	}
}
