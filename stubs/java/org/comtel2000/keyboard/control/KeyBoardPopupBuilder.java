// Stand-in for org.comtel2000:fx-onscreen-keyboard (the served 8.2.4 lacks addGlobalFocusListener): a plain popup keypad.
package org.comtel2000.keyboard.control;

import java.util.Locale;

public class KeyBoardPopupBuilder {

    private Locale locale = Locale.getDefault();
    private DefaultLayer layer = DefaultLayer.DEFAULT;

    public static KeyBoardPopupBuilder create() {
        return new KeyBoardPopupBuilder();
    }

    public KeyBoardPopupBuilder initLocale(Locale locale) {
        this.locale = locale;
        return this;
    }

    public KeyBoardPopupBuilder layer(DefaultLayer layer) {
        this.layer = layer;
        return this;
    }

    public KeyBoardPopup build() {
        return new KeyBoardPopup(layer, locale);
    }
}
