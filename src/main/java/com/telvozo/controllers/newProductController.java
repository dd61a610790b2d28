/*
 * Collects a new product's name, price, tax, optional stock quantity and barcode. The tax comes
 * from a combo filled in the same order as taxes, so the selected index maps back into that list.
 * The result is {name, price, quantity, tax, code, validated}, and it keeps its default when
 * cancelled.
 */
package com.telvozo.controllers;

import com.telvozo.pos.ticket.TaxInfo;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** The quick product creation popup: name, price, stock, tax and barcode. */
public class newProductController {

    @FXML
    private TextField text_name;
    @FXML
    private TextField text_price;
    @FXML
    private TextField text_qty;
    @FXML
    private TextField text_code;
    @FXML
    private ComboBox<String> combo_tax;
    @FXML
    private Label label_error;
    private Stage stage;
    private List<TaxInfo> taxes;
    private Object[] result = {"", 0.0, 0.0, null, "", false};

    public void init(Stage stage, List<TaxInfo> taxes) {
        this.stage = stage;
        this.taxes = taxes;
        for (TaxInfo tax : taxes) {
            combo_tax.getItems().add(tax.getName());
        }
        combo_tax.getSelectionModel().selectFirst();
    }

    public void valid() {
        int tax = combo_tax.getSelectionModel().getSelectedIndex();
        String name = text_name.getText().trim();
        // The quantity is optional: blank gives 0.0, and "2,5" gives 2.5.
        String qty = text_qty.getText().trim().replace(',', '.');
        try {
            double price = Double.parseDouble(text_price.getText().trim().replace(',', '.'));
            // The tax index is -1 only when the tax list was empty. A blank name is rejected
            // through the same path.
            if (tax < 0 || name.isEmpty()) {
                throw new NumberFormatException();
            }
            // A quantity that does not parse throws inside the try, so it shows the same message.
            // The barcode may be an empty string.
            result = new Object[]{name, price, qty.isEmpty() ? 0.0 : Double.parseDouble(qty), taxes.get(tax), text_code.getText().trim(), true};
            stage.close();
        } catch (NumberFormatException ex) {
            label_error.setText("Nom, prix et TVA obligatoires");
        }
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}
