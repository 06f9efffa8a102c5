/*
 * Checks two size rules of the floor's drawing. A representation initialised from a device whose
 * sensorMap property holds two sensors must show one state visualiser and a width of 1.0. A
 * visualiser given two sensors at negative coordinates must report the same width. In both maps
 * the sensors sit 0.5 apart in x.
 */
package de.milaro.devices.sensfloor.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.type.Position;
import de.milaro.core.base.type.PropertyMap;
import de.milaro.core.gui.device.StaticDevice;
import de.milaro.devices.sensfloor.SensFloor;
import de.milaro.devices.sensfloor.SensFloorImpl;
import de.milaro.devices.sensfloor.util.SensFloorSensor;

import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class SensFloorRepresentationTest {

	@Test
	public void sensorMapPropertyIsShownFromTheStart() throws Exception {
		HashMap<Integer, SensFloorSensor> sensorMap = new HashMap<>();
		sensorMap.put(5, new SensFloorSensor(5, 1, new Position(0.25, 0.25), 0));
		sensorMap.put(6, new SensFloorSensor(6, 2, new Position(0.75, 0.25), 90));
		PropertyMap properties = new PropertyMap();
		properties.put("sensorMap", Tree.fromObject(sensorMap));
		// The floor object is never connected; quit in the finally block ends it even when an
		// assertion fails.
		SensFloorImpl sensFloor = new SensFloorImpl();
		try {
			SensFloorRepresentation representation = new SensFloorRepresentation();
			representation.initialize(new StaticDevice<SensFloor>(sensFloor, "floor", properties),
					getClass().getClassLoader());
			// Waits until event-thread work queued by initialize has run before the child
			// components are counted.
			SwingUtilities.invokeAndWait(new Runnable() {
				@Override
				public void run() {
				}
			});

			assertEquals(1, representation.getComponentCount());
			assertTrue(representation.getComponent(0) instanceof SensFloorStateVisualiser);
			// Sensors at x 0.25 and 0.75 give width 1.0, and the test below expects the same width
			// for x -1.75 and -1.25.
			assertEquals(1.0, representation.getRepresentationDimension().x, 1e-9);
		} finally {
			sensFloor.quit();
		}
	}

	@Test
	public void floorWithNegativeCoordinatesKeepsItsSize() throws Exception {
		HashMap<Integer, SensFloorSensor> sensorMap = new HashMap<>();
		sensorMap.put(5, new SensFloorSensor(5, 1, new Position(-1.75, -1.75), 0));
		sensorMap.put(6, new SensFloorSensor(6, 2, new Position(-1.25, -1.75), 90));
		SensFloorStateVisualiser visualiser = new SensFloorStateVisualiser();
		visualiser.setSensorMap(sensorMap);
		assertEquals(1.0, visualiser.getRepresentationDimension().x, 1e-9);
	}
}
