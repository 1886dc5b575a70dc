/*
 * Converts between byte arrays and upper-case hexadecimal text, two digits per byte.
 */
package com.callebex.sdk.core.util;

import java.util.Locale;

/**
 * Bytes as hexadecimal text, two digits a byte and no separators.
 */
public final class BytesFormatter {

    private BytesFormatter() {
    }

    public static String format(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask prints negative bytes as two digits, so -1 gives FF. Locale.ROOT keeps the
            // digits ASCII.
            hex.append(String.format(Locale.ROOT, "%02X", b & 0xFF));
        }
        return hex.toString();
    }

    public static byte[] fromHexString(String hex) {
        // An odd length drops the last character, so "ABC" gives the single byte AB. A non-hex
        // pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
