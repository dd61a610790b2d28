/*
 * Rounds to two decimals; for example 1.006 becomes 100.6, rounds to 101 and gives 1.01.
 */
package com.telvozo.pos.util;

public class NumericUtils {

    public static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
