/*
 * Fallback representation for devices of any Object type: it shows a single centred "?" label
 * filling its area and writes every GUI event it is notified of to the log.
 */
package de.milaro.core.gui.impl;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.interfaces.GUIComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;

import java.awt.GridLayout;

import javax.swing.JLabel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * default implementation of a {@link RepresentationComponent}
 */
public class DefaultRepresentationComponent extends AbstractRepresentationComponent<Object> {
	
	private final static Logger LOGGER = LogManager.getLogger(DefaultRepresentationComponent.class);
	
	/**
	 * create {@link DefaultRepresentationComponent}
	 */
	public DefaultRepresentationComponent() {
		super(0, Object.class, "Default");
	}

	@Override
	public void initialize() {
		setLayout(new GridLayout(1, 1));
		
		JLabel filler = new JLabel("?");
		filler.setHorizontalAlignment(JLabel.CENTER);
		add(filler);
	}


	@Override
	public void notify(Observable<? extends GUIEvent> sender, GUIEvent event, Filter filter) {
		// the sender is cast to GUIComponent only when it is non-null, and the event is logged
		// after being turned into a tree with Tree.fromObject.
		LOGGER.info("default representation component of device " + getDevice().getID() + " got message" + (sender == null? "" : " from " + ((GUIComponent) sender).toString()) + ": " + Tree.fromObject(event, true));
	}

	@Override
	public void close() {
	}

	@Override
	public Position getRepresentationDimension() {
		// reports a fixed dimension of 1.0 by 1.0.
		return new Position(1.0, 1.0);
	}
}
