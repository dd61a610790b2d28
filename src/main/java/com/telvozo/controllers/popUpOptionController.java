/*
 * Edits one order line before it goes into the basket: option items counted per supplement group,
 * removable ingredients toggled, one dish per menu course, and the quantity, price, note and
 * discount. init loads the groups, ingredients and courses from DataLogicSales and pre-fills them
 * from the line being edited. Each button handler updates the shared maps (choices, ingredients,
 * dishes) and then calls refresh, which redraws the counts and recomputes the price from
 * basePrice. valider checks the group minimums and that every course has a dish before it builds
 * the result array. The caller reads that array with getResult once the stage hides.
 */
package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.format.Formats;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.printer.DisplayCustomer;
import com.telvozo.pos.ticket.CarteOrderInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.SupplementItemInfo;
import com.telvozo.pos.ticket.SupplementProduct;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.LogToFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The options of a line: option items per group within its limits (the first free ones at no cost),
 * ingredients removed, the dish of each menu course, quantity, price, note and line discount.
 */
public class popUpOptionController {

    @FXML
    Label label_name, label_quantity, label_message;
    @FXML
    VBox pane_options;
    @FXML
    HBox pane_discount;
    @FXML
    TextField text_price, text_note, text_discount, text_label_discount;

    private Stage stage;
    private DataLogicSales dlSales;
    /**
     * Quantity of the line. minus stops at 1, but init takes whatever value the caller passes.
     */
    private double quantity;
    /**
     * Line price without its paid options and dishes. getPrice adds them back on every refresh, so
     * repeated edits never compound.
     */
    private double basePrice;
    /**
     * Option units that cost nothing, shared across all free-able groups in loading order. It is 0
     * when the product is not found.
     */
    private int optionFree;
    /**
     * Count per item per supplement group. The LinkedHashMap keeps groups and items in loading
     * order, and that order decides which items take the free units in getOptions.
     */
    private final Map<SupplementProduct, Map<SupplementItemInfo, Integer>> choices = new LinkedHashMap<>();
    /**
     * Lets refresh relabel and restyle the button of each option item.
     */
    private final Map<SupplementItemInfo, Button> buttons = new HashMap<>();
    /**
     * Removed ingredients, each an ItemOrderInfo with product id -1. It is returned as result[0].
     */
    private final List<ItemOrderInfo> ingredients = new ArrayList<>();
    /**
     * One entry per menu course, null until a dish is picked. valider refuses while any entry is
     * null.
     */
    private final Map<CarteOrderInfo, ProductTicket> dishes = new LinkedHashMap<>();
    /**
     * Index layout: [0] ingredients, [1] options, [2] quantity, [3] price, [4] dishes, [5]
     * discount, [6] note, [7] confirmed, [8] discount label. The default has [7] false, so closing
     * the window without valider tells the caller nothing was confirmed.
     */
    private Object[] result = {new ArrayList<ItemOrderInfo>(), new ArrayList<OptionItemOrder>(), 0.0, 0.0, new ArrayList<ProductTicket>(), 0.0, null, false, null};

