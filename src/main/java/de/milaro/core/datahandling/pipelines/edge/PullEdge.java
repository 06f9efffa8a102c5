package de.milaro.core.datahandling.pipelines.edge;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Represents a pull edge object, a similar edge to a measure point in common data flow networks,
 * where a process can fetch data by "its choice", or wait "until data are available"
 *
 * @param <T> the type which passes this edge
 */
public class PullEdge<T> extends Edge<T> {

	/**
	 * true means this consumer has read the current item, or no item is pending; false means an
	 * unread item is waiting for it.
	 */
	private Map<PortDescriptor<? extends Consumer,T>,Boolean> consumerConsumationMap;
	/**
	 * The consumers that still have to read the current item before the producer is released for
	 * the next write.
	 */
	private Set<PortDescriptor<? extends Consumer,T>> missingConsumers;
	// the current data
	private Pair<T,Set<Long>> currentData;


	/**
	 * creates a new pull edge between the given input and output port
	 * @param in the inputport
	 * @param out the outputport
	 */
	public PullEdge(PortDescriptor<? extends Producer,T> in,PortDescriptor<? extends Consumer,T> out) {
		super(in, out);
		consumerConsumationMap = new HashMap<PortDescriptor<? extends Consumer,T>,Boolean>();
		// The first consumer starts as "consumed", since there is no data yet.
		consumerConsumationMap.put(out, new Boolean(true));
		missingConsumers = new HashSet<PortDescriptor<? extends Consumer,T>>();
		// empty data, because there is no data at the beginning
		currentData = new Pair<T,Set<Long>>(null,null);
	}

	@Override
	public synchronized void addOutputPort(PortDescriptor<? extends Consumer,T> outputport){
		super.addOutputPort(outputport);
		// A late-added port starts as unread if an item is pending, and it is also listed as missing.
		// The producer is therefore not released until this port has read once.
		boolean pending = !missingConsumers.isEmpty();
		consumerConsumationMap.put(outputport, new Boolean(!pending)); 
		missingConsumers.add(outputport);
		if(pending){
			outputport.getExecutor().goOn();
		}
	}

	@Override
	public synchronized void removeOutputPort(PortDescriptor<? extends Consumer,T> outputport) {
		super.removeOutputPort(outputport);
		missingConsumers.remove(outputport);
		consumerConsumationMap.remove(outputport);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized boolean write(Object out, Set<Long> tags, PortDescriptor<? extends Producer,?> portDescriptor) {
		currentData=new Pair<T,Set<Long>>((T) out,tags);
		// Every registered consumer has to read this item before the producer is freed.
		missingConsumers.addAll(consumerConsumationMap.keySet());

		// the producing port stays unavailable until all consumers have read the data
		portDescriptor.setAvailable(false);

		// Each consumer is marked as having unread data and its executor is woken.
		for(PortDescriptor<? extends Consumer,T> c: consumerConsumationMap.keySet()){
			consumerConsumationMap.put(c, new Boolean(false));
			c.getExecutor().goOn();
		}
		return true;
	} 


	@Override
	public synchronized Pair<T, Set<Long>> read(PortDescriptor<? extends Consumer,T> inputPortDescriptor) {
		// Every consumer gets the same Pair instance. Reading again without a new write returns
		// that same data again.
		consumerConsumationMap.put(inputPortDescriptor, new Boolean(true));

		missingConsumers.remove(inputPortDescriptor);

		// if this was the last waiting consumer, then we can set the opposed op free again (on the inputport)
		if(missingConsumers.size()==0){
			// so the producer knows he can have a new data
			inputPort.getExecutor().goOn(inputPort);
		}
		
		return currentData;
	}
	
	@Override
	public synchronized boolean isAvailable(PortDescriptor<? extends Consumer,T> inputPortDescriptor){
		// The port must be registered with this edge, otherwise unboxing the
		// missing map entry throws a NullPointerException.
		return !consumerConsumationMap.get(inputPortDescriptor).booleanValue();
	}

	@Override
	public synchronized void reset() {
		for(PortDescriptor<? extends Consumer,T> outDescriptor: consumerConsumationMap.keySet()){
			consumerConsumationMap.put(outDescriptor, new Boolean(true));
		}
		// Nobody is waited for after a reset, and currentData reads back as (null, null).
		missingConsumers = new HashSet<PortDescriptor<? extends Consumer,T>>();
		currentData=new Pair<T,Set<Long>>(null,null);
	}

	@Override
	public boolean isOverloaded() {
		return false;
	}



}
