/*
 * Shows one button per size with its label and price. A click stores that size with a true flag
 * and closes. cancel closes and leaves the default, so getResult returns {null, false}.
 */
package com.telvozo.controllers;

import com.telvozo.format.Formats;
import com.telvozo.pos.ticket.ProductSizeInfo;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

/** The size popup: one button per size of the product. */
public class sizeProductController {

    @FXML
    private FlowPane pane_sizes;
    private Stage stage;
    /**
     * [0] the size picked, [1] whether one was picked.
     */
    private Object[] result = {null, false};

    public void init(Stage stage, List<ProductSizeInfo> sizes) {
        this.stage = stage;
        for (ProductSizeInfo size : sizes) {
            Button button = new Button(size.getLabel_size() + "\n" + Formats.CURRENCY.formatValue(size.getPrice()));
            button.getStyleClass().add("pop-key");
            button.setOnAction(e -> {
                result = new Object[]{size, true};
                stage.close();
            });
            pane_sizes.getChildren().add(button);
        }
    }

    public void cancel() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}
