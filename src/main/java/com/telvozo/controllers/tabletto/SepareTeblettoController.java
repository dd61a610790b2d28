/*
 * Forwards the waiter's choice to the order-tracking controller: pay the whole order, split it by
 * lines, or cancel, which passes false as the second flag and returns to the order-tracking view.
 * An IOException from that load is only logged.
 */
package com.telvozo.controllers.tabletto;

import com.telvozo.pos.util.LogToFile;

import java.io.IOException;

/** Asks whether the order is paid whole or split by its lines. */
public class SepareTeblettoController {

    private TablettoController tc;

    public void init(TablettoController tc, boolean separe) {
        this.tc = tc;
    }

    private void choose(boolean separe, boolean valid) {
        try {
            tc.getSuiviController().loadAfterSeparement(separe, valid);
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void payAll() {
        choose(false, true);
    }

    public void separate() {
        choose(true, true);
    }

    public void annuler() {
        choose(false, false);
        tc.loadView(tc.getRootSuiviOrder(), false);
    }
}
