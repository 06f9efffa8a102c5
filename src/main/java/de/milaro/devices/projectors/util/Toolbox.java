/*
 * Formats a byte as two lowercase hex digits: -128 yields "ffffff80", trimmed to "80", and 5 is
 * padded to "05".
 */
package de.milaro.devices.projectors.util;

public class Toolbox {

    public static String byteToString(byte value) {

        String s = Integer.toHexString(value);
        if (s.length() >= 2) {
            s = s.substring(s.length() - 2);
        }
        if (s.length() == 1) {
            s = "0" + s;
        }
        return s;
    }

}
