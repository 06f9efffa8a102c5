package de.milaro.core.infrastructure.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.infrastructure.InfrastructureEvent;

import java.text.DateFormat;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * ListModel used to represent and show infrastructure log
 */
class LogListModel extends AbstractListModel implements Observer<InfrastructureEvent> {

	/**
	 * A negative maxSize means no limit; 0 keeps no entries.
	 */
	protected int maxSize;
	protected LinkedList<String> data;

	/**
	 * generates new LogListModel with a maximal capacity of data to show
	 * @param maxSize maximal size of events to show 
	 */
	public LogListModel(int maxSize) {
		this.maxSize = maxSize;

		data = new LinkedList<String>();
	}

	@Override
	public Object getElementAt(int index) {
		return data.get(index);
	}

	@Override
	public int getSize() {
		return data.size();
	}

	@Override
	public void notify(final Observable<? extends InfrastructureEvent> sender, final InfrastructureEvent event, final Filter filter) {

		// manipulate data on dispatch thread
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				// The timestamp is when the entry is handled on the dispatch thread.
				String s = "[" + DateFormat.getDateTimeInstance().format(new Date()) + "]";

				 s += " " + event.toString();

				data.addLast(s);

				if (maxSize >= 0)
					while (data.size() > maxSize) {
						// The oldest entries are dropped first.
						data.removeFirst();
					}

				// Dropping entries shifts every index, so the whole list is reported as changed.
				fireContentsChanged(LogListModel.this, 0, data.size() - 1);
			}

		});
	}

}
