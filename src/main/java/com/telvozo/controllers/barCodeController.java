/*
 * Returns the trimmed code that was typed or scanned, as {code, true}. When cancelled, the result
 * stays {"", false}.
 */
package com.telvozo.controllers;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** The barcode popup: the code typed or scanned. */
public class barCodeController {

    @FXML
    private TextField text_code;
    private Stage stage;
    private Object[] result = {"", false};

    public void init(Stage stage) {
        this.stage = stage;
    }

    public void valid() {
        String code = text_code.getText().trim();
        // A blank entry is ignored and the popup stays open.
        if (!code.isEmpty()) {
            result = new Object[]{code, true};
            stage.close();
        }
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}
