package de.milaro.core.publishsubscribe;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.event.Event;
import de.milaro.core.base.event.Observable;
import de.milaro.core.base.event.Observer;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.PlainEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscriptions are identified by the Integer that subscribe returns, and unsubscribe takes that
 * same value. Failures of the observable and subscribe calls are reported as
 * PublishSubscribeException.
 */
public interface PublishSubscribe {

    /**
     * Exception class for errors.
     */
    public static class PublishSubscribeException extends Exception {

        public PublishSubscribeException() {
            super();
        }
        
        public PublishSubscribeException(String message) {
            super(message);
        }
        
        public PublishSubscribeException(Throwable cause) {
            super(cause);
        }
        
        public PublishSubscribeException(String message, Throwable cause) {
            super(message, cause);
        }
    }
    
    /**
     * Data structure for devices states.
     */
    public static class WorldstateMap extends HashMap<String, Map<String, Tree>> {
        
        /**
         * The outer key is the unique device ID. The inner map goes from a property key to that
         * property's state Tree.
         */
        public WorldstateMap() {
        }
        
        public WorldstateMap(int initialCapacity,float loadFactor) {
            super(initialCapacity, loadFactor);
        }
        
        public WorldstateMap(int initialCapacity) {
            super(initialCapacity);
        }
        
        /**
         * HashMap's copy constructor copies only the outer map. The inner per-device maps are
         * shared with m, not duplicated.
         */
        public WorldstateMap(Map<? extends String,? extends Map<String, Tree>> m) {
            super(m);
        }
        
        /**
         * This returns null when the device is unknown, when the property is missing, or when null
         * is stored for it. A caller cannot tell these cases apart from the result alone.
         */
        public Tree get(String id, String property) {
            Map<String, Tree> m = get(id);
            
            if (m == null)
                return null;
            else
                return m.get(property);
        }
        
    }
    
    
    /**
     * Wraps the given observable in the pubsub service.
     * 
     * @param observable observable, whose events should be published
     * @param topic topic for distributing the get events
     * @throws PublishSubscribeException 
     */
    public <T extends Event> void addObservable(Observable<T> observable, String topic) throws PublishSubscribeException;
    
    /**
     * Removes the given observable. 
     * 
     * @param observable observable, which should be removed
     * @throws PublishSubscribeException 
     */
    public <T extends Event> void removeObservable(Observable<T> observable) throws PublishSubscribeException;
    
    
    /**
     * Subscribes to a certain event. If such an event occurs, a message is
     * send to the specific observer. 
     * 
     * @param t specific event type
     * @param filter filter, which should be used
     * @param observer observer, which gets the event 
     * @param plainObserver plain event observer, whose observe-method is called for each event, which is processed
     * @return ID number, which identifies the subscription. Can be used for unsubscription.
     */
    public <T extends Event> Integer subscribe(Class<T> t, Filter filter, 
                                               Observer<? super T> observer, Observer<PlainEvent> plainObserver) throws PublishSubscribeException;
    
    /**
     * Subscribes to a certain event. If such an event occurs, a message is
     * send to the specific observer. 
     * 
     * @param t specific event type
     * @param filter filter, which should be used
     * @param observer observer, which gets the event 
     * @return ID number, which identifies the subscription. Can be used for unsubscription.
     */
    public <T extends Event> Integer subscribe(Class<T> t, Filter filter, Observer<? super T> observer) throws PublishSubscribeException;
     
    /**
     * Unsubscribes to a certain event with the ID returned by subscribe.
     * @param id 
     */
    public void unsubscribe(Integer id);
    
    /**
     * Returns the current state of the devices.
     * 
     * State of a certain Device by a certain property can be accessed by e.g.:
     *    UniqueDeviceID id = ...;
     *    PropertyKey key = ...;
     *    Tree t = worldState.get(id.getUniqueDeviceID(), key.getKey());
     * 
     * @return world state
     */
    public WorldstateMap getWorldState();
    
}
