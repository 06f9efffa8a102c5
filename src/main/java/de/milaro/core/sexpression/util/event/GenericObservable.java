/*
 * Deserialises S-expression events against the GClass given at construction and hands each
 * resulting Event to every registered observer, in registration order.
 */
package de.milaro.core.sexpression.util.event;

import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.gclass.GClass;
import de.milaro.core.sexpression.SExpression;
import de.milaro.core.sexpression.serialiser.Deserialiser;
import de.milaro.core.sexpression.serialiser.SerialiserHelper;

import java.util.ArrayList;
import java.util.Hashtable;

public class GenericObservable implements Observable {

	private ArrayList<Observer> observers = new ArrayList<Observer>();
	private GClass clazz;
	
	
	public GenericObservable(GClass clazz) {
		this.clazz = clazz;
	}
	
	public GClass getClazz() {
		return clazz;
	}
	
	@Override
	public void addObserver(Observer obs) {
		observers.add(obs);
	}
	
	public void removeObserver(Observer obs) {
		observers.remove(obs);
	}
	
	public void fireEvent(SExpression event) {
		try {
			// A fresh empty map is passed on each call; if deserialisation fails, the error is
			// only printed and no observer is notified.
			Event eventobj = (Event) SerialiserHelper.deserialiseObject(event, clazz, new Hashtable<String,Object>());
			for (Observer observer : observers) {
				// Observers receive null as the sender.
				observer.notify(null, eventobj);
			}
		} catch (Deserialiser.DeserialisableException e) {
			e.printStackTrace();
		}
	}
}
