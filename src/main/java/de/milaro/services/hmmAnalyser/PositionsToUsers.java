/*
 * Turns MAP-state changes of HMM analysers into position updates for users that share the
 * analyser's tag. addUser files users into per-tag lists. addHMM registers an observer that looks
 * up the new state's position pair and applies it to every user in that tag's list. The observer
 * reads the list when each event arrives. Because neither method replaces an existing list, users
 * added after addHMM still receive later updates.
 */
package de.milaro.services.hmmAnalyser;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Pair;
import de.milaro.core.base.type.Position;
import de.milaro.devices.user.User;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Translates MAP state of HMMs to user actions via a map mapping a state to a position
 */
public class PositionsToUsers {
	private static final Logger LOGGER = LogManager.getLogger( PositionsToUsers.class );
	private Map<String, List<User>> myUser = new HashMap<String, List<User>>();
	private Map<String, Pair<Position, Position>> positions;
	private Map<User, String> userIDs = new HashMap<User, String>();

	public PositionsToUsers( Map<String, Pair<Position, Position>> positions ) {
		this.positions = positions;
	}

	public void addUser( User user, String ID ) {
		final String tag = user.getTag();
		// Users without a tag are dropped silently and never get an ID entry.
		if ( tag == null )
			return;
		if ( myUser.get( tag ) == null )
			myUser.put( tag, new LinkedList<User>() );

		myUser.get( tag ).add( user );
		userIDs.put( user, ID );
		LOGGER.info( "added User " + ID + " for tag " + tag );
	}

	public void addHMM( IHMMAnalyser analyser ) {
		String myTag = analyser.getHmmFilterHandlerTag();
		if ( myTag == null )
			return;

		LOGGER.info( "added HMMAnalayser for tag " + myTag );

		// The list is created here so that the observer never iterates a null list, even before
		// any user is added.
		if ( !myUser.containsKey( myTag ) )
			myUser.put( myTag, new LinkedList<User>() );

		analyser.addObserver( new Observer<IHMMAnalyser.Event>() {
			@Override
			public void notify( Observable<? extends IHMMAnalyser.Event> sender, IHMMAnalyser.Event event, Filter filter ) {
				final Pair<Position, Position> p = positions.get( event.getMapStateName() );
				// States with no configured position pair are ignored, and users keep their
				// current position.
				if ( p == null )
					return;
				for ( final User u : myUser.get( myTag ) ) {
					LOGGER.info( "Set Position of user " + userIDs.get( u ) + " to "
							+ p.getFirst() );
					// The first position of the pair is passed twice and the second once.
					u.setAllPosition( p.getFirst(), p.getFirst(), p.getSecond() );
				}
			}
		} );
	}
}
