/*
 * Presents a pen sensor reached over the network as a local PenSensor. The constructor connects a
 * publisher client, wraps it in a proxy implementing the interface, and subscribes to the proxy's
 * events so that they are re-fired to observers of this object. Every sensor method, and toString,
 * passes its call unchanged to the proxy.
 */
package de.milaro.devices.pensensor2;

import de.milaro.core.base.event.AbstractObservable;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.pojop.NetworkPublisherClient;
import de.milaro.core.pojop.PublisherClient.PublisherClientException;
import de.milaro.core.pojop.PublisherClientProxy;

public class ArduinoPenSensor extends AbstractObservable<PenSensor.Event> implements PenSensor {
	/**
	 * The network proxy; assigned once in the constructor, and every method below delegates to it.
	 */
	private PenSensor pensensor = null;
	
	public ArduinoPenSensor(String host, int port) throws PublisherClientException {
		// A PublisherClientException from opening the client or building the proxy propagates out
		// of the constructor, so no instance exists without a proxy.
		NetworkPublisherClient npc = new NetworkPublisherClient(host, port);
		pensensor = PublisherClientProxy.createProxy(PenSensor.class, npc);
		// forward events of the remote sensor to the own observers
		pensensor.addObserver(new Observer<PenSensor.Event>(){
			@Override
			public void notify(Observable<? extends PenSensor.Event> sender,
					PenSensor.Event event, Filter filter) {
				// Re-publishes the same event object to this instance's own observers.
				ArduinoPenSensor.this.fireEvent(event);
			}
			
		});
	}
	@Override
	public boolean getLight(int sensorIndex) {
		return pensensor.getLight(sensorIndex);
	}

	@Override
	public int getSensorCount() {
		return pensensor.getSensorCount();
	}

	@Override
	public int getSensorValue(int sensorIndex) {
		return pensensor.getSensorValue(sensorIndex);
	}

	@Override
	public int getThreshold(int sensorIndex) {
		return pensensor.getThreshold(sensorIndex);
	}

	@Override
	public boolean isPenTaken(int sensorIndex) {
		return pensensor.isPenTaken(sensorIndex);
	}

	@Override
	public void setLight(int sensorIndex, int value) {
		pensensor.setLight(sensorIndex, value);
	}

	@Override
	public void setLightAuto(int sensorIndex) {
		pensensor.setLightAuto(sensorIndex);
	}

	@Override
	public void setThreshold(int sensorIndex, int threshold) {
		pensensor.setThreshold(sensorIndex, threshold);
	}

	@Override
	public void turnOff() {
		pensensor.turnOff();
	}

	@Override
	public void turnOn() {
		pensensor.turnOn();
	}

	@Override
	public String toString() {
		return pensensor.toString();
	}
	
}
