/*
 * Asks for a category name and returns it as {name, true}. When cancelled, the result stays {"",
 * false}.
 */
package com.telvozo.controllers;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** The new category popup: its name. */
public class newCategoryController {

    @FXML
    private TextField text_name;
    private Stage stage;
    private Object[] result = {"", false};

    public void init(Stage stage) {
        this.stage = stage;
    }

    public void valid() {
        String name = text_name.getText().trim();
        // A blank name leaves the popup open with no message.
        if (!name.isEmpty()) {
            result = new Object[]{name, true};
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
