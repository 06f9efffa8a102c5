/*
 * Message models one publish-subscribe message whose MessageType decides which of its fields carry
 * data. The package-private static factories each set the type plus only that kind's fields,
 * leaving the rest null, or false for deliver. Public getters and setters read or replace any
 * field without checking it against the type. toString reads the type first and prints only that
 * type's fields.
 */
package de.milaro.core.publishsubscribe;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.filter.Filter;
import de.milaro.core.base.type.PlainEvent;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;

@TypeName("pubsub/message")
public class Message {
    
    /**
     * Message types for sending to foreign devices.
     */
    @TypeName("pubsub/message-type")
    public static enum MessageType {
        EVENT,
        SUBSCRIBE,
        UNSUBSCRIBE,
        STATE_REQUEST,
        STATE_ANSWER;
    }
    
    /**
     * Message type.
     */
    private MessageType type;
    
    /**
     * Event, if the message is for delivering an event.
     */
    private PlainEvent event;
    
    /**
     * True, if the PubSub frontend should deliver remote events, else false.
     */
    private boolean deliver;
    
    /**
     * Filter, class name and subscription ID are set only by createSubscribe, so they are null for
     * every other type made by a factory.
     */
    private Filter filter;
    private String clazz;
    private Integer id;
    
    /**
     * Subscription IDs carried by an UNSUBSCRIBE message; the list is kept by reference, so later
     * changes by the caller show through.
     */
    private LinkedList<Integer> ids;
    
    /**
     * Device ID shared by STATE_REQUEST and STATE_ANSWER, the two types that also set destIP.
     */
    private String deviceID;
    /**
     * Property keys asked for in a STATE_REQUEST; null in a STATE_ANSWER.
     */
    private Collection<String> keys;
    
    /**
     * Property-to-tree state of one device, set only for STATE_ANSWER and stored without copying.
     */
    private Map<String, Tree> state;
    
    /**
     * Destination address, filled only by the two state factories.
     */
    private String destIP;
    
    
    
    
    
    
    /**
     * Shortcut that always marks the event for delivery by passing true.
     */
    static Message createEvent(PlainEvent e) {
        return createEvent(e, true);
    }
    
    /**
     * Only type, event and deliver are set; filter, IDs, keys and state stay null.
     */
    static Message createEvent(PlainEvent e, boolean deliver) {
        Message result = new Message();
        result.type = MessageType.EVENT;
        result.event = e;
        result.deliver = deliver;
        return result;
    }
    
    /**
     * The id is boxed, so a null ID is accepted and kept as null.
     */
    static Message createSubscribe(Filter filter, String clazz, Integer id) {
        Message result = new Message();
        result.type = MessageType.SUBSCRIBE;
        result.filter = filter;
        result.clazz = clazz;
        result.id = id;
        return result;
    }
    
    static Message createUnsubscribe(LinkedList<Integer> ids) {
        Message result = new Message();
        result.type = MessageType.UNSUBSCRIBE;
        result.ids = ids;
        return result;
    }
    
    /**
     * The id parameter goes into deviceID, not into the subscription id field.
     */
    static Message createStateRequest(String id, Collection<String> keys, String destIP) {
        Message result = new Message();
        result.type = MessageType.STATE_REQUEST;
        result.deviceID = id;
        result.keys = keys;
        result.destIP = destIP;
        return result;
    }
    
    /**
     * Same device and address fields as a state request, but carries a state map instead of a key
     * list.
     */
    static Message createStateAnswer(String id, Map<String, Tree> state, String destIP) {
        Message result = new Message();
        result.type = MessageType.STATE_ANSWER;
        result.deviceID = id;
        result.state = state;
        result.destIP = destIP;
        return result;
    }
    
    @Override
    public String toString() {
        // The type name comes first, so an EVENT with deliver false reads "EVENT <event> --
        // deliver: false".
        String result = type+" ";
        
        // Switching on a null type throws NullPointerException, so a Message built without a
        // factory needs setType before toString is called.
        switch (type) {
            case EVENT:
                result += event+" -- ";
                result += "deliver: "+deliver;
                break;
            case STATE_ANSWER:
                result += "Device: "+deviceID+" ";
                result += "State: "+state+" ";
                result += "destIP: "+destIP;
                break;
            case STATE_REQUEST:
                result += "Device: "+deviceID+" ";
                result += "Keys: "+keys+" ";
                result += "destIP: "+destIP;
                break;
            case SUBSCRIBE:
                result += "Class: "+clazz+" ";
                result += "ID: "+id+" ";
                result += "Filter: "+filter;
                break;
            case UNSUBSCRIBE:
                result += "IDs: "+ids;
                break;
        }
        
        return result;
    }

    
    /**
     * Setter.
     * 
     * @param event event
     */
    public void setEvent(PlainEvent event) {
        this.event = event;
    }

    /**
     * Getter.
     * 
     * @return event
     */
    public PlainEvent getEvent() {
        return event;
    }

    /**
     * Setter.
     * 
     * @param deliver deliver?
     */
    public void setDeliver(boolean deliver) {
        this.deliver = deliver;
    }

    /**
     * Getter.
     * 
     * @return deliver?
     */
    public boolean getDeliver() {
        return deliver;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    public MessageType getType() {
        return type;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getClazz() {
        return clazz;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setIds(LinkedList<Integer> ids) {
        this.ids = ids;
    }

    public LinkedList<Integer> getIds() {
        return ids;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public Collection<String> getKeys() {
        return keys;
    }

    public void setKeys(Collection<String> keys) {
        this.keys = keys;
    }

    public Map<String, Tree> getState() {
        return state;
    }

    public void setState(Map<String, Tree> state) {
        this.state = state;
    }

    /**
     * Setter.
     * 
     * @param destIP destination IP
     */
    public void setDestIP(String destIP) {
        this.destIP = destIP;
    }
    
    public String getDestIP() {
        return destIP;
    }
        
}
