package com.telvozo.pos.util;

public class StringUtils {

    private static final char[] HEXCHARS = "0123456789ABCDEF".toCharArray();

    public static String byte2hex(byte[] binput) {
        StringBuilder sb = new StringBuilder(binput.length * 2);
        for (byte b : binput) {
            sb.append(HEXCHARS[(b & 0xF0) >> 4]);
            sb.append(HEXCHARS[b & 0x0F]);
        }
        return sb.toString();
    }
}
