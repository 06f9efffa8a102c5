package de.milaro.core.datahandling.pipelines.edge;

import de.milaro.core.base.type.Pair;
import de.milaro.core.datahandling.Consumer;
import de.milaro.core.datahandling.PortDescriptor;
import de.milaro.core.datahandling.Producer;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * describes a pushing edge, means the writing operator pushes data regardless of the reader, which has consumed
 * the data until now. In the moment one consumer is much slower than the producer,
 * this edge is overloaded, and the length of the buffer reaches MAXBUFFERSIZE
 *
 * @param <T> the type which passes this edge
 */
public class PushEdge<T> extends Edge<T> {

	static int count= 0;

	/**
	 * Per-consumer queue length at which the producer's output is reported as overloaded.
	 */
	private static int MAXBUFFERSIZE = 100;

	private boolean isCurrentlyOverloaded;

	/**
	 * For each consumer: its own queue of (data, tags) entries, and a "closed" flag that is set
	 * once the producer has written null.
	 */
	private Map<PortDescriptor<? extends Consumer,T>,Pair<Queue<Pair<T,Set<Long>>>, Boolean>> consumerQueue;

	/**
	 * creates a new push edge between the given ports
	 * 
	 * @param in the inputport
	 * @param out the outputport (there can be more then one using addOutputport)
	 */
	@SuppressWarnings("unchecked")
	public PushEdge(PortDescriptor<Producer,T> in,PortDescriptor<Consumer,T> out) {
		super(in,out);
		consumerQueue = new HashMap<PortDescriptor<? extends Consumer,T>, Pair<Queue<Pair<T,Set<Long>>>, Boolean>>();
		consumerQueue.put(out, new Pair<Queue<Pair<T,Set<Long>>>, Boolean>(new LinkedList<Pair<T,Set<Long>>>(),new Boolean(false)));
		isCurrentlyOverloaded = false;
	}

	@Override
	public synchronized void addOutputPort(PortDescriptor<? extends Consumer,T> outputport) {
		super.addOutputPort(outputport);
		consumerQueue.put(outputport, new Pair<Queue<Pair<T,Set<Long>>>,Boolean>(new LinkedList<Pair<T,Set<Long>>>(),new Boolean(false)));
	}

	@Override
	public synchronized void removeOutputPort(PortDescriptor<? extends Consumer,T> outputport) {
		super.removeOutputPort(outputport);
		consumerQueue.remove(outputport);
	}


	@SuppressWarnings("unchecked")
	@Override
	public boolean write(Object out, Set<Long> tags, PortDescriptor<? extends Producer,?> portDescriptor) {
		// work on a snapshot of the consumers, taken under the same lock as addOutputPort/removeOutputPort
		Map<PortDescriptor<? extends Consumer,T>,Pair<Queue<Pair<T,Set<Long>>>, Boolean>> queues;
		synchronized (this) {
			queues = new HashMap<PortDescriptor<? extends Consumer,T>,Pair<Queue<Pair<T,Set<Long>>>, Boolean>>(consumerQueue);
		}
		// pushing edge
		if(out!=null) {
			// One write enqueues the same reference into every consumer's queue. A slow consumer
			// therefore only grows its own queue.
			for(PortDescriptor<? extends Consumer,T> c: queues.keySet()){
				// we have to guarantee that only one thread at a time can access the data in the queue
				// the queue itself can not guarantee this because something can be added and in this moment, the 
				// isAvailable method can set the "close me off" flag
				synchronized (queues.get(c)) {
					queues.get(c).getFirst().add(new Pair((T) out,tags));

					// The overload flag is set and cleared only while holding the inputPort lock,
					// which read also takes.
					synchronized(inputPort) {
						// With MAXBUFFERSIZE 100, the 100th queued item in any single queue marks
						// the producer's output as overloaded.
						if(queues.get(c).getFirst().size()>=MAXBUFFERSIZE) {
							// set the inputport not available
							portDescriptor.getExecutor().addOverloadedOutput(portDescriptor);
							isCurrentlyOverloaded = true;								
						}		
					}
				}
				c.getExecutor().goOn();
			}
		} else {
			//closedown the edge, place a null in every queue, so that the consumers knows that there will be
			// no more data and he can stop iterating over this edge
			for(PortDescriptor<? extends Consumer,T> c: queues.keySet()){
				// set flag that after the pending messages, no more will arrive
				queues.get(c).setSecond(new Boolean(true));
				// this second kind of synchronization has to be done in order to prevent a
				// dead lock together with the synchronization in the isAvailable and the read method
				synchronized (queues.get(c)) {
					//and add null to the end of the queue, so that the consumer knows that the edge is closed
					queues.get(c).getFirst().add(null);
				}
				c.getExecutor().goOn();
			}
		}
		// The producing port is woken after every write, both for data and for close-down.
		inputPort.getExecutor().goOn(inputPort);
		return false;
	}

