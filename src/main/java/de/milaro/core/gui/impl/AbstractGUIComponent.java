package de.milaro.core.gui.impl;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.gui.device.Device;
import de.milaro.core.gui.impl.event.DeviceInformationUpdateEvent;
import de.milaro.core.gui.interfaces.GUIComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base implementation for {@link GUIComponent}s.
 * <p/>
 * This class provides basic functionality for {@link GUIComponent}s, namely observer and filter management and
 * loading of a background image whose URL is read from the property map of the device.
 * <p/>
 * The method initialize(Device<D> device, ClassLoader classLoader) stores the device and the class loader and then
 * calls the abstract initialize() method to allow initialization or loading of dynamic resources and elements.
 * At that point the device is accessible via the getDevice() method.
 * <p/>
 * Abstract members of this class are
 * <nl>
 *     <li>
 *         the method initialize(), to actually initialize the GUI component (see above)
 *     </li>
 *     <li>
 *         the method getBackgroundImagePropertyMapKey(), which names the property map entry holding the URL of
 *         the background image.
 *     </li>
 * </nl>
 *
 * @param <D>
 *         type of the device that is represented/controlled
 */
public abstract class AbstractGUIComponent<D> extends JPanel implements GUIComponent<D> {

    /**
     * simple logger
     */
    private static final Logger LOGGER = LogManager.getLogger(AbstractGUIComponent.class);

    /**
     * List of {@link Observer} objects that are notified when this component has fired an event.
     */
    protected List<Pair<Observer<GUIEvent>, Filter>> observers;

    /**
     * The device this component represents/controls.
     */
    private Device<D> device = null;

    /**
     * classloader that has to be used to load resources
     */
    protected ClassLoader classLoader;

    /**
     * priority for choosing the representation
     */
    private long priority;
    /**
     * Returned for every language code by getDisplayName.
     */
    private String defaultDisplayName;
    protected Class<?> applicableClass;

    /**
     * Assigned on the Swing event thread and read in paintComponent; null means no background is
     * drawn.
     */
    private Image backgroundImage = null;

    /**
     * constructor for a gui component for a specific device class
     *
     * @param priority         priority between all components generating a representation for a class
     * @param applicableClass  class this component can represent
     * @param defaultDisplayName default display name of this component
     */
    public AbstractGUIComponent(long priority, Class<? super D> applicableClass, String defaultDisplayName) {
        // Each entry pairs an observer with its filter, so one observer may be registered several
        // times with different filters.
        this.observers = new ArrayList<>();
        this.priority = priority;
        this.applicableClass = applicableClass;
        this.defaultDisplayName = defaultDisplayName;
    }

    @Override
    public long getPriority() {
        return priority;
    }

    @Override
    public String getDisplayName(String languageCode) {
        return defaultDisplayName;
    }

    /**
     * Fires an event to all {@link Observer}s of this component whose filter matches.
     *
     * @param event
     *         {@link GUIEvent} to fire to the {@link Observer}s
     */
    protected void fireEvent(GUIEvent event) {
        AbstractObservable.fireEvent(this, event, observers);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addObserver(Observer<GUIEvent> observer) {
        // Uses Filter.EMPTY as the filter, so removeObserver(observer) only removes registrations
        // made without an explicit filter.
        this.addObserver(observer, Filter.EMPTY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addObserver(Observer<GUIEvent> observer, Filter filter) {
        // A null observer or filter is ignored instead of being stored.
        if ((observer == null) || (filter == null)) {
            return;
        }
        synchronized (observers) {
            observers.add(new Pair<>(observer, filter));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeObserver(Observer<GUIEvent> observer) {
        this.removeObserver(observer, Filter.EMPTY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeObserver(Observer<GUIEvent> observer, Filter filter) {
        if ((observer == null) || (filter == null)) {
            return;
        }
        synchronized (observers) {
            for (Iterator<Pair<Observer<GUIEvent>, Filter>> it = observers.iterator(); it.hasNext(); ) {
                Pair<Observer<GUIEvent>, Filter> p = it.next();
                // Removes every entry matching both observer and filter, not just the first; the
                // iterator makes removal inside the loop possible.
                if (p.getFirst().equals(observer) && p.getSecond().equals(filter)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Removes an observer from all lists of observers.
     * <p>
     * <em>This method is not a default method of
     * {@link de.milaro.core.base.event.Observable}, and may not be
     * implemented for every {@link de.milaro.core.base.event.Observable}.</em>
     * </p>
     *
     * @param observer the observer to remove
     */
    @Override
    public void removeAllObserver(Observer<GUIEvent> observer) {
        if (observer == null) {
            return;
        }
        synchronized (observers) {
            for (Iterator<Pair<Observer<GUIEvent>, Filter>> it = observers.iterator(); it.hasNext(); ) {
                Pair<Observer<GUIEvent>, Filter> entry = it.next();
                // The filter is ignored here, so every registration of this observer is removed.
                if (entry.getFirst().equals(observer)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Generate a human-readable {@link String} for this component.
     *
     * @return human-readable {@link String} for this component
     */
    @Override
    public String toString() {
        // With the default getDisplayName the language code has no effect and the default display
        // name is returned.
        return getDisplayName("eng");
    }

    @Override
    public void initialize(Device<D> device, ClassLoader classLoader) {
        // Order matters: the device must be set before refreshBackgroundImage reads its property
        // map and before subclasses use getDevice() in initialize().
        this.device = device;
        this.classLoader = classLoader;
        refreshBackgroundImage();
        initialize();
    }

    /**
     * This method is called when the object was created and the values were set. It should be used
     * to initialize/load data.
     */
    public abstract void initialize();

    public Device<D> getDevice() {
        return device;
    }

    @Override
    public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
        // Only device information updates can change the background URL, so other events are
        // ignored.
        if (event instanceof DeviceInformationUpdateEvent) {
            refreshBackgroundImage();
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Dimension dim = getSize();
        if (backgroundImage != null) {
            // The image is stretched to the full panel size, ignoring its aspect ratio.
            g.drawImage(backgroundImage, 0, 0, dim.width, dim.height, null);
        }
    }

    protected abstract String getBackgroundImagePropertyMapKey();

    private void refreshBackgroundImage() {
        final String backgroundImageKey = getBackgroundImagePropertyMapKey();
        // Needs a device, so this only works once initialize(device, classLoader) has set it.
        Tree backgroundImageProperty = getDevice().getPropertyMap().get(backgroundImageKey);
        if (backgroundImageProperty == null) {
            LOGGER.trace("GUIComponent" + this + ": " + backgroundImageKey + " not set");
            // Clearing the image when the key is absent lets a later device update remove a
            // background shown before.
            backgroundImage = null;
            repaint();
        } else {
            try {
                String backgroundImageUrl = backgroundImageProperty.getAsString();
                final URL url = new URL(backgroundImageUrl);
                // The URL is parsed right away so a malformed string is logged here; the image
                // itself is read later on the Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            backgroundImage = ImageIO.read(url);
                            repaint();
                        } catch (IOException e) {
                            LOGGER.warn("GUIComponent" + this + ": " + backgroundImageKey + " URL cannot be loaded:", e);
                        }
                    }
                });

            } catch (DeserializableException e) {
                // On an invalid value the previous image stays, unlike the missing key case, which
                // clears it.
                LOGGER.warn("GUIComponent" + this + ": " + backgroundImageKey + " is not a valid string:", e);
            } catch (MalformedURLException e) {
                LOGGER.warn("GUIComponent" + this + ": " + backgroundImageKey + " string is no valid URL:", e);
            }
        }
    }
}
