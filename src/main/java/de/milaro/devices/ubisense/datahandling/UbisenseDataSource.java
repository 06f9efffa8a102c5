/*
 * Turns Ubisense location events into data items on a single output port named Ubisense-Data.
 * notify, called by each observed Ubisense, queues one item per location event and calls goOn on
 * the operation executor; execute then takes at most one queued item per call and puts it on the
 * port. start, addUbisense, removeUbisense and cleanup keep observer registration in step with the
 * running flag, all under the lock on the ubisenses map.
 */
package de.milaro.devices.ubisense.datahandling;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.datahandling.AbstractProducer;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;
import de.milaro.core.datahandling.typetree.TypeLeaf;
import de.milaro.core.datahandling.typetree.TypeNode;
import de.milaro.core.datahandling.typetree.TypeTree;
import de.milaro.devices.ubisense.server.Ubisense;
import de.milaro.devices.ubisense.server.UbisenseEvent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

public class UbisenseDataSource extends AbstractProducer implements
		Observer<UbisenseEvent> {

	/**
	 * Keyed by the id given to addUbisense; its monitor guards both the map and running.
	 */
	private Map<String, Ubisense> ubisenses;

	private boolean running;

	/**
	 * Filled by notify and drained by execute, so both touch it only while holding its lock.
	 */
	private Queue<DataItem> dataItemqueue;

	protected PortDescriptor<Producer, DataItem> outputPort;

	public UbisenseDataSource() {
		outputPort = new PortDescriptor<Producer, DataItem>(this,
				DataItem.class);
		dataItemqueue = new LinkedList<DataItem>();
		ubisenses = new HashMap<String, Ubisense>();
		addOutputPort("Ubisense-Data", outputPort);
		running = false;
	}

	@Override
	public void notify(Observable<? extends UbisenseEvent> sender,
			UbisenseEvent event, Filter filter) {
		// Only location messages carry a position; other packets give no row.
		if (event.getEventType() != UbisenseEvent.Type.LOCATION_MESSAGE)
			return;

		Object[] dataItemElements = new Object[4];
		// Coordinates are multiplied by 100, so x = 1.25 is emitted as 125.0; the element order
		// must match produceTypeTree: X, Y, Z, then Tag.
		dataItemElements[0] = new Float(event.getX() * 100f);
		dataItemElements[1] = new Float(event.getY() * 100f);
		dataItemElements[2] = new Float(event.getZ() * 100f);
		dataItemElements[3] = event.getTag_id_string();
		synchronized (dataItemqueue) {
			dataItemqueue.add(new DataItem(event.getEventMillis(),
					dataItemElements));
		}
		getOperationExecutor().goOn();
	}

	@Override
	public long execute() {
		synchronized (dataItemqueue) {
			// Only one item leaves per call, so a burst of events is passed on one at a time over
			// later calls; an empty queue leaves the port unchanged.
			if (dataItemqueue.size() != 0)
				outputPort.setData(dataItemqueue.poll());
		}
		return 0;
	}

	@Override
	public void cleanup() {
		synchronized (ubisenses) {
			running = false;
			for (Ubisense ubi : ubisenses.values()) {
				ubi.removeObserver(this);
			}
		}
	}

	@Override
	protected TypeTree produceTypeTree(
			PortDescriptor<? extends Producer, ?> tDescriptor) {
		return new TypeNode("Ubisense-Data", new TypeNode("position",
				new TypeLeaf("X", Float.class, TypeLeaf.DataType.UNKNOWN, null,
						null), new TypeLeaf("Y", Float.class,
						TypeLeaf.DataType.UNKNOWN, null, null), new TypeLeaf(
						"Z", Float.class, TypeLeaf.DataType.UNKNOWN, null, null)),
				new TypeLeaf("Tag", String.class, TypeLeaf.DataType.UNKNOWN,
						null, null));
	}

	@Override
	public void rePrepare() {
	}

	@Override
	public void start() {
		synchronized (ubisenses) {
			for (Ubisense ubi : ubisenses.values()) {
				ubi.addObserver(this);
			}
			running = true;
		}
	}

	public void addUbisense(Ubisense ubisense, String ubisense_id) {
		synchronized (ubisenses) {
			ubisenses.put(ubisense_id, ubisense);
			// Registers at once only when already running; otherwise start registers every map
			// entry later.
			if(running){
				ubisense.addObserver(this);
			}
		}
	}
	
	public void removeUbisense(String ubisense_id) {
		synchronized (ubisenses) {
			if(running){
				ubisenses.get(ubisense_id).removeObserver(this);
			}
			ubisenses.remove(ubisense_id);
		}
	}

}
