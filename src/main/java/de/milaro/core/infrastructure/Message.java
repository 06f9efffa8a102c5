/*
 * Carries requests and events between local clients, the host and other machines, and is turned
 * into and out of a Tree for sending. Static factories set the type together with the fields that
 * type uses: a device for ADD, REMOVE and SEARCH, a query ID for SEARCH, an address for HELLO and
 * REBIND, an event for EVENT. The address is exposed as a text pair, getAddressS and setAddressS,
 * beside the plain getter.
 */
package de.milaro.core.infrastructure;

import de.milaro.core.base.abstracttree.Tree;
import de.milaro.core.base.annotation.NoProperty;
import de.milaro.core.base.infrastructure.InfrastructureEvent;
import de.milaro.core.base.infrastructure.PublishedDeviceDescription;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Message {
	/**
	 * SEARCH, HEARTBEAT_REQUEST and EVENT also travel between machines; the rest pass between a
	 * local client and its host.
	 */
	public static enum MessageType {
		HELLO, REBIND, SEARCH, HEARTBEAT_REQUEST, ADD, REMOVE, EVENT
	}

	static Message hello(InetAddress address) {
		Message result = new Message(MessageType.HELLO);
		result.address = address;
		return result;
	}

	static Message rebind(InetAddress address) {
		Message result = new Message(MessageType.REBIND);
		result.address = address;
		return result;
	}

	static Message addDevice(PublishedDeviceDescription device, boolean existing) {
		Message result = new Message(MessageType.ADD);
		result.device = device;
		// When true, the host stores the device without broadcasting NEW_DEVICE.
		result.addExisting = existing;
		return result;
	}

	static Message removeDevice(PublishedDeviceDescription device) {
		Message result = new Message(MessageType.REMOVE);
		result.device = device;
		return result;
	}

	static Message searchDevice(PublishedDeviceDescription pattern, Tree id) {
		Message result = new Message(MessageType.SEARCH);
		result.device = pattern;
		// id is the key the host uses to route answers back to the searching client.
		result.ID = id;
		return result;
	}

	static Message heartbeatRequest() {
		return new Message(MessageType.HEARTBEAT_REQUEST);
	}

	static Message event(InfrastructureEvent event) {
		Message result = new Message(MessageType.EVENT);
		result.event = event;
		return result;
	}

	private MessageType type = null;
	private InfrastructureEvent event = null;

	private PublishedDeviceDescription device = null;
	private boolean addExisting;
	private boolean clean;
	private Tree ID;
	private InetAddress address;

	/**
	 * Leaves type null; every factory above uses the typed constructor instead.
	 */
	@Deprecated
	public Message() {

	}

	public Message(MessageType command) {
		this.type = command;
	}

	@Override
	public String toString() {
		return "Message [type=" + type + ", " + (event != null ? "event=" + event + ", " : "")
				+ (device != null ? "device=" + device + ", " : "") + "addExisting=" + addExisting + ", clean="
				+ clean + ", " + (ID != null ? "ID=" + ID + ", " : "") + (address != null ? "address=" + address : "")
				+ "]";
	}

	public PublishedDeviceDescription getDevice() {
		return device;
	}

	public void setDevice(PublishedDeviceDescription device) {
		this.device = device;
	}

	public boolean isAddExisting() {
		return addExisting;
	}

	public void setAddExisting(boolean addExisting) {
		this.addExisting = addExisting;
	}

	public boolean isClean() {
		return clean;
	}

	public void setClean(boolean clean) {
		this.clean = clean;
	}

	public Tree getID() {
		return ID;
	}

	public void setID(Tree iD) {
		this.ID = iD;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public InfrastructureEvent getEvent() {
		return event;
	}

	public void setEvent(InfrastructureEvent event) {
		this.event = event;
	}

	/**
	 * Returns the numeric host address text, or null when no address is set.
	 */
	public String getAddressS() {
		if (address == null)
			return null;
		return address.getHostAddress();
	}

	public void setAddressS(String value) {
		if (value == null) {
			address = null;
			return;
		}
		try {
			this.address = InetAddress.getByName(value);
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
	}

	@NoProperty
	public InetAddress getAddress() {
		return address;
	}
}