    public void init(double quantity, int productId, double price, String productName, Stage stage, AppView app, double width,
            List<OptionItemOrder> supplements, List<ItemOrderInfo> ingredientsLine, List<ProductTicket> products, double discount, String note,
            String labelDiscount, String sizeProduct, String nameSizeProduct, List<TicketLineInfo> ticketLines, double ticketDiscount,
            String ticketTypeDiscount, DisplayCustomer display, String typeDisplay, int lineIndex, boolean hasDiscountPermission) {
        this.stage = stage;
        this.quantity = quantity;
        dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        label_name.setText(productName + (nameSizeProduct != null ? " " + nameSizeProduct : ""));
        text_note.setText(note);
        text_discount.setText(discount > 0 ? Formats.DOUBLE.formatValue(discount) : "");
        text_label_discount.setText(labelDiscount);
        pane_discount.setDisable(!hasDiscountPermission);
        ingredients.addAll(ingredientsLine);
        // the price of a line edited holds its options and dishes
        basePrice = price;
        // Free options were stored at price 0.0, so they subtract nothing. For example, a 12.00
        // line with two 1.50 options and a 2.00 dish gives basePrice 12 - 3 - 2 = 7.00.
        for (OptionItemOrder option : supplements) {
            basePrice -= option.getPrice() * option.getNumberOption();
        }
        for (ProductTicket product : products) {
            basePrice -= product.getPriceProduct();
        }
        try {
            ProductInfoExt product = dlSales.getProductInfoById(productId);
            optionFree = product == null ? 0 : product.getOption_free();
            // The loaders run in this order so the panes stack as option groups, then ingredients,
            // then courses. A BasicException skips the loaders after the failing one, but refresh
            // still runs.
            loadOptions(productId, supplements);
            loadIngredients(productId);
            loadMenu(productId, products);
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        refresh();
    }

    private FlowPane group(String title) {
        FlowPane pane = new FlowPane(8, 8);
        Label label = new Label(title);
        label.getStyleClass().add("text-size-20");
        pane_options.getChildren().addAll(label, pane);
        return pane;
    }

    private Button button(String text, FlowPane pane) {
        Button button = new Button(text);
        button.getStyleClass().add("btn-option");
        pane.getChildren().add(button);
        return button;
    }

    private void select(Button button, boolean selected) {
        button.getStyleClass().remove("btn-option-selected");
        if (selected) {
            button.getStyleClass().add("btn-option-selected");
        }
    }

    private void loadOptions(int productId, List<OptionItemOrder> supplements) throws BasicException {
        for (SupplementProduct group : dlSales.getSupplementsByProduct(productId)) {
            // The min/max hint appears only for groups that have options.
            FlowPane pane = group(group.getName() + (group.getHas_options() ? " (min " + group.getMin_options() + ", max " + group.getMax_options() + ")" : ""));
            Map<SupplementItemInfo, Integer> counts = new LinkedHashMap<>();
            choices.put(group, counts);
            for (SupplementItemInfo item : dlSales.getSuppelementsItem(group.getiD())) {
                int count = 0;
                for (OptionItemOrder option : supplements) {
                    // Only options with product id -1 are counted, the id that getOptions gives. A
                    // free entry and a paid entry for the same item add up, so 1 free plus 2 paid
                    // gives count 3.
                    if (option.getIdProduct() == -1 && option.getSupplement() == item.getiD()) {
                        count += option.getNumberOption();
                    }
                }
                counts.put(item, count);
                // The text starts blank; refresh writes the name, count and price.
                Button button = button("", pane);
                buttons.put(item, button);
                button.setOnAction(event -> choose(group, item, 1));
                // A secondary click removes one of the item, while the button's action adds one.
                button.setOnMouseClicked(event -> {
                    if (event.getButton() == MouseButton.SECONDARY) {
                        choose(group, item, -1);
                    }
                });
            }
        }
    }

    /** One more (or one less) of the item, within the maximum of its group */
    private void choose(SupplementProduct group, SupplementItemInfo item, int change) {
        Map<SupplementItemInfo, Integer> counts = choices.get(group);
        int total = counts.values().stream().mapToInt(Integer::intValue).sum();
        label_message.setText("");
        // The maximum is checked only when adding, and only for groups with options and a max
        // above 0. With max 2 and counts 1 and 1, a third is refused. Removals are never blocked,
        // and the count floors at 0 below.
        if (change > 0 && group.getHas_options() && group.getMax_options() > 0 && total >= group.getMax_options()) {
            label_message.setText("Maximum " + group.getMax_options() + " : " + group.getName());
            return;
        }
        counts.put(item, Math.max(0, counts.get(item) + change));
        refresh();
    }

    private void loadIngredients(int productId) throws BasicException {
        List<SupplementItemInfo> removable = dlSales.getIngredientsByProductsPop(productId);
        if (removable.isEmpty()) {
            return;
        }
        FlowPane pane = group("Ingrédients");
        for (SupplementItemInfo ingredient : removable) {
            Button button = button("Sans " + ingredient.getName(), pane);
            // The button starts selected when the edited line already removes this ingredient.
            select(button, ingredients.stream().anyMatch(i -> i.getIdProduct() == -1 && i.getSupplement() == ingredient.getiD()));
            button.setOnAction(event -> {
                // removeIf doubles as the toggle test: an ingredient already in the list is
                // removed, otherwise it is added with ids -1.
                if (!ingredients.removeIf(i -> i.getIdProduct() == -1 && i.getSupplement() == ingredient.getiD())) {
                    ingredients.add(new ItemOrderInfo(-1, -1, ingredient.getiD(), ingredient.getName(), null, null, -1, ingredient.getRef_web()));
                }
                // Ingredient buttons are not redrawn by refresh, so their selected style is
                // flipped here.
                select(button, !button.getStyleClass().contains("btn-option-selected"));
            });
        }
    }

    private void loadMenu(int productId, List<ProductTicket> products) throws BasicException {
        for (CarteOrderInfo carte : dlSales.getCartesByItem(productId)) {
            FlowPane pane = group(carte.getName());
            // The course is registered with null so valider knows no dish is picked yet. The loop
            // below replaces the null when the edited line already had a dish.
            dishes.put(carte, null);
            for (ProductInfoExt dish : dlSales.getProductsByPlat(carte.getId())) {
                Button button = button(dish.getName() + (dish.getPriceSell() > 0 ? "\n+" + dish.printPriceSell() : ""), pane);
                for (ProductTicket product : products) {
                    if (product.getIdCarte() == carte.getId() && product.getIdProduct() == dish.getID()) {
                        dishes.put(carte, product);
                        select(button, true);
                    }
                }
                button.setOnAction(event -> {
                    // Only one dish per course: every button of this course's pane is deselected
                    // first.
                    pane.getChildren().forEach(node -> select((Button) node, false));
                    select(button, true);
                    // A new ProductTicket with quantity 1 at the dish's sell price replaces the
                    // course's entry, and refresh then adds that price.
                    dishes.put(carte, new ProductTicket(carte.getId(), carte.getName(), dish.getID(), dish.getName(), 1, dish.getPriceSell(),
                            dish.getPrinterID(), carte.getIndex_carte(), dish.getRef_web(), carte.getRef_web()));
                    refresh();
                });
            }
        }
    }

    /** The options chosen, the first free ones of the groups that allow it at no cost */
    private List<OptionItemOrder> getOptions() {
        List<OptionItemOrder> options = new ArrayList<>();
        // One allowance of free units is shared by every group, consumed in loading order.
        int free = optionFree;
        for (Map.Entry<SupplementProduct, Map<SupplementItemInfo, Integer>> group : choices.entrySet()) {
            SupplementProduct g = group.getKey();
            for (Map.Entry<SupplementItemInfo, Integer> item : group.getValue().entrySet()) {
                int count = item.getValue();
                // For example, with optionFree 2 in a free-able group, counts of 3 for A then 1
                // for B give A 2 free and 1 paid, and B 0 free and 1 paid.
                int itemFree = g.isFree_able() ? Math.min(free, count) : 0;
                free -= itemFree;
                SupplementItemInfo i = item.getKey();
                if (itemFree > 0) {
                    // Free units become a separate entry at price 0.0, which is why init's
                    // subtraction skips them when the line is reopened.
                    options.add(new OptionItemOrder(-1, -1, i.getiD(), i.getName(), null, g.getName(), itemFree, g.getIsBold(), 0.0, -1, itemFree,
                            g.isSeparate(), false, i.getRef_web()));
                }
                if (count > itemFree) {
                    options.add(new OptionItemOrder(-1, -1, i.getiD(), i.getName(), null, g.getName(), count - itemFree, g.getIsBold(), i.getPrice(), -1,
                            0, g.isSeparate(), false, i.getRef_web()));
                }
            }
        }
        return options;
    }

    private double getPrice() {
        double price = basePrice;
        for (OptionItemOrder option : getOptions()) {
            price += option.getPrice() * option.getNumberOption();
        }
        for (ProductTicket dish : dishes.values()) {
            // A course still without a dish adds nothing.
            price += dish == null ? 0.0 : dish.getPriceProduct();
        }
        return price;
    }

    private void refresh() {
        label_quantity.setText(Formats.DOUBLE.formatValue(quantity));
        for (Map<SupplementItemInfo, Integer> counts : choices.values()) {
            for (Map.Entry<SupplementItemInfo, Integer> item : counts.entrySet()) {
                Button button = buttons.get(item.getKey());
                // The label shows the name, then "xN" when chosen, then the item price on a second
                // line when it is above 0.
                button.setText(item.getKey().getName() + (item.getValue() > 0 ? " x" + item.getValue() : "")
                        + (item.getKey().getPrice() > 0 ? "\n" + Formats.CURRENCY.formatValue(item.getKey().getPrice()) : ""));
                select(button, item.getValue() > 0);
            }
        }
        text_price.setText(Formats.DOUBLE.formatValue(getPrice()));
    }

    public void plus() {
        quantity++;
        refresh();
    }

    public void minus() {
        if (quantity > 1) {
            quantity--;
        }
        refresh();
    }

    private static double parse(String text, double empty) {
        try {
            // A comma is accepted as the decimal separator, so "4,50" gives 4.5. Blank or
            // unparseable text returns the fallback.
            return text == null || text.trim().isEmpty() ? empty : Double.parseDouble(text.trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return empty;
        }
    }

    public void valider() {
        for (Map.Entry<SupplementProduct, Map<SupplementItemInfo, Integer>> group : choices.entrySet()) {
            int total = group.getValue().values().stream().mapToInt(Integer::intValue).sum();
            if (group.getKey().getHas_options() && total < group.getKey().getMin_options()) {
                label_message.setText("Choisissez au moins " + group.getKey().getMin_options() + " : " + group.getKey().getName());
                return;
            }
        }
        List<ProductTicket> products = new ArrayList<>();
        for (Map.Entry<CarteOrderInfo, ProductTicket> dish : dishes.entrySet()) {
            if (dish.getValue() == null) {
                label_message.setText("Choisissez : " + dish.getKey().getName());
                return;
            }
            products.add(dish.getValue());
        }
        // The price is the one in the field, or getPrice when the field cannot be parsed. refresh
        // rewrites the field after each change, so a typed price survives only if it was typed
        // after the last change. An empty note or discount label becomes null.
        result = new Object[]{ingredients, getOptions(), quantity, parse(text_price.getText(), getPrice()), products,
            parse(text_discount.getText(), 0.0), text_note.getText() == null || text_note.getText().isEmpty() ? null : text_note.getText(), true,
            text_label_discount.getText() == null || text_label_discount.getText().isEmpty() ? null : text_label_discount.getText()};
        stage.close();
    }

    public void annuler() {
        stage.close();
    }

    public Object[] getResult() {
        return result;
    }
}
