/*
 * Shows the tuples of a tuplespace device in a Swing list, each rendered as an S-expression, and
 * republishes what happens as its own events. setTuplespace registers an inner observer on the
 * device's tuplespace, once unfiltered and once per stored pattern. When notified, that observer
 * reloads the list through refresh and fires SPACE_CHANGED, while clicking an entry fires
 * TUPLE_SELECTED with that tuple. Device access sits between an availability call and
 * releaseAvailability in a finally block. refresh scans all tuples, or each pattern's matches when
 * patterns are set, and swaps a fresh model into the list on the event dispatch thread.
 */
package de.milaro.core.tuplespace.gui;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.abstracttree.writer.SExpressionWriter;
import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.AbstractTypedEvent;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.gui.device.Device;
import de.milaro.core.tuplespace.Tuplespace;
import de.milaro.core.tuplespace.TuplespaceEvent;
import de.milaro.core.tuplespace.TuplespaceException;
import de.milaro.core.tuplespace.TuplespaceUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TuplespacePanel extends JPanel implements Observable<TuplespacePanel.TuplespacePanelEvent> {
//===================================================
// EVENT
//===================================================

    public static class TuplespacePanelEvent extends AbstractTypedEvent<TuplespacePanelEvent.TYPE> {
        /**
         * TUPLE_SELECTED carries the clicked tuple in expression; SPACE_CHANGED leaves expression
         * null.
         */
        enum TYPE {
            TUPLE_SELECTED,
            SPACE_CHANGED;
        }

        public Tree expression;

        /**
         * Private, so events are only made through the two factory methods below, which set
         * expression to match the type.
         */
        private TuplespacePanelEvent(TYPE type) {
            super(type);
        }

        public static TuplespacePanelEvent tupleSelected(Tree expr) {
            final TuplespacePanelEvent result = new TuplespacePanelEvent(TYPE.TUPLE_SELECTED);
            result.expression = expr;
            return result;
        }

        public static TuplespacePanelEvent spaceChanged() {
            return new TuplespacePanelEvent(TYPE.SPACE_CHANGED);
        }
    }

    private static final Logger LOGGER = LogManager.getLogger(TuplespacePanel.class);
    private JList list_tuples;
    /**
     * refresh replaces this field at once on its own thread, but the JList gets the same model
     * later through invokeLater, so getTuples and getTupleCount can report new contents before the
     * list shows them.
     */
    private DefaultListModel listModel_tuple;
    private Device<Tuplespace> space;
    /**
     * When empty, refresh lists every tuple; otherwise it lists the matches of each pattern, and
     * each pattern also adds a filtered registration of observer on the device.
     */
    private LinkedList<Tree> patterns = new LinkedList<Tree>();

    /**
     * Each entry pairs a panel observer with the filter it was added with; the add and remove
     * methods synchronize on this list.
     */
    private List<Pair<Observer<TuplespacePanelEvent>, Filter>> observers = new ArrayList<Pair<Observer<TuplespacePanelEvent>, Filter>>();

    public TuplespacePanel(Device<Tuplespace> space) throws TuplespaceException {
        // Field initializers have run, so observer and patterns are non-null. list_tuples is not
        // created yet, so this only attaches the observer and does not refresh.
        setTuplespace(space);

        GridBagLayout layout = new GridBagLayout();
        // One row and one column, each with weight 1, so the single cell takes all extra space.
        layout.rowWeights = new double[] {
            1
        };
        layout.rowHeights = new int[] {
            1
        };
        layout.columnWeights = new double[] {
            1
        };
        layout.columnWidths = new int[] {
            1
        };
        this.setLayout(layout);


        listModel_tuple = new DefaultListModel();
        list_tuples = new JList(listModel_tuple);
        // the model holds the tuples; each is shown as its S-expression
        list_tuples.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean selected, boolean focus) {
                // The renderer assumes every model element is a Tree; refresh only ever adds
                // Trees.
                return super.getListCellRendererComponent(l, new String(SExpressionWriter.writeSExpression((Tree) value)), index, selected, focus);
            }
        });
        list_tuples.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A click fires for whatever is selected at that moment, so clicking the same row
                // again fires the same tuple again; nothing fires while nothing is selected.
                if (list_tuples.getSelectedValue() != null && list_tuples.getSelectedValue() instanceof Tree) {
                    TuplespacePanelEvent event = TuplespacePanelEvent.tupleSelected((Tree) list_tuples.getSelectedValue());

                    fireEvent(event);
                }
            }
        });

        // The list fills the single weighted cell.
        this.add(list_tuples, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(1, 1, 1, 1), 0, 0));
    }

    /**
     * Detaches observer from the device when the panel is collected, but only if
     * tryEnsureAvailability returns true.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        if ((space != null) && (space.tryEnsureAvailability())) {
            try {
                space.getDevice().removeObserver(observer);
            } finally {
                space.releaseAvailability();
            }
        }
    }

    /**
     * Errors from refresh are logged and not passed on, so no SPACE_CHANGED event is fired after a
     * failed reload.
     */
    private Observer<TuplespaceEvent> observer = new Observer<TuplespaceEvent>() {
        @Override
        public void notify(Observable<? extends TuplespaceEvent> sender, TuplespaceEvent event,
                                       Filter filter) {
            try {
                refresh();
                fireEvent(TuplespacePanelEvent.spaceChanged());
            } catch (TuplespaceException e) {
                LOGGER.error("error refreshing TuplespacePanel", e);
            }
        }
    };

    /**
     * Unregisters from the previous device before registering on the new one, keeping the stored
     * patterns and adding one filtered registration per pattern.
     */
    public void setTuplespace(Device<Tuplespace> space) throws TuplespaceException {
        if (this.space != null) {
            this.space.ensureAvailability();
            try {
                this.space.getDevice().removeObserver(observer);
            } finally {
                this.space.releaseAvailability();
            }
        }

        // Assigned before the null check, so passing null leaves the panel detached; refresh then
        // does nothing and the list keeps its last tuples.
        this.space = space;

        if (space == null)
            return;

        space.ensureAvailability();
        try {
            space.getDevice().addObserver(observer);
            for (Tree pattern : patterns) {
                space.getDevice().addObserver(observer, TuplespaceUtil.generateNotificationFilter(pattern, null));
            }
            // list_tuples is still null while the constructor calls this method, so the first
            // refresh waits for a later change.
            if (list_tuples != null)
                refresh();


        } finally {
            space.releaseAvailability();
        }
    }

    /**
     * Replaces all patterns with the given one; passing null leaves no patterns, so the refresh in
     * addPattern then lists every tuple.
     */
    public void setPattern(Tree pattern) throws TuplespaceException {
        if (space != null) {
            space.ensureAvailability();
            try {

                space.getDevice().removeObserver(observer);

            } finally {
                space.releaseAvailability();
            }
        }

        patterns.clear();

        addPattern(pattern);
    }

    /**
     * A null pattern is not stored but still triggers a refresh; with patterns [A, B], refresh
     * lists the matches of A followed by those of B.
     */
    public void addPattern(Tree pattern) throws TuplespaceException {
        if (pattern != null)
            patterns.add(pattern);

        if (space != null) {
            space.ensureAvailability();
            try {

                if (pattern != null)
                    space.getDevice().addObserver(observer, TuplespaceUtil.generateNotificationFilter(pattern, null));

                refresh();


            } finally {
                space.releaseAvailability();
            }
        }
    }

    /**
     * Scans while the device is held and fills the new model after releasing it. Results from
     * several patterns are concatenated, so a tuple matching two patterns can appear twice.
     */
    private void refresh() throws TuplespaceException {
        if (space != null) {
            final DefaultListModel model = new DefaultListModel();
            List<Tree> entries;
            space.ensureAvailability();
            try {
                if (!patterns.isEmpty()) {
                    entries = new LinkedList<Tree>();
                    for (Tree pattern : patterns)
                        entries.addAll(space.getDevice().scan(pattern));
                }
                else
                    entries = space.getDevice().scan();
            } finally {
                space.releaseAvailability();
            }

            for (Tree entry : entries)
                model.addElement(entry);
            listModel_tuple = model;

            // The JList is only touched on the event dispatch thread; the model is complete before
            // it is handed over.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    list_tuples.setModel(model);
                }

            });
        }

    }

    /**
     * Copies from listModel_tuple, which may already be newer than what the list displays.
     */
    public List<Tree> getTuples() {
        ArrayList<Tree> result = new ArrayList<Tree>(listModel_tuple.size());
        for (int i = 0; i < listModel_tuple.size(); ++i) {
            if (listModel_tuple.get(i) instanceof Tree)
                result.add((Tree) listModel_tuple.get(i));
        }
        return result;
    }

    public int getTupleCount() {
        return listModel_tuple.size();
    }

    @Override
    public Dimension getPreferredSize() {
        // The panel asks for exactly the list's size, so it grows with the number and width of
        // tuples shown.
        return list_tuples.getPreferredSize();
    }

    protected void fireEvent(TuplespacePanelEvent event) {
        AbstractObservable.fireEvent(this, event, observers);
    }

    @Override
    public void addObserver(Observer<TuplespacePanelEvent> observer) {
        // Uses Filter.EMPTY as the default, so addObserver(o) is undone by removeObserver(o).
        this.addObserver(observer, Filter.EMPTY);
    }

    @Override
    public void addObserver(Observer<TuplespacePanelEvent> observer, Filter filter) {
        synchronized (observers) {
            observers.add(new Pair<Observer<TuplespacePanelEvent>, Filter>(observer, filter));
        }
    }

    @Override
    public void removeObserver(Observer<TuplespacePanelEvent> observer) {
        this.removeObserver(observer, Filter.EMPTY);
    }

    @Override
    public void removeObserver(Observer<TuplespacePanelEvent> observer, Filter filter) {
        synchronized (observers) {
            Iterator<Pair<Observer<TuplespacePanelEvent>, Filter>> it = observers.iterator();
            while (it.hasNext()) {
                Pair<Observer<TuplespacePanelEvent>, Filter> p = it.next();
                // Both observer and filter must be equal, so duplicate pairs go together and the
                // same observer added with another filter stays.
                if (p.getFirst().equals(observer) && p.getSecond().equals(filter)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Ignores filters and removes every pair whose observer is equal.
     */
    @Override
    public void removeAllObserver(Observer<TuplespacePanelEvent> observer) {
        synchronized (observers) {
            Iterator<Pair<Observer<TuplespacePanelEvent>, Filter>> it = observers.iterator();
            while (it.hasNext())
                if (it.next().getFirst().equals(observer)) {
                    it.remove();
                }
        }
    }

    public boolean hasObservers() {
        synchronized (observers) {
            return !observers.isEmpty();
        }
    }
}
