/*
 * Tracks, for each host address, when its last heartbeat event arrived, and shows the host, that
 * time formatted, and the seconds elapsed since. notify ignores every other event type. It stamps
 * the time on the calling thread, then updates or adds that host's row on the dispatch thread. A
 * Swing timer firing every 5 seconds refreshes all rows, so the elapsed seconds keep growing
 * without new events.
 */
package de.milaro.core.infrastructure.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.InfrastructureEventType;
import de.milaro.core.base.type.Pair;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

/**
 * HeartbeatTableModel keeps and shows the seconds that passed from last heartbeat up to now.
 */
class HeartbeatTableModel extends AbstractTableModel implements Observer<InfrastructureEvent> {
	private static String[] columnNames = {"Host", "Last Heartbeat Time", "Last Heartbeat (seconds)"};
	private ArrayList<Pair<InetAddress, Date>> data = new ArrayList<Pair<InetAddress, Date>>();
	
	public HeartbeatTableModel(){
		// Fires every 5000 ms on the dispatch thread from construction on, so the seconds column
		// changes in 5-second steps.
		new Timer(5000,new ActionListener() {
			
			public void actionPerformed(ActionEvent e) {
				fireTableDataChanged();
			}
		}).start();
	}
	
	@Override
	public String getColumnName(int column) {
		if (column < 0 || column >= columnNames.length)
			return "";
		return columnNames[column];
	}
	
	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		Pair<InetAddress, Date> pair = data.get(rowIndex);
		
		long now;
		long diff;
		switch (columnIndex) {
		case 0:
			return pair.getFirst();
		case 1:
			return DateFormat.getDateTimeInstance().format(pair.getSecond());
		case 2:
			now = System.currentTimeMillis();
			diff = now-pair.getSecond().getTime();
			// Integer division truncates: a 12,999 ms gap shows as 12 seconds.
			return new Long(diff/1000);
		default:
			return null;
		}
	}

	public void notify(Observable<? extends InfrastructureEvent> sender, final InfrastructureEvent event, Filter filter) {
		if(event.getEventType()!=InfrastructureEventType.HEARTBEAT)
			return;
		
		// The time is taken when the event arrives, not when the queued task runs later.
		final Date time = new Date();
		
		// The rows are changed and the table told on the event dispatch thread, which reads them.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				InetAddress host = event.getAddress();
				
				Pair<InetAddress, Date> pair = null;
				// A linear search by host address keeps one row per host; a known host only gets a
				// new time.
				for(Pair<InetAddress, Date> p : data)
					if(p.getFirst().equals(host)){
						pair = p;
						break;
					}
				
				if(pair==null){
					pair = new Pair<InetAddress, Date>(host, time);
					data.add(pair);
				}
				else
					pair.setSecond(time);
				
				fireTableDataChanged();
			}
		});
		
	}
	
}
