/*
 * Holds one decoded Ubisense datagram: its type, its receive time and the values read for that
 * type. UbisenseAdapter builds each event with the two-argument constructor and then calls the
 * setters in the order the fields occur in the packet. Fields that a message type does not carry
 * keep their Java defaults (0, false or null). The long constructor rebuilds an event from named
 * serialized properties.
 */
package de.milaro.devices.ubisense.server;

import de.milaro.core.base.annotation.P;
import de.milaro.core.base.annotation.TypeName;
import de.milaro.core.base.annotation.serialization.DeserializationConstructor;
import de.milaro.core.base.event.AbstractTypedTimedEvent;

@TypeName("ubisense-event")
public class UbisenseEvent extends AbstractTypedTimedEvent<UbisenseEvent.Type> {

    /**
     * Chosen by UbisenseAdapter.extractMessage from the second header value; UNIDENTIFIED_MESSAGE
     * covers both unmatched values and an IOException while reading.
     */
    @TypeName("ubisense-event-type")
	public enum Type {
		CELL_ENTRY_MESSAGE,
		CELL_EXIT_MESSAGE,
		LOCATION_MESSAGE,
		UPLINK_ONLY_MESSAGE,
		BUTTON_MESSAGE,
		CALIBRATION_MESSAGE_CODE,
		REQUEST_TAG_RADAR_MESSAGE_CODE,
		UNIDENTIFIED_MESSAGE;
	}
	
	/**
	 * checkMagic0 combines the first two packet bytes big-endian and compares the result with
	 * this; a packet that does not match is logged and produces no event.
	 */
	public static final int MAGIC_0 = 0xE298;
	/**
	 * Each *_MAGIC_1 value is compared with the signed short from readShort; all are below 0x8000,
	 * so sign extension leaves them unchanged, e.g. 0x026A reads as 618.
	 */
	public static final int CELL_ENTRY_MESSAGE_MAGIC_1 = 0x01B1;
	public static final int CELL_EXIT_MESSAGE_MAGIC_1 = 0x012E;
	public static final int LOCATION_MESSAGE_MAGIC_1 = 0x026A;
	public static final int UPLINK_ONLY_MESSAGE_MAGIC_1 = 0x013D;
	public static final int BUTTON_MESSAGE_MAGIC_1 = 0x00BD;
	public static final int CALIBRATION_MESSAGE_CODE_MAGIC_1 = 0x02CD;
	public static final int REQUEST_TAG_RADAR_MESSAGE_CODE_MAGIC_1 = 0x00A4;
    /**
     * Only location and uplink-only messages set tag_id_top, from a leading four-byte int.
     * extractTagID builds tag_id_bottom from four unsigned bytes, big-endian: bytes 1,2,3,4 give
     * 16909060 and the string "001-002-003-004". A first byte of 128 or more overflows into a
     * negative int.
     */
    private int        tag_id_top;
    private int        tag_id_bottom;
    private String     tag_id_string = null;
    /**
     * When flags is odd (flags % 2 != 0), setValidLocation(true) is called. A negative odd value
     * gives -1 and also counts as odd, so flags 3 yields true and flags 4 yields false.
     */
    private int        flags;
    private boolean    validLocation = false;
    /**
     * The coordinates, gdop and error are each read as a four-byte float and are set only by
     * location messages.
     */
    private float      x;
    private float      y;
    private float      z;
    private float      gdop;
    private float      error;
    /**
     * Slot is filled for button, cell entry, cell exit, location and uplink-only messages, while
     * slot_interval and slot_delay are filled only for location messages.
     */
    private int        slot;
    private int        slot_interval;
    private int        slot_delay;
    private int        cell;
    /**
     * Dump is set only by cell entry messages.
     */
    private int        dump;
    private boolean    tremble_switch_on = false;
    /**
     * Rssi comes from readUnsignedShort, so its range is 0 to 65535.
     */
    private int        rssi;
    /**
     * Each of these is read from one byte by readBoolean, where any nonzero byte means true; only
     * button messages set them.
     */
    private boolean    orange = false;
    private boolean    blue = false;

