/*
 * Holds string helpers: upper-case hex encoding of bytes, and splitting scanned QR text into its
 * lines.
 */
package com.telvozo.pos.util;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    private static final char[] HEXCHARS = "0123456789ABCDEF".toCharArray();

    public static String byte2hex(byte[] binput) {
        StringBuilder sb = new StringBuilder(binput.length * 2);
        for (byte b : binput) {
            // High nibble first, then low; the masks keep negative bytes correct, so −1 gives "FF"
            // and 0x3C gives "3C".
            sb.append(HEXCHARS[(b & 0xF0) >> 4]);
            sb.append(HEXCHARS[b & 0x0F]);
        }
        return sb.toString();
    }

    /** The lines of a scanned QR code, written with "|" between them */
    public static List<String> asLines2(String text) {
        List<String> lines = new ArrayList<>();
        // The pipe is escaped because split takes a regular expression; "a| |b " gives the lines
        // "a" and "b".
        for (String line : text.split("\\|")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        return lines;
    }
}
