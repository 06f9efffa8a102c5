/*
 * Draws a projector as an on or off image, scaled to the component's size. initialize loads both
 * images and calls refresh, which picks the image from the current power and registers one
 * listener on the projector; the listener then swaps the image when an event lists "Power" among
 * its changed properties. A connected ConnectionStatusEvent reruns refresh, and close sets a flag
 * that silences the listener and detaches it from the observed projector.
 */
package de.milaro.devices.projectors.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.projectors.Projector;
import de.milaro.devices.projectors.ProjectorEvent;

import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ProjectorRepresentationComponent extends AbstractRepresentationComponent<Projector> {
  private static final long serialVersionUID = -3431463359455035413L;

  private Image projectorON;

  private Image projectorOFF;

  public ProjectorRepresentationComponent() {
    super(100, Projector.class, "Projector Representation");
  }

  /**
   * Stays null until a refresh succeeds; until then paint draws nothing beyond the superclass.
   */
  private Image selected = null;

  private ProjectorEventListener listener;

  private Projector observedProjector;

  /**
   * Volatile so the flag set by close is seen by the listener on whatever thread delivers events;
   * once set, events are ignored.
   */
  private volatile boolean closed;

  @Override
  public void initialize() {
    try {
      projectorON = ImageIO.read(getClass().getResource("ProjectorON.gif"));
      projectorOFF = ImageIO.read(getClass().getResource("ProjectorOFF.gif"));
    } catch (IOException e) {
      // A failed image read is rethrown unchecked, so initialize cannot finish without both
      // images.
      throw new UnsupportedOperationException(e);
    }
    setOpaque(false);

    refresh();
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);
    if (selected != null) {
      g.drawImage(selected, 0, 0, getWidth(), getHeight(), null);
    }
  }

  @Override
  public Position getRepresentationDimension() {
    return new Position(0.4, 0.4);
  }

  @Override
  public boolean isApplicableForRepresenting(Class<?> clazz) {
    return Projector.class.isAssignableFrom(clazz);
  }

  private class ProjectorEventListener implements Observer<ProjectorEvent> {

    @Override
    public void notify(final Observable<? extends ProjectorEvent> sender, final ProjectorEvent event, final Filter filter) {
      if (closed) {
        return;
      }
      String[] changedStates = event.getChangedStateProperties();
      // Only a "Power" entry changes the image, and any power value other than "on" shows the off
      // image, yet repaint runs for every event.
      for (String state : changedStates) {
        if (state.equals("Power")) {
          if ("on".equals(event.getPower())) {
            selected = projectorON;
          } else {
            selected = projectorOFF;
          }
        }
      }
      repaint();
    }

  }

  /**
   * Does nothing unless the device can be made available, and availability is always released
   * afterwards. The one listener is registered once per projector instance.
   */
  private void refresh() {
    if (!getDevice().tryEnsureAvailability()) {
      return;
    }
    try {
      if (listener == null) {
        listener = new ProjectorEventListener();
      }
      if ("on".equals(getDevice().getDevice().getPower())) {
        selected = projectorON;
      } else {
        selected = projectorOFF;
      }
      Projector projector = getDevice().getDevice();
      // Comparing with the last observed instance keeps a repeated refresh, e.g. after each
      // reconnect, from adding the listener twice to the same projector.
      if (projector != observedProjector) {
        projector.addObserver(listener);
        observedProjector = projector;
      }
    } finally {
      getDevice().releaseAvailability();
    }
  }

  @Override
  public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
    // Only connection-up events trigger a refresh; disconnects and other GUI events leave the
    // image as it is.
    if (!(event instanceof ConnectionStatusEvent)) {
      return;
    }
    if (!((ConnectionStatusEvent) event).isConnected()) {
      return;
    }
    refresh();
  }

  @Override
  public void close() {
    closed = true;
    if (observedProjector != null) {
      observedProjector.removeObserver(listener);
      observedProjector = null;
    }
  }
}
