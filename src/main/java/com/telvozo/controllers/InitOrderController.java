/*
 * Asks a yes/no question. yes sets the result to true before closing; no, or closing the window,
 * leaves it false.
 */
package com.telvozo.controllers;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/** The yes/no confirmation popup. */
public class InitOrderController {

    @FXML
    private Label label_message;
    private Stage stage;
    private boolean result;

    public void init(Stage stage, String message) {
        this.stage = stage;
        label_message.setText(message);
    }

    public void yes() {
        result = true;
        stage.close();
    }

    public void no() {
        stage.close();
    }

    public boolean getResult() {
        return result;
    }
}
