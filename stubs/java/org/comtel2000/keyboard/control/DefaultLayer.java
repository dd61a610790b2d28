// Stand-in for org.comtel2000:fx-onscreen-keyboard (the served 8.2.4 lacks addGlobalFocusListener): a plain popup keypad.
package org.comtel2000.keyboard.control;

public enum DefaultLayer {
    DEFAULT,
    NUMBLOCK
}