	@Override
	public Pair<T,Set<Long>> read(PortDescriptor<? extends Consumer,T> inputPortDescriptor){
		Pair<Queue<Pair<T, Set<Long>>>, Boolean> queue = consumerQueue.get(inputPortDescriptor);
		// first: synchonize this queue to prevent the problem above
		synchronized (queue) {
			// poll returns null on an empty queue. The closed flag below tells that apart from the
			// end marker.
			Pair<T,Set<Long>> data = queue.getFirst().poll();
			synchronized (inputPort) { //TODO: is this clean?
				// check if we are not now underloaded
				if(isCurrentlyOverloaded && !isOverloaded()){
					inputPort.getOperator().getOperationExecutor().removeOverloadedOutput(inputPort);
					isCurrentlyOverloaded=false;
				}
			}
			// if we read the null value, then there are no more data, so we return null, too. If we do
			// not do that, the consumer can not determine if there will be more (which means it waits
			// until some data in the queue arrived) or not... at this moment null is returned
			if(queue.getSecond()&&data==null) {
				// End of stream is signalled as a (null, null) pair. A plain null means nothing is
				// queued yet.
				return new Pair<T,Set<Long>>(null,null);			
			} else {
				// this could be null, which means, that the user has to check against the isAvalilable method
				// to see, if there is some data for him
				// otherwise the queue contains some data
				return data;				
			}
		}

	}


	@Override
	public boolean isAvailable(PortDescriptor<? extends Consumer,T> inputPortDescriptor) {
		Pair<Queue<Pair<T, Set<Long>>>, Boolean> queue = consumerQueue.get(inputPortDescriptor);
		// synchronize on the queue entry, so we don't get "half-written" values
		synchronized (queue) {
			// This also returns true when the only entry is the null end marker, so a consumer
			// still reads it and learns the edge is closed.
			if(queue.getFirst().size()==0)
				return false;
			else
				// this returns also true, if the buffer contains only the "endsequent" value null, which means the writer tell
				// you that there will be no more data...
				return true;
		}

	}


	@Override
	public synchronized void reset() {
		// New pair objects replace the old ones. This also clears each closed flag, so the edge
		// can carry data again.
		for(PortDescriptor<? extends Consumer,T> outDescriptor: consumerQueue.keySet()){
			consumerQueue.put(outDescriptor, new Pair<Queue<Pair<T,Set<Long>>>,Boolean>(new LinkedList<Pair<T,Set<Long>>>(), new Boolean(false)));
		}
		isCurrentlyOverloaded = false;
	}


	@Override
	public synchronized boolean isOverloaded() {
		for(PortDescriptor<? extends Consumer,T> portdescriptor: consumerQueue.keySet()){
			// This counts as overloaded only when strictly above MAXBUFFERSIZE, whereas write
			// flags overload at exactly MAXBUFFERSIZE.
			if(consumerQueue.get(portdescriptor).getFirst().size()>MAXBUFFERSIZE) {
				return true;
			}
		}
		return false;
	}



}
