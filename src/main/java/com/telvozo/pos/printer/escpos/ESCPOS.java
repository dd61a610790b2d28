package com.telvozo.pos.printer.escpos;

public class ESCPOS {

    public static final byte[] SELECT_DISPLAY = {0x1B, 0x3D, 0x02};
    public static final byte[] VISOR_CLEAR = {0x0C};
    public static final byte[] VISOR_HOME = {0x0B};
}
