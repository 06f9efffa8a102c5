/*
 * Builds a Swing panel for a SensFloor device that shows its connection state, lets the user pick
 * a discovered port and connect or disconnect, and lists incoming device events through an
 * optional regular-expression filter. initialize() must run first: it fetches the device, creates
 * every widget, fills them once through update() and only then registers the event observer.
 * update() reads the device state while holding the device's availability and redraws the label,
 * port list and connection button from it. connectDisconnect() toggles the connection under
 * availability and then calls update(). Device events are handed to the Swing event thread,
 * filtered against filterPattern and appended to a list capped at MAX_LIST_ENTRIES.
 */
package de.milaro.devices.sensfloor.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.impl.AbstractControlComponent;
import de.milaro.core.gui.impl.event.ConnectionStatusEvent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.sensfloor.SensFloor;
import de.milaro.devices.sensfloor.SensFloorEvent;
import de.milaro.devices.sensfloor.SensFloorException;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

public class SensFloorControl
        extends
        AbstractControlComponent<SensFloor>
{
    public SensFloorControl()
    {
        super(
                100,
                SensFloor.class,
                "SensFloor Control");
    }

    /** Display only the last 100 messages in the list. */
    private final int MAX_LIST_ENTRIES = 100;
    /** Delegate of AbstractControlComponent */
    private SensFloor sensFloor;
    /**
     * Its text is set only by update(), from the state read there.
     */
    private JLabel stateLabel;
    private JButton connectionButton;
    private JButton refreshButton;

    private JButton requestButton;

    private JTextField gidTextField;
    private JTextField midTextField;
    /**
     * Its text is compiled into filterPattern after every key release.
     */
    private JTextField text_filter;

    private JComboBox portComboBox;
    private JComboBox requestComboBox;

    private JList eventList;
    private DefaultListModel eventListModel;

    /**
     * Null means every event is listed. It is written by the key listener and read by
     * handleSensFloorEvent, both on the Swing event thread, so no locking is used.
     */
    private Pattern filterPattern = null;

    @Override
    public void initialize()
    {
        // Get delegated source object
        sensFloor = this.getDevice().getDevice();

        stateLabel = new JLabel();

        // Etched outer border with 5 pixels of empty padding inside, so the state text does not
        // touch the frame.
        stateLabel.setBorder(BorderFactory.createCompoundBorder(
                                     BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
                                     BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        JLabel portLabel = new JLabel("port");
        JLabel requestLabel = new JLabel("request");
        JLabel gidLabel = new JLabel("gid");
        JLabel midLabel = new JLabel("mid");

        gidTextField = new JTextField();
        midTextField = new JTextField();

        portComboBox = new JComboBox();
        requestComboBox = new JComboBox(new Object[] { "normalized capacity", "state history",
                                                       "change counter", "revision"
                                                   });

        connectionButton = new JButton();
        // The action has no name, so the button's text comes from update(), which sets it to
        // "connect" or "disconnect".
        connectionButton.setAction(new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                connectDisconnect();
            }
        });

        refreshButton = new JButton();
        // Re-running update() rediscovers ports only while disconnected; otherwise it shows just
        // the current port.
        refreshButton.setAction(new AbstractAction("refresh") {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                update();
            }
        });

        requestButton = new JButton("request");

        JPanel portPanel = new JPanel(new BorderLayout());
        portPanel.add(portComboBox, BorderLayout.CENTER);
        // The refresh button sits inside the same panel as the combo box, so linkSize below sizes
        // them together as one field.
        portPanel.add(refreshButton, BorderLayout.WEST);

        JLabel label_filter = new JLabel("filter");
        text_filter = new JTextField();
        // The pattern is rebuilt on every keystroke and only affects events that arrive
        // afterwards; entries already in the list stay.
        text_filter.addKeyListener(new KeyAdapter() {
            public void keyReleased( KeyEvent e )
            {
                String s = text_filter.getText();
                // An empty field turns filtering off instead of compiling an empty pattern.
                if (s == null || s.isEmpty()) {
                    filterPattern = null;
                    return;
                }
                try {
                    filterPattern = Pattern.compile(s);
                }
                catch (PatternSyntaxException ex) {
                    // A half-typed expression such as "[a" disables filtering rather than keeping
                    // the previous pattern, so all events pass until the text compiles again.
                    filterPattern = null;
                }
            }
        });

        eventListModel = new DefaultListModel();
        eventList = new JList(eventListModel);
        eventList.setLayoutOrientation(JList.VERTICAL);
        JScrollPane eventListScroller = new JScrollPane(eventList);

        // Runs before layout so the label, port list and button already have content; it needs
        // sensFloor assigned above.
        update();

        GroupLayout layout = new GroupLayout(this);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);
        this.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup()
                                  .addComponent(stateLabel, 0, GroupLayout.DEFAULT_SIZE,
                                                Short.MAX_VALUE)
                                  .addGroup(layout.createSequentialGroup()
                                            .addComponent(portLabel)
                                            .addComponent(portPanel)
                                            .addComponent(connectionButton))
                                  .addGroup(layout.createSequentialGroup()
                                            .addComponent(requestLabel)
                                            .addComponent(requestComboBox)
                                            .addComponent(requestButton))
                                  .addGroup(layout.createSequentialGroup()
                                            .addComponent(gidLabel)
                                            .addComponent(gidTextField))
                                  .addGroup(layout.createSequentialGroup()
                                            .addComponent(midLabel)
                                            .addComponent(midTextField))
                                  .addGroup(layout.createSequentialGroup()
                                            .addComponent(label_filter)
                                            .addComponent(text_filter))
                                  .addComponent(eventListScroller));

        // Axis 0 is SwingConstants.HORIZONTAL: the fields get one common width, the labels
        // another, and the two buttons a third, so each row lines up.
        layout.linkSize(0, portPanel, requestComboBox, gidTextField, midTextField, text_filter);
        layout.linkSize(0, portLabel, requestLabel, gidLabel, midLabel, label_filter);
        layout.linkSize(0, connectionButton, requestButton);

        // Each field row is held at its preferred height, leaving the event list scroller at the
        // bottom as the part that stretches.
        layout.setVerticalGroup(layout.createSequentialGroup()
                                .addComponent(stateLabel)
                                .addGroup(layout.createParallelGroup()
                                          .addComponent(portLabel)
                                          .addComponent(portPanel, GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                          .addComponent(connectionButton))
                                .addGroup(layout.createParallelGroup()
                                          .addComponent(requestLabel)
                                          .addComponent(requestComboBox, GroupLayout.PREFERRED_SIZE,
                                                        GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                          .addComponent(requestButton))
                                .addGroup(layout.createParallelGroup()
                                          .addComponent(gidLabel)
                                          .addComponent(gidTextField,
                                                        GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE))
                                .addGroup(layout.createParallelGroup()
                                          .addComponent(midLabel)
                                          .addComponent(midTextField,
                                                        GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE))
                                .addGroup(layout.createParallelGroup()
                                          .addComponent(label_filter)
                                          .addComponent(text_filter,
                                                        GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                                                        GroupLayout.PREFERRED_SIZE))
                                .addComponent(eventListScroller));

        // Registered last because events may arrive at once and handleSensFloorEvent needs
        // eventListModel and eventList to exist.
        sensFloor.addObserver(new SensFloorObserver());
    }

    /**
     * Refreshes the state label, the port combo box and the connection button from the current state of
     * {@link #sensFloor}.
     */
    private void update()
    {
        // Without availability the widgets keep their current contents; the release at the end
        // pairs with this call.
        if (!getDevice().tryEnsureAvailability())
            return;

        // State and port are read once so the label and the combo box describe the same moment.
        SensFloor.State state = sensFloor.getState();
        String connectedPort = sensFloor.getCurrentPort();

        // update label showing the current state

        switch (state) {
        case CONNECTED:
            stateLabel.setText("connected to port " + connectedPort);
            break;
        case DISCONNECTED:
            stateLabel.setText("disconnected");
            break;
        case RECONNECTING:
            stateLabel.setText("reconnecting to port " + connectedPort);
            break;
        }

        // adapt port combo box

        portComboBox.removeAllItems();

        // Both CONNECTED and RECONNECTING lock the combo box to the current port and disable
        // refresh, so the port cannot be changed under an active connection.
        if (state != SensFloor.State.DISCONNECTED) {
            // current port
            portComboBox.addItem(connectedPort);
            portComboBox.setEnabled(false);
            refreshButton.setEnabled(false);
        }
        else {
            try {
                // If discovery throws, the error dialog is shown and the combo box stays empty,
                // which disables connecting below.
                for (String p : sensFloor.discoverPorts())
                    portComboBox.addItem(p);
            }
            catch (SensFloorException e) {
                handleException(e);
            }

            // For example, zero discovered ports gives enabled false, so connect can never be
            // pressed with no selected port, while refresh stays enabled to retry.
            boolean enabled = portComboBox.getItemCount() != 0;
            portComboBox.setEnabled(enabled);
            connectionButton.setEnabled(enabled);
            refreshButton.setEnabled(true);
        }

        connectionButton.setText(state != SensFloor.State.DISCONNECTED ? "disconnect" : "connect");

        // release device
        getDevice().releaseAvailability();
    }

    @Override
    public void notify( Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter )
    {
        if (!(event instanceof ConnectionStatusEvent))
            return;

        ConnectionStatusEvent statusEvent = (ConnectionStatusEvent) event;
        if (statusEvent.isConnected()) {
        }
    }

    /** Connect to selected port, or disconnect if already connected */
    private void connectDisconnect()
    {
        // ensure availability
        if (!getDevice().tryEnsureAvailability()) {
            // not available -> update gui again
            update();
            // update() tries to obtain availability on its own and leaves the widgets unchanged if
            // that fails too.
            return;
        }

        // The finally block runs after success and after a SensFloorException alike: it releases
        // availability before update(), which acquires it again itself, so the panel always
        // reflects the resulting state.
        try {
            // Any state other than DISCONNECTED, including RECONNECTING, is treated as connected,
            // so one button toggles between the two actions.
            if (sensFloor.getState() != SensFloor.State.DISCONNECTED)
                sensFloor.disconnect();
            else
                sensFloor.connect((String) portComboBox.getSelectedItem());
        }
        catch (SensFloorException e) {
            handleException(e);
        }
        finally {
            // release device
            getDevice().releaseAvailability();
            // ensure updated gui
            update();

        }
    }

    /**
     * Called after SensFloorException has occurred.
     * 
     * @param e
     */
    private void handleException( SensFloorException e )
    {
        // The dialog is modal and blocks its caller until the user closes it.
        JOptionPane.showMessageDialog(this, e.getMessage(), "SensFloorException",
                                      JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Forwards each device event to the Swing event thread, so the list model and filterPattern
     * are touched only there, whichever thread sends the notification.
     */
    private class SensFloorObserver
            implements
            Observer<SensFloorEvent>
    {
        @Override
        public void notify( Observable<? extends SensFloorEvent> sender, final SensFloorEvent event, Filter filter )
        {
            // The event parameter is final so this Runnable can capture it; the event is handled
            // later, in queue order with other GUI work.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run()
                {
                    handleSensFloorEvent(event);
                }
            });
        }
    }

    private void handleSensFloorEvent( SensFloorEvent event )
    {
        // The event's toString text is tested with find(), so the pattern may match anywhere: "12"
        // keeps any event whose text contains "12", not only text equal to it.
        String s = event.toString();
        if (filterPattern != null && !filterPattern.matcher(s).find())
            return;

        // The oldest entry is dropped after filtering, once the size reaches 100, so the list holds
        // at most 100 entries. A filtered-out event never causes a drop.
        if (eventListModel.getSize() >= MAX_LIST_ENTRIES)
            eventListModel.remove(0);

        eventListModel.addElement(s);
        // Scrolls to the newest entry; the index is never negative because an element was just
        // added.
        eventList.ensureIndexIsVisible(eventListModel.getSize() - 1);
    }

    @Override
    public void close() {}

}
