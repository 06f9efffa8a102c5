/*
 * Prints every event arriving from the EIB gateway at the configured host and port until a byte is
 * read from standard input.
 */
package de.milaro.devices.eib.devices;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.config.Config;
import de.milaro.devices.eib.EIB;
import de.milaro.devices.eib.gateway.EIBGateway;

public class EIBLogger {
	
	public static void main(String[] args) throws Exception {
		EIBDevice<Event> dev = new EIBDevice<Event>(new EIBGateway(Config.EIB_GATEWAY_HOST, Config.EIB_GATEWAY_PORT)) {
			@Override
			public boolean refreshStatus() {
				return true;
			}
			@Override
			public void notify(Observable<? extends EIB.EIBEvent> sender, EIB.EIBEvent e, Filter filter) {
				System.out.println(Tree.fromObject(e));
				// Passing the event to EIBDevice still answers blocking reads and handles
				// reconnect events.
				super.notify(sender, e, filter);
			}
		};
		// Without waiting, because refreshStatus sends nothing here.
		dev.initialize(false);
		System.in.read();
	}	
}
