package de.milaro.services.hmmAnalyser;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.interfaces.Quitable;
import de.milaro.core.datahandling.DataItem;
import de.milaro.core.datahandling.operators.consumer.DataItemObservableProducer;
import de.milaro.devices.ubisense.server.Ubisense;

/**
 * Implementation of the hmm analyser itself. A hmm analyser gets ubisense and uses them as input
 * for the hmm contained in a filter. The most likely human position can be obtained from the hmm
 * as well as a probability distribution. The hidden states are just node names specified in the
 * models configuration file.
 */
public class HMMAnalyser extends AbstractObservable<IHMMAnalyser.Event> implements
		Observer<DataItemObservableProducer.GenericDataItemEvent>, IHMMAnalyser, Quitable {

	private double[] probabilityDistribution;
	private String mapStateName = null;

	private String[] stateNames = null;

	private UbisenseHMMFilterHandler hmmFilterHandler;

	private int cutColumns;

	@Override
	public String getHmmFilterHandlerTag() {
		// Only the first tag is reported. With an empty tag array this throws
		// ArrayIndexOutOfBoundsException.
		return hmmFilterHandler.getTags()[0];
	}

	/**
	 * standard constructor which handles the given hmm filter handler internally
	 * 
	 * @param hmmFilterHandler
	 */
	public HMMAnalyser( UbisenseHMMFilterHandler hmmFilterHandler ) {
		this.hmmFilterHandler = hmmFilterHandler;

		// This many leading columns are skipped: one, plus three per tag. For example, two tags
		// give 1 + 2*3 = 7.
		cutColumns = 1 + hmmFilterHandler.getTags().length * 3;
		final DataItemObservableProducer dio = hmmFilterHandler.getDataItemObservable();
		// The state columns lie between the skipped columns and the last two columns. For example,
		// 12 columns with two tags give 12 - 2 - 7 = 3 states. Too few columns gives a negative
		// array size, which throws.
		stateNames = new String[ dio.getLength() - 2 - cutColumns ];

		// Names are read from the flat type tree of the first input port, in the same column order
		// that notify reads values.
		for ( int i = cutColumns; i < dio.getLength() - 2; i++ )
			stateNames[ i - cutColumns ] =
					dio.getInputPorts()[ 0 ]
							.getOpposedTypeTree().getFlat().get( i ).getName();

		probabilityDistribution = new double[ stateNames.length ];

		// Registration comes last so that notify only ever runs after both arrays are allocated.
		dio.getObservable().addObserver( this );
	}

	/**
	 * forwarding of removeUbisense to the hmm filter handler - disconnects spatially parted data
	 * sources from the computation
	 * 
	 * @param ubisense_id
	 */
	public void removeUbisense( String ubisense_id ) {
		hmmFilterHandler.removeUbisense( ubisense_id );
	}

	/**
	 * forwarding of addUbisense to the hmm filter handler - connects spatially parted data sources
	 * to the computation
	 * 
	 * @param ubisense
	 *            component with the data
	 * @param ubisense_id
	 */
	public void addUbisense( Ubisense ubisense, String ubisense_id ) {
		hmmFilterHandler.addUbisense( ubisense, ubisense_id );
	}

	@Override
	public void notify( Observable<? extends DataItemObservableProducer.GenericDataItemEvent> sender,
			DataItemObservableProducer.GenericDataItemEvent event, Filter filter ) {
		final DataItem di = event.getDataItem();

		try {

			// The last column holds the MAP state name.
			final String newMapStateName = di.getAsString( di.get().length - 1 );

			// The array is overwritten in place and assumes each item has the same column layout
			// as at construction.
			for ( int index = cutColumns; index < di.get().length - 2; index++ )
				probabilityDistribution[ index - cutColumns ] = di.getAsDouble( index );

			// An event fires only when the MAP state changes. The first item always fires, because
			// mapStateName starts as null.
			if ( !newMapStateName.equals( mapStateName ) ) {
				mapStateName = newMapStateName;
				fireEvent( new IHMMAnalyser.Event( mapStateName,
						IHMMAnalyser.Event.Type.MAP_STATE_CHANGED ) );
			}
		} catch ( DataItem.DataItemException e ) {
			// A bad item is only printed. If the loop above failed, the distribution may be partly
			// updated.
			e.printStackTrace();
		}
	}

	@Override
	public double[] getProbabilityDistribution() {
		// This is the internal array, not a copy, so its contents change with every update.
		return probabilityDistribution;
	}

	@Override
	public String[] getStateNames() {
		return stateNames;
	}

	@Override
	public String getMAPStateName() {
		return mapStateName;
	}

	@Override
	public double getProbability( String state ) {
		// A linear search; if names repeat, the first match wins.
		for ( int i = 0; i < probabilityDistribution.length; i++ )
			if ( stateNames[ i ].equals( state ) )
				return probabilityDistribution[ i ];

		throw new IllegalArgumentException( "no state with the given name exists" );
	}

	@Override
	public void quit() {
		hmmFilterHandler.quit();
	}
}
