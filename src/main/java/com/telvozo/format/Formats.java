/*
 * Formats numbers for display using fixed patterns and locale symbols; null gives an empty string.
 */
package com.telvozo.format;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 *
 * The formats of the values shown and printed
 */
public class Formats {

    public static final Formats INT = new Formats("#0", Locale.US);
    public static final Formats DOUBLE = new Formats("#0.0#", Locale.US);
    /**
     * French symbols give a comma as the decimal mark and a space-like grouping separator, so
     * 1234.5 shows as 1 234,50 €.
     */
    public static final Formats CURRENCY = new Formats("#,##0.00 \u20ac", Locale.FRANCE);

    private final DecimalFormat m_format;

    private Formats(String pattern, Locale locale) {
        m_format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(locale));
    }

    public String formatValue(Object value) {
        return value == null ? "" : m_format.format(value);
    }
}
