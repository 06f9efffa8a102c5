/*
 * Displays a fixed picture of the Extron device, scaled to fill the component. initialize loads
 * the image from a resource next to this class and asks for a repaint, and paint draws it on each
 * repaint. GUI events and close are ignored.
 */
package de.milaro.devices.extron.gui;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.Position;
import de.milaro.core.gui.impl.AbstractRepresentationComponent;
import de.milaro.core.gui.interfaces.event.GUIEvent;
import de.milaro.devices.extron.Extron;

import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Ein Repräsentationselement in der graphischen Benutzerschnittstelle.
 * Es zeigt das Bild des Extron-Geräts an.
 *
 */

public class ExtronRepresentationComponent extends	AbstractRepresentationComponent<Extron> {

    /**
     * serial version uid, for java.io.Serializable interface
     */
    private static final long serialVersionUID = -7551639064964627089L;

    /**
     * Set by initialize; stays null before it runs or when reading fails.
     */
    private Image image;
    
    public ExtronRepresentationComponent() {
	super(100L, Extron.class, "Extron Representation");
	
    }


	@Override
	public void initialize() {
		try {
		    // getResource resolves the file name relative to this class's package.
		    image = ImageIO.read(getClass()
			    .getResource("Mvx1616vga-lg.png"));
		} catch (IOException e) {
		    e.printStackTrace();
		}
		this.repaint();
	}


	@Override
	public void notify(Observable<? extends GUIEvent> sender,
		GUIEvent event, Filter filter) {
	}


	@Override
	public void close() {
	}
	
	@Override
	public Position getRepresentationDimension() {
	    return new Position(0.4, 0.4);
	}

	 @Override
	    public void paint(Graphics g) {
		 	super.paint(g);
			// Stretches the image to the current width and height, so the aspect ratio follows the
			// component rather than the picture.
			g.drawImage(image, 0, 0, this.getWidth(), this.getHeight(), null);
	    }
}