    @DeserializationConstructor
    public UbisenseEvent(
            @P("EventType") Type eventType,
            @P("EventMillis") long eventTimeMillis,
            @P("Tag_id_top") int Tag_id_top,
            @P("Tag_id_bottom") int Tag_id_bottom,
            @P("Tag_id_string") String Tag_id_string,
            @P("Flags") int Flags,
            @P("X") float X,
            @P("Y") float Y,
            @P("Z") float Z,
            @P("Gdop") float Gdop,
            @P("Error") float Error,
            @P("Slot") int Slot,
            @P("Slot_interval") int Slot_interval,
            @P("Slot_delay") int Slot_delay,
            @P("Cell") int Cell,
            @P("Dump") int Dump,
            @P("Rssi") int Rssi) {
        super(eventType, eventTimeMillis);

        tag_id_top = Tag_id_top;
        tag_id_bottom = Tag_id_bottom;
        tag_id_string = Tag_id_string;
        flags = Flags;
        x = X;
        y = Y;
        z = Z;
        gdop = Gdop;
        error = Error;
        slot = Slot;
        slot_interval = Slot_interval;
        slot_delay = Slot_delay;
        cell = Cell;
        dump = Dump;
        rssi = Rssi;
    }

	/**
	 * Leaves every payload field at its default so that the adapter can fill in only the fields of
	 * the message type.
	 */
	public UbisenseEvent(Type eventType, long eventTimeMillis) {
        super(eventType, eventTimeMillis);
	}

	public int getTag_id_top() {
		return tag_id_top;
	}

	/**
	 * UbisenseAdapter logs this text at debug level for every decoded packet.
	 */
	@Override
	public String toString() {
		return "UbisenseEvent [blue=" + blue + ", cell=" + cell + ", dump="
				+ dump + ", error=" + error + ", flags=" + flags + ", gdop="
				+ gdop + ", orange=" + orange + ", rssi=" + rssi + ", slot="
				+ slot + ", slot_delay=" + slot_delay + ", slot_interval="
				+ slot_interval + ", tag_id_bottom=" + tag_id_bottom
				+ ", tag_id_string=" + tag_id_string + ", tag_id_top="
				+ tag_id_top + ", tremble_switch_on=" + tremble_switch_on
				+ ", validLocation=" + validLocation + ", x=" + x + ", y=" + y
				+ ", z=" + z + "]";
	}

	public void setTag_id_top(int tagIdTop) {
		tag_id_top = tagIdTop;
	}

	public int getTag_id_bottom() {
		return tag_id_bottom;
	}

	public void setTag_id_bottom(int tagIdBottom) {
		tag_id_bottom = tagIdBottom;
	}

	public String getTag_id_string() {
		return tag_id_string;
	}

	public void setTag_id_string(String tagIdString) {
		tag_id_string = tagIdString;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isValidLocation() {
		return validLocation;
	}

	public void setValidLocation(boolean validLocation) {
		this.validLocation = validLocation;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
	}

	public float getGdop() {
		return gdop;
	}

	public void setGdop(float gdop) {
		this.gdop = gdop;
	}

	public float getError() {
		return error;
	}

	public void setError(float error) {
		this.error = error;
	}

	public int getSlot() {
		return slot;
	}

	public void setSlot(int slot) {
		this.slot = slot;
	}

	public int getSlot_interval() {
		return slot_interval;
	}

	public void setSlot_interval(int slotInterval) {
		slot_interval = slotInterval;
	}

	public int getSlot_delay() {
		return slot_delay;
	}

	public void setSlot_delay(int slotDelay) {
		slot_delay = slotDelay;
	}

	public int getCell() {
		return cell;
	}

	public void setCell(int cell) {
		this.cell = cell;
	}

	public int getDump() {
		return dump;
	}

	public void setDump(int dump) {
		this.dump = dump;
	}

	public boolean isTremble_switch_on() {
		return tremble_switch_on;
	}

	public void setTremble_switch_on(boolean trembleSwitchOn) {
		tremble_switch_on = trembleSwitchOn;
	}

	public int getRssi() {
		return rssi;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
	}

	public boolean isOrange() {
		return orange;
	}

	public void setOrange(boolean orange) {
		this.orange = orange;
	}

	public boolean isBlue() {
		return blue;
	}

	public void setBlue(boolean blue) {
		this.blue = blue;
	}
}
