package de.milaro.core.gui.impl;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.cache.ClassDescriptorCache;
import de.milaro.core.base.descriptor.ClassDescriptor;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.event.generic.GenericObserver;
import de.milaro.core.base.event.generic.GenericObserverEvent;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.interfaces.GUIComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * DefaultControlComponent shows a control panel for each interface of a device and lists incoming events from the
 * device received through a {@link de.milaro.core.base.event.generic.GenericObserver}.
 * <p>
 * In {@link #initialize()} a {@link DefaultControlComponentPanel} is created for each most specific interface of the
 * device; the interfaces are listed in the {@link JComboBox} interfacesComboBox, which selects the panel that is
 * shown.
 * </p>
 */
public class DefaultControlComponent extends AbstractControlComponent<Object> {

    /**
     * the JTable showing all incoming events over the genericObserver for one device
     */
    private JTable eventTable;
    /**
     * the TableModel for the eventTable
     */
    private EventListTableModel eventTableModel;

    public DefaultControlComponent() {
        // Object.class makes this component applicable to every device.
        super(0, Object.class, "Default");
    }

    /**
     * TableModel for all events a device publish
     * <p>
     * Using the {@link #addEvent(Object, String)}-method you can add an arbitrary event to the instance.
     * This are shown with a timestamp of the fact in the table.
     * <br>
     * To limit the data, only {@link #MAXIMUM_NUMBER_OF_EVENTS_STORED} last events are saved and transmitted to the
     * table.
     * </p>
     */
    private static class EventListTableModel extends AbstractTableModel {

        /**
         * At most 1000 events are kept; the oldest one is dropped first.
         */
        private static final int MAXIMUM_NUMBER_OF_EVENTS_STORED = 1000;
        private String columnNames[] = {"Time", "Event"};
        public ArrayList<Object[]> data = new ArrayList<>();

        public EventListTableModel() {

        }

        /**
         * Add the event to the data of the table.
         *
         * @param event event from the genericObserver
         * @param eventtype
         *         type of the Event which will be added in front of the event in the table: "eventtype" +
         *         ": " + "eventdata"
         */
        public void addEvent(Object event, String eventtype) {
            Date now = new Date();

            // Removing index 0 shifts every stored row down by one, so the table always holds the
            // latest 1000 events.
            if (data.size() >= MAXIMUM_NUMBER_OF_EVENTS_STORED) {
                data.remove(0);
            }
            data.add(new Object[]{now, eventtype + ": " + event.toString()});
            // Only the appended last row is reported to the table.
            fireTableRowsInserted(data.size() - 1, data.size() - 1);
        }

        @Override
        public int getColumnCount() {
            return columnNames.length;
        }

        @Override
        public String getColumnName(int col) {
            return columnNames[col];
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public Object getValueAt(int row, int col) {
            return data.get(row)[col];
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            // Only the event text column reports as editable; the time column is read-only.
            if (col == 1) {
                return true;
            }
            return false;
        }
    }

    /**
     * The panels for the interfaces of the device, keyed by the abstract type name of each interface.
     * <p>
     * The entry with the empty key holds a panel without an interface. The map is filled in {@link #initialize()}.
     * </p>
     */
    private TreeMap<String, DefaultControlComponentPanel> panels = new TreeMap<>();
    private JComboBox interfacesComboBox;

    private GenericObserver<?> genericObserver;

    /**
     * Just run through the hierarchy of a class and add each level of the hierarchy (the class itself, its
     * superclasses and interfaces) to the given collection
     *
     * @param clazz
     *         the class is analysed
     * @param cs
     *         collection receiving clazz and all its supertypes
     */
    private static void getAllSuperclasses(Class<?> clazz, final Collection<Class<?>> cs) {
        // push is overridden so that every class pushed is also added to cs. push and poll both
        // use the front of the deque, so the walk is depth-first. A type reachable along several
        // paths is added once per path, so cs can hold duplicates.
        ArrayDeque<Class<?>> classes = new ArrayDeque<Class<?>>() {
            @Override
            public void push(Class<?> e) {
                cs.add(e);
                super.push(e);
            }
        };
        // The start class is recorded too, so cs always begins with clazz itself.
        classes.push(clazz);
        while ((clazz = classes.poll()) != null) {
            for (Class<?> c : clazz.getInterfaces())
                classes.push(c);
            // Interfaces and Object have no superclass, which ends the walk upward along that
            // path.
            if (clazz.getSuperclass() != null)
                classes.push(clazz.getSuperclass());
        }
    }

    /**
     * This method creates a {@link DefaultControlComponentPanel} for each most specific interface of the device,
     * i.e. each interface that is not a superinterface of another interface of the device.
     * <p>
     * Each of these interfaces gets added to the interfaces {@link JComboBox} to choose the interface of which the
     * methods and properties should be shown.
     * </p>
     * <p>
     * Furthermore here a generic observer is created and if it is not null a {@link EventListTableModel} is created to
     * show the incoming events in an extra panel.
     * </p>
     */
    @Override
    public void initialize() {
        //save all interfaces here
        ArrayList<Class<?>> interfaces = new ArrayList<>();
        //all classes, where we compare their interfaces with the already saved interfaces
        ArrayList<Class<?>> allClasses = new ArrayList<>();
        //gets the result of 'getAllSuperClasses(clazz)' in each iteration.
        ArrayList<Class<?>> allSupClasses = new ArrayList<>();

        //get all super classes of the given class
        getAllSuperclasses(getDevice().getDevice().getClass(), allClasses);

        //for all classes (including interfaces)
        l1:
        for (Class<?> c : allClasses) {
            // Only interfaces get panels; classes in the hierarchy are skipped.
            if (!c.isInterface())
                continue;

            // getAllSuperclasses only appends, so the list must be cleared before each walk.
            allSupClasses.clear();
            //get the super classes
            getAllSuperclasses(c, allSupClasses);
            //remove already saved interfaces that are superinterfaces of c
            for (Class<?> sc : allSupClasses)
                if (sc != c && interfaces.contains(sc))
                    interfaces.remove(sc);
            //for the list of interfaces: if the actual class is a superclass of an interface, c gets ignored
            // we create only panels for the last interfaces
            for (Class<?> ic : interfaces) {
                // Skips c when it is a superinterface of an interface already kept. Example: the
                // device implements A and A extends B; A is kept and B is skipped.
                allSupClasses.clear();
                getAllSuperclasses(ic, allSupClasses);
                if (allSupClasses.contains(c))
                    continue l1;
            }
            //add actual class c to interfaces
            interfaces.add(c);
            ClassDescriptor cd = ClassDescriptorCache.getClassDescriptor(c);
            // The TreeMap sorts by abstract type name, which sets the order of the combo box. Two
            // interfaces with the same abstract name share one entry, and the later one replaces
            // the earlier.
            panels.put(cd.getType().getAbstractName(), new DefaultControlComponentPanel(cd, getDevice(), classLoader));
        }
        //add catch-all panel for nothing
        panels.put("", new DefaultControlComponentPanel(null, getDevice(), classLoader));

        //Observer for all events a device can generate using the genericObserver
        genericObserver = GenericObserver.createGenericObserver(getDevice().getDevice(), true);
        // Without a generic observer there is no events panel, and eventTableModel stays null.
        if (genericObserver != null) {
            //create a table model for saving and showing the incoming events in a table
            eventTableModel = new EventListTableModel();

            //Observer waits for all events a device can publish: as soon as an event arrives, add it to the eventTableModel
            //and update all properties to show changes that an event may leaded to
            genericObserver.addObserver(new Observer<GenericObserverEvent>() {
                @Override
                public void notify(Observable<? extends GenericObserverEvent> sender, GenericObserverEvent event, Filter filter) {
                    // Each device event is listed first, and then all panels refresh, because the
                    // event may have changed properties.
                    eventTableModel.addEvent(event.getContent(), "DeviceEvent");
                    updateProperties();
                }
            });
        }
        //build the GUI
        initGUI();
        //at this time all classes are initialized: update status
        updateProperties();
    }

    /**
     * This method is responsible for drawing the {@link #interfacesComboBox} and showing the event table.
     */
    private void initGUI() {
        this.setLayout(new GridBagLayout());
        //The GridBagConstraint for a row-column layout on "equal" force.
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.CENTER;
        c.fill = GridBagConstraints.BOTH;
        // The events panel reuses these constraints in the next row, so both rows share extra
        // height equally.
        c.weightx = 1;
        c.weighty = 1;
        c.gridx = 0;
        c.gridy = 0;
        c.gridheight = 1;
        c.gridwidth = 1;

        //save all class names to show in ComboBox
        String[] classes = panels.keySet().toArray(new String[panels.size()]);

        //PANEL FOR INTERFACES
        //Create a new JPanel for the Interfaces box
        JPanel interfacesPanel = new JPanel(new BorderLayout(5, 5));
        interfacesPanel.setBorder(BorderFactory.createTitledBorder("Interfaces"));
        this.add(interfacesPanel, c);

        //CREATE PRE-ALLOCATED COMBOBOX
        interfacesComboBox = new JComboBox<>(classes);
        // The empty key sorts first in the TreeMap, so the panel without an interface is the one
        // selected at startup.
        interfacesPanel.add(interfacesComboBox, BorderLayout.NORTH);

        //Prepare the interfaces panel where the actual interface is shown
        final JPanel ifPanel = new JPanel(new BorderLayout());
        interfacesPanel.add(ifPanel, BorderLayout.CENTER);

        //ADD THE LISTENER TO LISTEN TO A SELECTION OF AN INTERFACE
        interfacesComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Combo items are exactly the map keys, so this lookup always finds a panel.
                DefaultControlComponentPanel p = panels.get(interfacesComboBox.getSelectedItem());
                ifPanel.removeAll();
                ifPanel.add(p);
                // removeAll leaves only the chosen panel visible; revalidate lays out the swapped
                // content.
                ifPanel.revalidate();
            }
        });
        //set the first interface-panel of the TreeMap to the ifPanel (showing on startup)
        ifPanel.add(panels.get(interfacesComboBox.getSelectedItem()));

        //PANEL FOR EVENTS
        //if there is a generic observer, we make an extra panel with a table for the eventTableModel
        if (genericObserver != null) {
            //move to the next row
            c.gridy++;

            //the panel for the events table
            JPanel eventsPanel = new JPanel();
            eventsPanel.setLayout(new BorderLayout());
            eventsPanel.setBorder(BorderFactory.createTitledBorder("Events"));
            add(eventsPanel, c);

            //creating a JTable for the eventTableModel
            this.eventTable = new JTable(eventTableModel);
            // The small 100 by 100 pixel viewport keeps the events table from claiming a large
            // preferred size; the scroll pane handles overflow.
            eventTable.setPreferredScrollableViewportSize(new Dimension(100, 100));
            //add a ScrollPane for the event table
            JScrollPane tableScrollPane = new JScrollPane(eventTable);
            eventTable.setFillsViewportHeight(true);
            //add the scrollpane to the events panel
            eventsPanel.add(tableScrollPane);
        }
    }

    /**
     * Simply updates the properties on all interfaces.
     * This method gets called after initialization and whenever an event was received.
     */
    private void updateProperties() {
        // Refreshes every panel, including those not currently shown.
        for (DefaultControlComponentPanel panel : panels.values())
            panel.updateProperties();
    }


    /**
     * {@inheritDoc}
     * <p>
     * This method simply add a new element to the eventTable.
     * </p>
     */
    public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
        String message = "GUIEvent";
        if (sender != null) {
            // A non-null sender must be a GUIComponent, otherwise this cast throws a
            // ClassCastException.
            message += " from " + ((GUIComponent<?>) sender).toString();
        }
        if (eventTableModel != null) {
            // Without a generic observer there is no event table, so the event is not listed, but
            // the properties are still refreshed.
            eventTableModel.addEvent(Tree.fromObject(event, true), message);
        }
        updateProperties();
    }

    @Override
    public void close() {
        if (genericObserver != null)
            ((Observable) getDevice().getDevice()).removeObserver(genericObserver);
    }
}
