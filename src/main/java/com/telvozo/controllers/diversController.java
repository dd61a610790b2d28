/*
 * Collects an item that is not in the catalogue. init fills the tax combo with tax names in list
 * order and selects the first, so the combo index maps straight back into taxes. valid returns
 * {tax, price, name, quantity, validated}, with the name defaulting to "Divers" when left blank.
 * When cancelled, the result stays {null, 0.0, "", 1.0, false}.
 */
package com.telvozo.controllers;

import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.TaxInfo;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** The misc item popup: name, price, quantity and tax of an item outside the catalogue. */
public class diversController {

    @FXML
    private TextField text_name;
    @FXML
    private TextField text_price;
    @FXML
    private TextField text_qty;
    @FXML
    private ComboBox<String> combo_tax;
    @FXML
    private Label label_error;
    private Stage stage;
    private List<TaxInfo> taxes;
    private Object[] result = {null, 0.0, "", 1.0, false};

    public void init(Stage stage, List<TaxInfo> taxes, List<CategoryInfo> categories) {
        this.stage = stage;
        this.taxes = taxes;
        for (TaxInfo tax : taxes) {
            combo_tax.getItems().add(tax.getName());
        }
        combo_tax.getSelectionModel().selectFirst();
    }

    public void valid() {
        // The index is -1 when the tax list was empty; that case is rejected below.
        int tax = combo_tax.getSelectionModel().getSelectedIndex();
        try {
            double price = Double.parseDouble(text_price.getText().trim().replace(',', '.'));
            double qty = Double.parseDouble(text_qty.getText().trim().replace(',', '.'));
            // Any price that parses is accepted, but the quantity must be above zero; "0,5" reads
            // as 0.5 and passes.
            if (tax < 0 || qty <= 0) {
                throw new NumberFormatException();
            }
            String name = text_name.getText().trim();
            result = new Object[]{taxes.get(tax), price, name.isEmpty() ? "Divers" : name, qty, true};
            stage.close();
        } catch (NumberFormatException ex) {
            label_error.setText("Prix, quantité et TVA obligatoires");
        }
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}
