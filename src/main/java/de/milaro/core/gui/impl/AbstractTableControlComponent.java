package de.milaro.core.gui.impl;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.gui.interfaces.event.GUIEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableRowSorter;

/**
 * The device must be observable with events of type E; on every such event the table content is
 * replaced by updateData.
 */
public abstract class AbstractTableControlComponent<D extends Observable<E>, E extends Event> extends AbstractControlComponent<D> {

    /**
     * common serial number for this class and all subclasses (not always needed, so implemented here)
     */
    private static final long serialVersionUID = 1L;

    /**
     * column names of the table (to create data array at first)
     */
    protected final Vector<String> colNames;

    /**
     * version of the empty data array (if no data is available)
     */
    protected final Vector<Vector<Object>> emptyData;

    /**
     * the table for this device
     */
    protected JTable table;
    /**
     * Null until initialize() runs.
     */
    protected MyTableModel tableModel;

    /**
     * the observer registered at the device in initialize(), removed again in close()
     */
    private transient Observer<E> deviceObserver;

    /**
     * Renderer for table: wraps the cell text at word boundaries and grows the row height to fit
     */
    protected class MyCellRenderer extends JTextArea implements TableCellRenderer {
        /**
         * common serial number for this class and all subclasses (not always needed, so implemented here)
         */
        private static final long serialVersionUID = 1L;

        public MyCellRenderer() {
            setLineWrap(true);
            setWrapStyleWord(true);
            setMargin(new Insets(0, 5, 0, 5));
            setDoubleBuffered(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                setForeground(table.getSelectionForeground());
                setBackground(table.getSelectionBackground());
            } else {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            // Cells must not hold null, because toString is called on every value.
            setText(value.toString());

            // Our table cell size was most likely just updated, so let's update our size
            setSize(table.getColumnModel().getColumn(column).getWidth(), getPreferredSize().height);

            // Let the table know that we may have just change one of its cells
            if (table.getRowHeight(row) < getPreferredSize().height) {
                // Row height only grows; a row keeps its height when its text later gets shorter,
                // so the tallest cell seen decides it.
                table.setRowHeight(row, getPreferredSize().height);
            }
            return this;
        }
    }

    /**
     * Table model holding the rows and column names of the table
     */
    protected class MyTableModel extends AbstractTableModel {
        private static final long serialVersionUID = 1L;

        /**
         * the data of the table
         */
        protected Vector<Vector<Object>> data;
        /**
         * the column names (headers)
         */
        protected Vector<String> columnNames;

        /**
         * The given vectors are stored as they are, so the model starts out with the emptyData
         * instance from the constructor.
         */
        public MyTableModel(Vector<Vector<Object>> initialData, Vector<String> columnNames) {
            data = initialData;
            this.columnNames = columnNames;
        }

        @Override
        public int getRowCount() {
            return data.size();
        }

        @Override
        public int getColumnCount() {
            return columnNames.size();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            // Every row vector needs at least getColumnCount() entries, or this get throws.
            Vector<Object> row = data.get(rowIndex);
            return row.get(columnIndex);
        }

        public String getColumnName(int column) {
            return columnNames.elementAt(column);
        }

        /**
         * With this method you can reset the data in the way you need it
         *
         * @param newData new, input-filtered data for the table
         */
        public void setData(Vector<Vector<Object>> newData) {
            // The reference is replaced, not copied, so the caller must not keep changing newData
            // afterwards.
            this.data = newData;
            // notify the table that its data has been changed
            fireTableDataChanged();
        }
    }

    public AbstractTableControlComponent(String defaultDisplayName, Class<? super D> applicableClass, Vector<String> colNames) {
        // All table control components use the fixed priority 100; DefaultControlComponent uses 0.
        super(100, applicableClass, defaultDisplayName);

        this.colNames = colNames;

        // An empty row vector lets the table be built before any data exists.
        emptyData = new Vector<>();
    }

    /**
     * This method builds up the JTable with some parameters. Furthermore an observer is added to the device
     * to trigger the update after an event occurs.
     */
    public void initialize() {
        tableModel = new MyTableModel(emptyData, colNames); //data: no values at the beginning, colHeader: columnNames
        table = new JTable(tableModel); //init JTable with tableModel
        table.setFillsViewportHeight(true); //make viewport higher if there are more rows than the viewport would display
        table.setDoubleBuffered(true); //use doublebuffer for table
        table.setDefaultRenderer(Object.class, new MyCellRenderer()); //use our cellRenderer for all(Object.class) table-entries
        table.setRowSorter(new TableRowSorter<>(tableModel)); //enable sorting fpr table

        // add Observer to given device
        deviceObserver = new Observer<E>() {

            /**
             * On event from the given device, it calls the updateData()-method with
             * the received event to fill the vector new, which is set as
             * the new data to the tableModel
             */
            public void notify(Observable<? extends E> sender, E event, Filter filter) {
                // The selected index is read before setData, because the data-changed event fired
                // there drops the selection.
                int sel = table.getSelectedRow();

                Vector<Vector<Object>> newData = updateData(event);
                tableModel.setData(newData);
                // Restores the same row index, not necessarily the same row content; skipped when
                // the new data has fewer rows than that index.
                if (sel != -1) {
                    if (sel < tableModel.getRowCount()) {
                        table.setRowSelectionInterval(sel, sel);
                    }
                }
            }
        };
        ((Observable) this.getDevice().getDevice()).addObserver(deviceObserver);

        //Init the Layout with table header and table
        this.setLayout(new BorderLayout());
        this.add(table.getTableHeader(), BorderLayout.PAGE_START); //add table's column-names/headers at the top
        this.add(table, BorderLayout.CENTER); //add table to layput

        // fill the table with initial data
        Vector<Vector<Object>> newData = initializeData();
        // Until this call the table shows the empty data vector.
        tableModel.setData(newData);
    }

    /**
     * Computes the new table data after an event of the given device
     *
     * @param event event from given device
     * @return new data vector for the table
     */
    protected abstract Vector<Vector<Object>> updateData(E event);

    /**
     * This method fills the table with initial values e.g. if the given device
     * contains some values at the beginning before the first event might
     * be there.
     *
     * @return first filled data vector for the table
     */
    protected abstract Vector<Vector<Object>> initializeData();

    /**
     * {@inheritDoc}
     */
    @Override
    public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
        //this method is not used
    }

    @Override
    public void close() {
        if (deviceObserver != null) {
            ((Observable) this.getDevice().getDevice()).removeObserver(deviceObserver);
            deviceObserver = null;
        }
    }

}
