package com.telvozo.pos.util;

/**
 *
 * Checks the check digit of the bar codes read by the scanner (EAN-13, EAN-8, UPC-A)
 */
public class BarCodeValidator {

    public static boolean isValidBarcode(String code) {
        if (code == null) {
            return false;
        }
        // Spaces the scanner adds around the code are ignored.
        code = code.trim();
        int length = code.length();
        if (length != 8 && length != 12 && length != 13) {
            return false;
        }
        int sum = 0;
        // For example, EAN-8 "96385074": 7·3 + 0 + 5·3 + 8 + 3·3 + 6 + 9·3 = 86, so the key is 4.
        for (int i = 0; i < length - 1; i++) {
            char c = code.charAt(length - 2 - i);
            if (c < '0' || c > '9') {
                return false;
            }
            // en partant de la droite (sans la clé) : poids 3, 1, 3, 1...
            sum += (c - '0') * (i % 2 == 0 ? 3 : 1);
        }
        char check = code.charAt(length - 1);
        if (check < '0' || check > '9') {
            return false;
        }
        // The outer % 10 turns a sum that is already a multiple of 10 into key 0, not 10.
        return (10 - sum % 10) % 10 == check - '0';
    }
}
