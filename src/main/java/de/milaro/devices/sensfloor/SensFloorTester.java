/*
 * Manual run that prints the serial ports, connects to a fixed device path and then prints each
 * SensFloor event. The observer is registered only after connect returns.
 */
package de.milaro.devices.sensfloor;

import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;

public class SensFloorTester {

	public static void main(String[] args) throws Exception {
		SensFloorImpl sensFloor = new SensFloorImpl();

		System.out.println("Available ports: " + sensFloor.discoverPorts());

		sensFloor.connect("/dev/ttyUSB0");
		sensFloor.addObserver(new Observer<SensFloorEvent>() {
			@Override
			public void notify(Observable<? extends SensFloorEvent> sender, SensFloorEvent event, Filter filter) {
				System.out.println(event);
			}
		});
	}
}
