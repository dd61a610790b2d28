/*
 * Checks that isValidBarcode accepts EAN-13, EAN-8 and UPC-A numbers whose check digit matches,
 * and rejects a wrong check digit, a letter and null.
 */
package com.telvozo.pos.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class BarCodeValidatorTest {

    @Test
    public void checksTheCheckDigit() {
        assertTrue(BarCodeValidator.isValidBarcode("4006381333931"));   // EAN-13
        // Only the last digit differs from the valid code above.
        assertFalse(BarCodeValidator.isValidBarcode("4006381333932"));  // mauvaise clé
        assertTrue(BarCodeValidator.isValidBarcode("96385074"));        // EAN-8
        assertTrue(BarCodeValidator.isValidBarcode("036000291452"));    // UPC-A
        assertFalse(BarCodeValidator.isValidBarcode("40063813339A1"));
        assertFalse(BarCodeValidator.isValidBarcode(null));
    }
}
