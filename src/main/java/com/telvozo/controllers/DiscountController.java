/*
 * Edits the order discount. init preselects percent or amount mode and fills in the current value,
 * valid accepts a value between 0 and the limit of the chosen mode, and getResult gives {value,
 * type, validated}. When cancelled, the result holds the values passed to init with the flag
 * false.
 */
package com.telvozo.controllers;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

/** The order discount popup: a percentage or an amount. */
public class DiscountController {

    @FXML
    private TextField text_value;
    @FXML
    private ToggleButton btn_percent;
    @FXML
    private ToggleButton btn_amount;
    @FXML
    private Label label_error;
    private Stage stage;
    private double realTotal;
    private Object[] result = {0.0, null, false};

    public void init(Stage stage, Scene scene, double realTotal, String type, double current) {
        this.stage = stage;
        this.realTotal = realTotal;
        result = new Object[]{current, type, false};
        // A null type defaults to percent mode; any other type except "pourcentage" means amount
        // mode.
        boolean amount = type != null && !"pourcentage".equals(type);
        btn_amount.setSelected(amount);
        btn_percent.setSelected(!amount);
        if (current > 0) {
            text_value.setText(String.valueOf(current));
        }
    }

    public void valid() {
        boolean percent = btn_percent.isSelected();
        try {
            // A comma is accepted as the decimal separator, so "12,5" reads as 12.5.
            double value = Double.parseDouble(text_value.getText().trim().replace(',', '.'));
            // An out-of-range value goes through the same error path as bad text. With a total of
            // 40, amount mode rejects 45, and percent mode rejects 120.
            if (value < 0 || value > (percent ? 100 : realTotal)) {
                throw new NumberFormatException();
            }
            result = new Object[]{value, percent ? "pourcentage" : "montant", true};
            stage.close();
        } catch (NumberFormatException ex) {
            label_error.setText(percent ? "Pourcentage entre 0 et 100" : "Montant entre 0 et le total");
        }
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}
