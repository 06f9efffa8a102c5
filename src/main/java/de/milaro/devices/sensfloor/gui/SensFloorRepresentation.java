package de.milaro.devices.sensfloor.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.exception.DeserializableException;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.base.gclass.GParameterized;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.impl.event.DeviceInformationUpdateEvent;
import de.milaro.core.gui.interfaces.event.ComponentResizeEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.sensfloor.SensFloor;
import de.milaro.devices.sensfloor.SensFloorEvent;
import de.milaro.devices.sensfloor.SensFloorException;
import de.milaro.devices.sensfloor.message.SensFloorMessage;
import de.milaro.devices.sensfloor.util.SensFloorSensor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Properties read from the device's property map:
 * <ul>
 * <li><code>lineColor[Active, Inactive]</code> : optional: color of active/inactive mat lines</li>
 * <li><code>gradientFile</code> : file name (URL) to image which denotes color gradient</li>
 * <li><code>sensorMap</code> : map from id -> {@link SensFloorSensor} descriptions</li>
 * </ul>
 */
// Note: consume memory as long as visualiser exists, as sensor map is required by visualiser.
public class SensFloorRepresentation
        extends
        AbstractRepresentationComponent<SensFloor>
{
    public SensFloorRepresentation()
    {
        // Properties that the representation reads from the device's property map are listed in
        // the class comment above.
        super(100, SensFloor.class, "SensFloor Representation");

        boolean d;
        try {
            // Sensor IDs are drawn only when the property is exactly "1". Under a security manager
            // that forbids reading it, they are not drawn.
            d = System.getProperty("Sensfloor.representation.drawID", "0").equals("1");
        }
        catch (AccessControlException e) {
            d = false;
        }
        drawSensorID = d;
    }

    /* ********** */
    /* Properties */
    /* ********** */

    private <T> T getProperty( String key, T def, Class<T> clazz )
    {
        // A missing key, or a value that cannot be deserialised to clazz, gives def.
        if (!getDevice().getPropertyMap().containsKey(key))
            return def;

        try {
            return getDevice().getPropertyMap().get(key, clazz);
        }
        catch (DeserializableException e) {
            return def;
        }
    }

    /* *********************** */
    /* Representation creation */
    /* *********************** */

    private SensFloorStateVisualiser visualiser;
    /**
     * Guards visualiser between the GUI thread, which replaces it, and the observer thread, which
     * updates its sensor state.
     */
    private final Object visualiserLock = new Object();

    /** Delegate of AbstractRepresentationComponent */
    private SensFloor sensFloor;

    private HashMap<Integer, SensFloorSensor> sensorMap;

    private boolean drawSensorID;

    private SensFloorObserver sensFloorObserver;

    @Override
    public void initialize()
    {
        // Transparent, so whatever is behind the component shows through areas the visualiser
        // leaves empty.
        setOpaque(false);
        sensFloor = getDevice().getDevice();
        sensFloorObserver = new SensFloorObserver();
        sensFloor.addObserver(sensFloorObserver);

        setLayout(new BorderLayout());
        // The sensorMap property is read here as well, not only on an update event; without it
        // the first build shows "sensorMap property unknown." until property information arrives.
        notifyInformationUpdate();
        if (sensorMap == null)
            rebuildGUI0();
    }

    /** Creates the cache of colors in case visualiser was initialised (gradient image was read) */
    private void createColorCache()
    {
        // Without a visualiser there is nothing to receive the gradient.
        if (visualiser == null)
            return;

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                createColorCache0();
            }
        });
    }

    // @ requires GUI thread
    // A visualiser dropped after this task was queued leaves nothing to do.
    private void createColorCache0()
    {
        if (visualiser == null)
            return;
        String imageFileName = getProperty("gradientFile", "gradient.png", String.class);

        BufferedImage img;

        /*
         * Capture gradient image exceptions.
         */

        try {
            // case: gradient image set via URL property
            img = ImageIO.read(new URL(imageFileName));
        }
        catch (Exception e) {
            try {
                // case: gradient image located at package
                img = ImageIO.read(getClass().getResource(imageFileName));
            }
            catch (Exception e1) {
                // case: gradient image not found
                img = null;
            }
        }

        // A null image is passed on when neither lookup succeeds.
        visualiser.setGradientImage(img);
    }

    @Override
    public Position getRepresentationDimension()
    {
        // Placeholder 2:1 dimension used until a visualiser exists.
        if (visualiser == null)
            return new Position(2.0, 1.0);
        return visualiser.getRepresentationDimension();
    }

    @Override
    public void close()
    {
        sensFloor.removeObserver(sensFloorObserver);
    }

    @Override
    public void notify( Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter )
    {
        if (event instanceof ConnectionStatusEvent) {
            rebuildGUI();
        }
        else if (event instanceof DeviceInformationUpdateEvent) {
            notifyInformationUpdate();
        }
    }

    /**
     * Called, if {@link #getDevice()}'s property map was changed or {@link #getDevice()}'s connection status changed.
     * 
     * Rebuild GUI
     */
    private void rebuildGUI()
    {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                rebuildGUI0();
            }
        });
        // GUI changed, ensure deployment
        fireEvent(new ComponentResizeEvent());

    }

    // @ requires GUI thread
    private void rebuildGUI0()
    {
        removeAll();

        // Every path that gets a reservation must release it.
        boolean available = getDevice().tryEnsureAvailability();

        if (!available || sensorMap == null) {
            if (available)
                getDevice().releaseAvailability();

            visualiser = null;
            if (!available)
                add(new JLabel("SensFloor not available"), BorderLayout.CENTER);
            else
                add(new JLabel("sensorMap property unknown."), BorderLayout.CENTER);

            fireEvent(new ComponentResizeEvent());
        }
        else {
            try {
                // The new visualiser is fully set up inside the lock before observers can reach it
                // through the field.
                synchronized (visualiserLock) {
                    visualiser = new SensFloorStateVisualiser();
                    visualiser.setDrawSensorID(drawSensorID);
                    visualiser.setSensorMap(sensorMap);

                    // adapt line colors given by properties
                    Color lineColorActive =
                            getProperty("lineColorActive", new Color(0, 0, 0, 255), Color.class);
                    Color lineColorInactive =
                            getProperty("lineColorInactive", new Color(0, 0, 0, 10), Color.class);

                    visualiser.setLineColorActive(lineColorActive);
                    visualiser.setLineColorInactive(lineColorInactive);

                    // delegate color cache creation to SwingUtilities...
                    createColorCache();
                }

                add(visualiser, BorderLayout.CENTER);
            }
            finally {
                getDevice().releaseAvailability();
            }
        }

        validate();
    }

    /**
     * Called, if {@link #getDevice()}'s property map was changed.
     * 
     * Update GUI
     */
    private void notifyInformationUpdate()
    {
        PropertyMap prop = getDevice().getPropertyMap();

        try {
            // On success the cast assumes the property map returns a HashMap. A failure leaves
            // sensorMap null, and the GUI is then not rebuilt.
            sensorMap =
                    (HashMap<Integer, SensFloorSensor>) prop.get("sensorMap", new GParameterized(
                                                                 Map.class, GClass.fromClass(Integer.class),
                                                                 GClass.fromClass(SensFloorSensor.class)));
        }
        catch (DeserializableException e) {
            e.printStackTrace();
            sensorMap = null;
        }

        if (sensorMap != null) {
            rebuildGUI();
        }
    }

    /*
     * ***************************************** Handling of observed sensfloor events *
     * *****************************************
     */

    private class SensFloorObserver
            implements
            Observer<SensFloorEvent>
    {
        /**
         * Runs on the thread that delivers events, not on the GUI thread.
         */
        @Override
        public void notify( Observable<? extends SensFloorEvent> sender, SensFloorEvent event, Filter filter )
        {
            SensFloorMessage msg;
            try {
                msg = event.getMessage();
            }
            catch (SensFloorException e) {
                // Events whose message cannot be decoded are ignored.
                return;
            }

            synchronized (visualiserLock) {
                // Messages that arrive before a visualiser exists are dropped, not queued.
                if (msg == null || visualiser == null)
                    return;

                visualiser.updateSensorMap(msg);
            }

            // repaint() only schedules painting, so it is called after the lock is released.
            repaint();
        }
    }
}
