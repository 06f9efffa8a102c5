package de.milaro.services.hmmAnalyser;

import de.milaro.core.datahandling.operators.consumer.DataItemObservableProducer;

/**
 * Interface which describes a filter handler. A filter handler should internaly list events and
 * handle einzelne parsing of those events into the filter. A hmm analyser can connect to a filter
 * handler to fetch hmm state information and feed the state distribution back to anyone else on it's
 * own event queue.
 * 
 */
public interface HMMFilterHandler {

	/**
	 * @return gets a DataItem observable which fires each time the HMM finishes re-computation
	 */
	public DataItemObservableProducer getDataItemObservable();
}
