/*
 * Takes a cancellation reason, typed or copied from a preset button's text, and passes it to the
 * tracking view's controller through TablettoController. It then switches back to that view.
 * annuler switches back without cancelling.
 */
package com.telvozo.controllers.tabletto;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

/** Asks the reason for cancelling a pending order. */
public class CancelTeblettoController {

    @FXML
    TextField text_raison;

    @FXML
    Label label_message;

    private TablettoController tc;

    public void init(TablettoController tc) {
        this.tc = tc;
    }

    public void chooseRaison(ActionEvent event) {
        text_raison.setText(((Button) event.getSource()).getText());
    }

    public void valider() {
        // A blank reason is refused here, so loadAfterCancel is not called with an empty one.
        String raison = text_raison.getText() == null ? "" : text_raison.getText().trim();
        if (raison.isEmpty()) {
            label_message.setText("Indiquez la raison de l'annulation");
            return;
        }
        tc.getSuiviController().loadAfterCancel(raison);
        tc.loadView(tc.getRootSuiviOrder(), false);
    }

    public void annuler() {
        tc.loadView(tc.getRootSuiviOrder(), false);
    }
}
