package de.milaro.services.hmmAnalyser;

import de.milaro.core.base.interfaces.Quitable;
import de.milaro.core.base.util.io.ResourceExtractor;
import de.milaro.core.datahandling.operators.consumer.DataItemObservableProducer;
import de.milaro.core.datahandling.operators.processor.complexProcessors.HMMProcessor;
import de.milaro.core.datahandling.operators.processor.metaProcessors.Ubi2PF;
import de.milaro.core.datahandling.pipelines.Pipeline;
import de.milaro.core.datahandling.pipelines.mutlithreaded.MultiThreadedPipeline;
import de.milaro.devices.ubisense.datahandling.UbisenseDataSource;
import de.milaro.devices.ubisense.server.Ubisense;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handler for the HMM filter which has to implement HMM specific methods since those are the ubo
 * like methods of HMM s
 * 
 */
public class UbisenseHMMFilterHandler implements HMMFilterHandler, IUbisenseHMMFilterHandler,
		Quitable {

	private static final Logger LOGGER = LogManager.getLogger( UbisenseHMMFilterHandler.class );

	private String filterName;
	private int desiredInterval;

	private Pipeline pipe;
	private String[] tags;

	private UbisenseDataSource ubisenseDataSource;
	private DataItemObservableProducer dataItemObservable;

	/**
	 * standard constructor instantiating and starting an HMM filter referenced by filterName which
	 * will use the DataItemStream fetched by the ubisense data fetched by the given array of user
	 * tags
	 * 
	 * @param desiredInterval
	 *            interval we will receive updates of the HMMs state
	 * @param tags
	 *            user tags which should be listened to
	 * @param filterName
	 *            HMM filter your referencing
	 * @throws IOException
	 */
	public UbisenseHMMFilterHandler(int desiredInterval, String[] tags, String filterName, boolean fromRessource) throws IOException {
		this.tags = tags;
		// With fromRessource set, filterName names a resource. It is extracted to a file, marked
		// executable, and referred to by its absolute path from then on, including in toString.
		if(fromRessource){
			File filterFile = ResourceExtractor.extractResource(UbisenseHMMFilterHandler.class, filterName);
			filterFile.setExecutable( true );
			this.filterName = filterFile.getAbsolutePath();
		} else {
			this.filterName = filterName;
		}
		this.desiredInterval = desiredInterval;

		// These flags shape the columns that Ubi2PF produces. HMMAnalyser assumes one column plus
		// three per tag before the state columns, so changing them can shift its offsets.
		final boolean withZ = false, withTagID = false;
		ubisenseDataSource = new UbisenseDataSource();

		final Ubi2PF ubi2PF = new Ubi2PF( tags, this.desiredInterval, withZ, withTagID, true, true,
				Pipeline.EdgeType.PUSH );

		// The failure is logged and rethrown, so the constructor fails before any pipeline is
		// built or started.
		HMMProcessor processor = null;
		try {
			processor = new HMMProcessor( this.filterName );
		} catch ( IOException e ) {
			LOGGER.error( "Error while creating HMMProcessor", e );
			throw e;
		}

		dataItemObservable = new DataItemObservableProducer();
		// Data flows from the data source to ubi2PF, then to the HMM processor, then to the
		// observable, as connected below.
		pipe = new MultiThreadedPipeline();
		pipe.add( ubisenseDataSource, "ubisenseDataSource" );
		pipe.add( processor, "writer" );
		pipe.add( ubi2PF, "ubi 2 pf" );
		pipe.add( dataItemObservable, "observable" );

		pipe.connect( ubisenseDataSource.getOutputPorts()[ 0 ], ubi2PF.getInputPorts()[ 0 ],
				Pipeline.EdgeType.PUSH );
		pipe.connect( ubi2PF.getOutputPorts()[ 0 ], processor.getInputPorts()[ 0 ], Pipeline.EdgeType.PUSH );
		pipe.connect( processor.getOutputPorts()[ 0 ], dataItemObservable.getInputPorts()[ 0 ],
				Pipeline.EdgeType.PUSH );
		// The pipeline starts inside the constructor. Items produced before an HMMAnalyser
		// registers on the observable are not seen by it.
		pipe.start();
	}

	/**
	 * Method to disconnect an ubisense data source from the processing pipeline
	 * 
	 * @param ubisense_id
	 *            id of the ubisense connected
	 */
	public void removeUbisense( String ubisense_id ) {
		// Sources can be added or removed while the pipeline is running.
		LOGGER.info( "Removed ubisense" );
		ubisenseDataSource.removeUbisense( ubisense_id );
	}

	/**
	 * Method to connect an ubisense data source to the processing pipeline
	 * 
	 * @param ubisense
	 *            component with the connected data
	 * @param ubisense_id
	 *            id of the ubisense
	 */
	public void addUbisense( Ubisense ubisense, String ubisense_id ) {
		LOGGER.info( "Added ubisense" );
		ubisenseDataSource.addUbisense( ubisense, ubisense_id );
	}

	@Override
	public DataItemObservableProducer getDataItemObservable() {
		return dataItemObservable;
	}

	@Override
	public String toString() {
		// desiredInterval is in milliseconds.
		return "UbisenseHMMFilterHandler generating all " + desiredInterval + " ms using "
				+ filterName + " current state of tags";
	}

	@Override
	public String[] getTags() {
		return tags;
	}

	@Override
	public void quit() {
		// Stops the whole pipeline. HMMAnalyser.quit forwards here, so quitting the analyser ends
		// the processing.
		pipe.stop();
	}
}
