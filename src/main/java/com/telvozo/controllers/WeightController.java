/*
 * Builds a weight in kg from keypad presses. key appends the pressed button's text to the display,
 * clear empties it, and valid parses it. The result is {weight, validated}.
 */
package com.telvozo.controllers;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

/** The weight popup: a keypad for the weight in kg. */
public class WeightController {

    @FXML
    private Label label_weight;
    private Stage stage;
    private Object[] result = {0.0, false};

    public void init(Stage stage) {
        this.stage = stage;
    }

    public void key(ActionEvent event) {
        // Pressing "1", "." and then "5" gives "1.5".
        label_weight.setText(label_weight.getText() + ((Button) event.getSource()).getText());
    }

    public void clear() {
        label_weight.setText("");
    }

    public void valid() {
        try {
            double kg = Double.parseDouble(label_weight.getText());
            // A weight of zero or less keeps the popup open with its text. Text that does not
            // parse, such as "1..5", clears the display.
            if (kg > 0) {
                result = new Object[]{kg, true};
                stage.close();
            }
        } catch (NumberFormatException ex) {
            clear();
        }
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}
