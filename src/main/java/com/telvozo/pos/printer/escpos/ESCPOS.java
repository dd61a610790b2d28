/*
 * Holds fixed ESC/POS command byte sequences as public constant arrays, with no methods or state,
 * so callers write whichever arrays they need to the device output in the order they choose.
 */
package com.telvozo.pos.printer.escpos;

public class ESCPOS {

    public static final byte[] SELECT_DISPLAY = {0x1B, 0x3D, 0x02};
    public static final byte[] VISOR_CLEAR = {0x0C};
    public static final byte[] VISOR_HOME = {0x0B};

    public static final byte[] INIT = {0x1B, 0x40};
    public static final byte[] CODE_TABLE_858 = {0x1B, 0x74, 0x13};
    public static final byte[] BOLD_ON = {0x1B, 0x45, 0x01};
    public static final byte[] BOLD_OFF = {0x1B, 0x45, 0x00};
    public static final byte[] ALIGN_LEFT = {0x1B, 0x61, 0x00};
    public static final byte[] ALIGN_CENTER = {0x1B, 0x61, 0x01};
    public static final byte[] SIZE_DOUBLE = {0x1D, 0x21, 0x11};
    public static final byte[] SIZE_NORMAL = {0x1D, 0x21, 0x00};
    public static final byte[] INVERSE_ON = {0x1D, 0x42, 0x01};
    public static final byte[] INVERSE_OFF = {0x1D, 0x42, 0x00};
    public static final byte[] RASTER_IMAGE = {0x1D, 0x76, 0x30, 0x00};
    public static final byte[] PARTIAL_CUT = {0x1D, 0x56, 0x42, 0x00};
    /**
     * Only the last value needs a cast: 0xFA is above the byte maximum of 127 and is stored as -6,
     * while every other value here fits a byte.
     */
    public static final byte[] OPEN_DRAWER = {0x1B, 0x70, 0x00, 0x19, (byte) 0xFA};
}
