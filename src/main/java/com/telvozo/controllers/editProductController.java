/*
 * Edits a product in place. init shows its name, sell price and position, and valid parses all
 * three and writes them into the same ProductInfoExt. result[1] keeps the position read in init,
 * so the caller reads the new values from the product itself.
 */
package com.telvozo.controllers;

import com.telvozo.pos.ticket.ProductInfoExt;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** The product edition popup of the caisse edit mode: name, price and position. */
public class editProductController {

    @FXML
    private TextField text_name;
    @FXML
    private TextField text_price;
    @FXML
    private TextField text_position;
    @FXML
    private Label label_error;
    private Stage stage;
    private ProductInfoExt product;
    private Object[] result = {null, 0, false};

    public void init(Stage stage, ProductInfoExt product) {
        this.stage = stage;
        this.product = product;
        result = new Object[]{product, product.getOrder_item(), false};
        text_name.setText(product.getName());
        text_price.setText(String.valueOf(product.getPriceSell()));
        text_position.setText(String.valueOf(product.getOrder_item()));
    }

    public void valid() {
        String name = text_name.getText().trim();
        try {
            // A comma is accepted in the price, so "3,5" reads as 3.5.
            double price = Double.parseDouble(text_price.getText().trim().replace(',', '.'));
            int position = Integer.parseInt(text_position.getText().trim());
            // The name is checked after both numbers parse; any of these failures shows one shared
            // message.
            if (name.isEmpty()) {
                throw new NumberFormatException();
            }
            // All three setters run only when every input is valid, so a rejected entry changes
            // nothing.
            product.setName(name);
            product.setPriceSell(price);
            product.setOrder_item(position);
            // Only the flag is set; result[0] already points to the product that was just changed.
            result[2] = true;
            stage.close();
        } catch (NumberFormatException ex) {
            label_error.setText("Nom, prix et position obligatoires");
        }
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}
