package de.milaro.services.hmmAnalyser;

import de.milaro.core.datahandling.operators.consumer.DataItemObservableProducer;

/**
 * Interface for a filter handler capable of handling ubisense data.
 * 
 */
public interface IUbisenseHMMFilterHandler {

	public DataItemObservableProducer getDataItemObservable();

	/**
	 * HMMAnalyser uses the number of tags to compute column offsets and takes the first tag as its
	 * tag, so this must not be empty.
	 */
	public String[] getTags();

}
