package de.milaro.devices.sensfloor;

import java.util.Formatter;

/**
 * Variety of tools which are used arround the SensFloor device, e.g. for data conversions, etc.
 */
public class SensFloorTools {

	/**
	 * Converts a byte to its unsigned value.
	 * 
	 * @return the unsigned value of the input byte
	 */
	public static int byteToInt(byte b) {
		int i = (int) b;
		// For example, -3 becomes 253.
		if (i < 0) {
			i = i + 256;
		}
		return i;
	}

	/**
	 * Converts an int to a (signed) byte.
	 * 
	 * @param i
	 *            An int in [0,255].
	 * @return The equivalent byte value of the int.
	 */
	public static byte intToByte(int i) {
		// For example, 253 becomes -3. Values outside [0,255] are not checked, and the cast keeps
		// only the low 8 bits.
		if (i > 127) {
			i = i - 256;
		}
		return (byte) i;
	}

	/**
	 * Converts a byte[] into a int[].
	 * 
	 * @param bs
	 *            The input bytes.
	 * @return An int[] containing the corresponding values of the bs (unsigned).
	 */
	public static int[] bytesToInts(byte[] bs) {
		int[] result = new int[bs.length];
		for (int i = 0; i < bs.length; i++) {
			result[i] = byteToInt(bs[i]);
		}
		return result;
	}

	/**
	 * Converts an int[] into a byte[].
	 * 
	 * @param is
	 *            The input ints (should be in [0,255]).
	 * @return A byte[] containing the corresponding signed values of the is.
	 */
	public static byte[] intsToBytes(int[] is) {
		byte[] result = new byte[is.length];
		for (int i = 0; i < is.length; i++) {
			result[i] = intToByte(is[i]);
		}
		return result;
	}

	/**
	 * Interprets the bytes big-endian in a signed way.
	 * 
	 * @param bs
	 *            The array containing the bytes.
	 * @return The signed big-endian interpreted number.
	 */
	public static int bytesToInt(byte[] bs) {
		int number = 0;

		for (int i = 0; i < bs.length; i++) {
			// With more than 4 bytes the first ones are shifted out. Fewer than 4 always give a
			// non-negative result. For example, {0x01, 0x02} gives 258.
			number = number << 8;
			number |= (int) (bs[i]) & 0xFF;
		}

		return number;
	}

	/**
	 * Converts an integer into a byte[].
	 * 
	 * @param i
	 *            The int to convert.
	 * @param bs
	 *            The array to put the int's bytes in.
	 */
	public static void intToBytes(int i, byte[] bs) {
		// Fills from the end and leaves the higher slots untouched. An i of 0 writes nothing. A
		// negative i needs 4 slots, or the index goes out of bounds.
		int index = bs.length;
		while (i != 0) {
			index--;
			bs[index] = intToByte(i & 0xFF);
			// The unsigned shift makes negative numbers end after four bytes.
			i = i >>> 8;
		}
	}

	/**
	 * Nearly the same as {@link SensFloorTools#bytesToHexString(byte[])} but for one byte only.
	 * 
	 * @param b
	 *            The byte to convert.
	 * @return The hex string of the specified byte.
	 */
	public static String byteToHexString(byte b) {
		return bytesToHexString(new byte[] { b });
	}

	/**
	 * Converts the byte[] to a hex string representation. Also takes the sign bit.
	 * 
	 * @param bytes
	 *            The bytes to convert.
	 * @return The equivalent hex string of the bytes.
	 */
	public static String bytesToHexString(byte[] bytes) {
		Formatter formatter = new Formatter();
		for (byte b : bytes) {
			// Two uppercase digits per byte, so -3 gives "FD".
			formatter.format("%02X", new Byte(b));
		}
		String result = formatter.toString();
		formatter.close();
		return result;
	}

	/**
	 * Returns a byte[] for the hex string.
	 * 
	 * @param hexString
	 *            a string of hexadecimal single tuples.
	 * @return byte erray
	 */
	public static byte[] hexStringToByteArray(String hexString) {
		// An odd trailing character is ignored, so "ABC" gives the single byte 0xAB.
		byte[] byteArray = new byte[hexString.length() / 2];

		for (int i = 0; i < byteArray.length; i++) {
			String hexDigit = hexString.substring(2 * i, 2 * i + 2);
			byteArray[i] = (byte) Integer.parseInt(hexDigit, 16);
		}
		return byteArray;
	}
}
