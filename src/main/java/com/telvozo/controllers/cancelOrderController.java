/*
 * Returns the cancellation reason, as trimmed text with the flag true. When cancelled, the result
 * stays {"", false}.
 */
package com.telvozo.controllers;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** The order cancellation popup: its reason. */
public class cancelOrderController {

    @FXML
    private TextField text_reason;
    private Stage stage;
    private Object[] result = {"", false};

    public void init(Stage stage, Scene scene) {
        this.stage = stage;
    }

    public void valid() {
        // An empty reason is accepted.
        result = new Object[]{text_reason.getText().trim(), true};
        stage.close();
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}
