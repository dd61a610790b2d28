/*
 * Builds one basket row as an HBox of four children in this order: quantity label, growing text
 * area, amount label and the delete button. The three constructors choose what the row shows: a
 * ticket line with its details, the discount of a line, or a free label and amount. All three end
 * in build. getLine and getIndex tell a delete handler which line the row stands for; the
 * label-only constructor leaves line null and index at -1.
 */
package com.telvozo.components;

import com.telvozo.format.Formats;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TicketLineInfo;
import java.util.ArrayList;
import java.util.List;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** A row of the caisse basket: a line, its line discount or the order discount, with its delete button. */
public class HBoxCell extends HBox {

    private final Button button = new Button("X");
    private TicketLineInfo line;
    /**
     * Keeps -1 for rows built from a plain label and amount, which are tied to no ticket line.
     */
    private int index = -1;

    public HBoxCell(TicketLineInfo line, int index, boolean displayQuantity, double width) {
        this.line = line;
        this.index = index;
        // Next lines show their return text instead of a product name. Other lines get the size
        // appended after a space when one is set, so "Burger" with size "XL" shows as "Burger XL".
        String name = line.isNext() ? line.getNextRetourn()
                : line.getProductName() + (line.getSizeProduct() == null ? "" : " " + line.getSizeProduct());
        VBox text = new VBox(new Label(name));
        String detail = detail(line);
        // The detail label is added only when detail found something, so a line with no options
        // keeps a single text line.
        if (!detail.isEmpty()) {
            Label label = new Label(detail);
            label.setWrapText(true);
            label.getStyleClass().add("basket-detail");
            text.getChildren().add(label);
        }
        // The quantity shows only when asked for and the line is not a next line. The amount is
        // the unit price times the multiplier, so 4.5 times 2 is formatted from 9.0; next lines
        // show no amount.
        build(displayQuantity && !line.isNext() ? line.printMultiply() : "", text,
                line.isNext() ? "" : Formats.CURRENCY.formatValue(line.getPrice() * line.getMultiply()), width);
    }

    public HBoxCell(TicketLineInfo line, int index, double width) {
        this.line = line;
        this.index = index;
        // Uses the line's own discount label when set. Otherwise 100 shows "Offert", and any other
        // value shows "promotion" with the value cut to an int, so 12.5 gives "promotion 12%".
        String label = line.getLabelDiscount() != null ? line.getLabelDiscount()
                : line.getValueDiscount() == 100 ? "Offert" : "promotion " + (int) line.getValueDiscount() + "%";
        build("", new Label(label), "-" + Formats.CURRENCY.formatValue(line.getDiscount()), width);
        getStyleClass().add("basket-discount");
    }

    /**
     * The amount arrives already formatted; only the minus sign is put in front of it.
     */
    public HBoxCell(String label, String amount, double width) {
        build("", new Label(label), "-" + amount, width);
        getStyleClass().add("basket-discount");
    }

    /**
     * Joins one entry per line: the names of the sub-products, then the supplement text, the
     * ingredients text and the note. Returns an empty string when there is none of these.
     */
    private static String detail(TicketLineInfo line) {
        List<String> parts = new ArrayList<>();
        if (line.getListProducts() != null) {
            for (ProductTicket product : line.getListProducts()) {
                parts.add(product.getNameProduct());
            }
        }
        // The supplement text is used only when the supplement list is also non-null; the same
        // rule applies to ingredients below.
        if (line.getListSupplements() != null && line.getSupplement() != null) {
            parts.add(line.getSupplement());
        }
        if (line.getListIngredients() != null && line.getIngredients() != null) {
            parts.add(line.getIngredients());
        }
        if (line.getNote() != null && !line.getNote().isEmpty()) {
            parts.add(line.getNote());
        }
        return String.join("\n", parts);
    }

    /**
     * The minimum widths stop the quantity and price columns from shrinking, so the growing text
     * takes the rest. Pref and max width pin the row to the given width.
     */
    private void build(String quantity, Region text, String amount, double width) {
        Label qty = new Label(quantity);
        qty.setMinWidth(35);
        Label price = new Label(amount);
        price.setMinWidth(75);
        HBox.setHgrow(text, Priority.ALWAYS);
        text.setMaxWidth(Double.MAX_VALUE);
        button.getStyleClass().add("basket-delete");
        getChildren().addAll(qty, text, price, button);
        getStyleClass().add("basket-row");
        setPrefWidth(width);
        setMaxWidth(width);
    }

    public Button getButton() {
        return button;
    }

    public TicketLineInfo getLine() {
        return line;
    }

    public int getIndex() {
        return index;
    }
}
