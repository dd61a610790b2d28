/*
 * Builds one display row of three labels (quantity, name and price), where only the name grows to
 * fill the width. The public constructors pass empty strings for the parts they do not have.
 */
package com.telvozo.models;

import com.telvozo.format.Formats;
import com.telvozo.pos.ticket.TicketLineInfo;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/** A read-only row of an order detail: quantity, name and amount, or a label and its price. */
public class HBoxLine extends HBox {

    public HBoxLine(TicketLineInfo line) {
        // The amount is the unit price times the multiplier, in euro format; for example, 2.5 × 3
        // shows as 7,50 €.
        this(line.printMultiply(), line.getProductName(), Formats.CURRENCY.formatValue(line.getPrice() * line.getMultiply()));
    }

    public HBoxLine(String label, String price) {
        this("", label, price);
    }

    public HBoxLine(String label) {
        this("", label, "");
    }

    private HBoxLine(String quantity, String name, String price) {
        Label qty = new Label(quantity);
        qty.setMinWidth(30);
        Label text = new Label(name);
        text.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(text, Priority.ALWAYS);
        getChildren().addAll(qty, text, new Label(price));
        getStyleClass().add("line-row");
    }
}
