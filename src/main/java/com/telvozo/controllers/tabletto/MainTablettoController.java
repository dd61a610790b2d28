/*
 * Takes table orders on a tablet. A free table is picked, and products from the root categories
 * are added to an in-memory TicketInfo, through popUpOptionController when they have options,
 * ingredients or a menu. send saves the order as pending and forwards it to the kitchen printers
 * and display. newOrder resets the shared state (ticket, table, update, deleted) for a fresh
 * order, and loadMAJOrder fills it from a pending order. send then either inserts a new numbered
 * order or updates the existing one and prints only added and deleted lines. loadBasket redraws
 * the basket after each change.
 */
package com.telvozo.controllers.tabletto;

import com.telvozo.basic.BasicException;
import com.telvozo.controllers.displayKitchen.AddOrderInterface;
import com.telvozo.controllers.popUpOptionController;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.format.Formats;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.SALLEINFO;
import com.telvozo.pos.ticket.TableInfo;
import com.telvozo.pos.ticket.TaxInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.LogToFile;

import java.io.IOException;
import java.rmi.Naming;
import java.rmi.Remote;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/** The tablet's order taking: a free table, the products and their options, the basket, sent pending to the kitchen. */
public class MainTablettoController {

    @FXML
    FlowPane pane_tables;

    @FXML
    FlowPane pane_categories;

    @FXML
    FlowPane pane_products;

    @FXML
    VBox pane_basket;

    @FXML
    Label label_table;

    @FXML
    Label label_qte;

    @FXML
    Label label_total;

    @FXML
    Label label_message;

    private JRootApp app;
    private TablettoController tc;
    private DataLogicSales dlSales;
    /**
     * The basket being built, or the pending order being modified.
     */
    private TicketInfo ticket;
    /**
     * The chosen table. send refuses while it is null.
     */
    private TableInfo table;
    /**
     * True while a pending order is modified. The table choice is disabled, and tables are not
     * reloaded when the view returns.
     */
    private boolean update;
    /**
     * Removed lines that were already saved (ID not -1). They go on the kitchen ticket as
     * deletions.
     */
    private final List<TicketLineInfo> deleted = new ArrayList<>();
    /**
     * Quantity for the next product added. loadBasket resets it to 1.
     */
    private int quantity;

    public void init(JRootApp app, Scene scene, TablettoController tc) throws BasicException {
        this.app = app;
        this.tc = tc;
        dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        for (CategoryInfo category : dlSales.getRootCategories()) {
            Button button = new Button(category.getName());
            button.getStyleClass().addAll("type_order", "btn-tablet");
            button.setOnAction(e -> loadProducts(button, category));
            pane_categories.getChildren().add(button);
        }
        // Firing the first category's button loads its products.
        if (!pane_categories.getChildren().isEmpty()) {
            ((Button) pane_categories.getChildren().get(0)).fire();
        }
        // back on this view: the free tables again
        label_table.sceneProperty().addListener((o, before, now) -> {
            // Modification mode skips the reload because its table is fixed.
            if (now != null && !update) {
                label_message.setText("");
                loadTables();
            }
        });
        newOrder();
    }

    private void newOrder() {
        ticket = new TicketInfo();
        ticket.setType("Sur Place");
        table = null;
        update = false;
        deleted.clear();
        pane_tables.setDisable(false);
        loadTables();
        loadBasket();
    }

    /** The free tables of the rooms; the table chosen stays chosen while it is free */
    private void loadTables() {
        // The previous choice is remembered and cleared. It is restored below only if that table
        // is still free; otherwise the label asks for a table.
        TableInfo chosen = table;
        table = null;
        pane_tables.getChildren().clear();
        try {
            for (SALLEINFO salle : dlSales.getSalles()) {
                pane_tables.getChildren().add(new Label(salle.getName()));
                for (TableInfo t : dlSales.getTablesBySalle(salle.getId())) {
                    if (t.isAvailable()) {
                        Button button = new Button(String.valueOf(t.getNumber()));
                        button.getStyleClass().addAll("btn_table", "bg_table");
                        button.setOnAction(e -> {
                            table = t;
                            // Only one table keeps the highlight.
                            pane_tables.getChildren().forEach(n -> n.getStyleClass().remove("bg-f5a623"));
                            button.getStyleClass().add("bg-f5a623");
                            label_table.setText("Table " + t.getNumber());
                        });
                        pane_tables.getChildren().add(button);
                        if (chosen != null && chosen.getId() == t.getId()) {
                            // Firing runs the handler above, which sets table and the label again.
                            button.fire();
                        }
                    }
                }
            }
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        if (table == null) {
            label_table.setText("Choisissez une table");
        }
    }

    private void loadProducts(Button selected, CategoryInfo category) {
        pane_categories.getChildren().forEach(n -> n.getStyleClass().remove("type_order_selected"));
        selected.getStyleClass().add("type_order_selected");
        pane_products.getChildren().clear();
        try {
            for (ProductInfoExt product : dlSales.getProductCatalogType(category.getID(), "sp")) {
                // This price goes both into a plain line and into the options popup.
                double price = product.isDifferent_price() ? product.getPrice_sp() : product.getPriceSell();
                Button button = new Button(product.getName() + "\n" + Formats.CURRENCY.formatValue(price));
                button.getStyleClass().addAll("btn-caisse", "btn-tablet");
                button.setOnAction(e -> chooseProduct(product, price));
                pane_products.getChildren().add(button);
            }
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    /** A plain product goes in the basket; one with options, ingredients or a menu opens the options popup first */
    private void chooseProduct(ProductInfoExt product, double price) {
        try {
            // A product goes straight into the basket only when it has no supplements, no
            // ingredients and no menu courses.
            if (dlSales.getSupplementsByProduct(product.getID()).isEmpty() && dlSales.getIngredientsByProducts(product.getID()).isEmpty()
                    && dlSales.getCartesByItem(product.getID()).isEmpty()) {
                addLine(product, quantity, price, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0.0, null, null);
                return;
            }
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/popUp_options.fxml"));
            Parent root = loader.load();
            popUpOptionController controller = loader.getController();
            Scene scenePop = new Scene(root, 900, 600);
            scenePop.getStylesheets().add("/styles/styles.css");
            Stage stage = new Stage();
            stage.setScene(scenePop);
            stage.initOwner(pane_products.getScene().getWindow());
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initStyle(StageStyle.UTILITY);
            // A new line: empty pre-filled lists, no discount, and false for the discount
            // permission.
            controller.init(quantity, product.getID(), price, product.getName(), stage, app, 900, new ArrayList<>(), new ArrayList<>(),
                    new ArrayList<>(), 0, null, null, null, null, new ArrayList<>(ticket.getLines()), ticket.getDiscount(),
                    ticket.getTypeDiscount(), null, null, ticket.getLines().size(), false);
            // The handler runs however the popup is closed, but only a confirmed result (index 7)
            // adds a line. The casts follow popUpOptionController's index layout.
            stage.setOnHidden(e -> {
                Object[] result = controller.getResult();
                if ((Boolean) result[7]) {
                    addLine(product, (Double) result[2], (Double) result[3], (List<ItemOrderInfo>) result[0], (List<OptionItemOrder>) result[1],
                            (List<ProductTicket>) result[4], (Double) result[5], (String) result[6], (String) result[8]);
                }
            });
            // show does not block, so the line is added later, from the handler above.
            stage.show();
        } catch (BasicException | IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    private void addLine(ProductInfoExt product, double multiply, double price, List<ItemOrderInfo> ingredients, List<OptionItemOrder> options,
            List<ProductTicket> dishes, double discount, String note, String labelDiscount) {
        try {
            TaxInfo tax = dlSales.getTaxById(product.getTaxCategoryID());
            ticket.addLine(new TicketLineInfo(product, multiply, price, tax, ingredients, options, product.isMenu(), tax.getRate(), dishes,
                    null, null, discount, note, false, labelDiscount));
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        loadBasket();
    }

    private void loadBasket() {
        pane_basket.getChildren().clear();
        for (TicketLineInfo line : ticket.getLines()) {
            // Lines flagged isNext are skipped here, as in the tax step and the printer routing.
            if (line.isNext()) {
                continue;
            }
            StringBuilder text = new StringBuilder(line.printMultiply() + " " + line.getProductName() + "   " + line.printValue());
            for (String detail : new String[]{line.getSupplement(), line.getIngredients(), line.getNote()}) {
                if (detail != null) {
                    text.append("\n   ").append(detail);
                }
            }
            for (ProductTicket dish : line.getListProducts()) {
                text.append("\n   > ").append(dish.getNameProduct());
            }
            Label label = new Label(text.toString());
            label.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(label, Priority.ALWAYS);
            Button delete = new Button("X");
            delete.getStyleClass().addAll("bg-e74c3c", "text-white");
            // Paid lines cannot be removed.
            delete.setDisable(line.isPaid());
            delete.setOnAction(e -> {
                ticket.getLines().remove(line);
                // Unsaved lines simply disappear. Saved ones are kept for the kitchen's deletion
                // ticket.
                if (line.getID() != -1) {
                    deleted.add(line);
                }
                loadBasket();
            });
            pane_basket.getChildren().add(new HBox(5, label, delete));
        }
        // Every basket change resets the next quantity to 1.
        quantity = 1;
        label_qte.setText("1");
        label_total.setText("Total : " + ticket.printTotal());
    }

    public void plus() {
        label_qte.setText(String.valueOf(++quantity));
    }

    public void minus() {
        quantity = Math.max(1, quantity - 1);
        label_qte.setText(String.valueOf(quantity));
    }

    /** Empties the basket, or leaves the modification of an order */
    public void clear() {
        newOrder();
        label_message.setText("");
    }

    /** Opens a pending order in the basket for modification */
    public void loadMAJOrder(TicketInfo order) {
        ticket = order;
        table = order.getTable();
        update = true;
        deleted.clear();
        pane_tables.setDisable(true);
        label_table.setText("Table " + order.getNumTable() + " - Commande N° " + order.getNumero_order() + " (modification)");
        label_message.setText("");
        loadBasket();
    }

    private boolean yes(String key) {
        // The property must be exactly "yes"; missing or any other value is false.
        return "yes".equals(app.getProperties().getProperty(key));
    }

    /** Saves the order pending on its table (or its modification), then sends it to the kitchen printers and display */
    public void send() {
        // A table and a non-empty basket are both required.
        if (table == null || ticket.getLineSize() == 0) {
            label_message.setText(table == null ? "Choisissez une table" : "Le panier est vide");
            return;
        }
        // Tells a failure before the database write from one after it, for the message and the
        // reset.
        boolean saved = false;
        try {
            for (TicketLineInfo line : ticket.getLines()) {
                if (!line.isNext()) {
                    // The tax rate is used as a fraction of the net amount. For example, 11.00 × 2
                    // less a 2.00 discount at 0.10 gives HT 20 / 1.1 = 18.18 and tax 1.82.
                    double ht = (line.getPrice() * line.getMultiply() - line.getDiscount()) / (1 + line.getTaxRate());
                    line.setHtAmount(ht);
                    line.setTaxAmount(line.getPrice() * line.getMultiply() - line.getDiscount() - ht);
                }
            }
            // Order numbers are shown unless the property is "no".
            boolean numOrder = !"no".equals(app.getProperties().getProperty("display.numberOrder"));
            PrinterHelper printer = new PrinterHelper();
            if (update) {
                List<TicketLineInfo> added = new ArrayList<>();
                for (TicketLineInfo line : ticket.getLines()) {
                    // ID -1 marks a line not yet saved, so it was added during this modification.
                    if (line.getID() == -1) {
                        added.add(line);
                    }
                }
                // Printers are chosen from both added and deleted lines.
                List<TicketLineInfo> changed = new ArrayList<>(added);
                changed.addAll(deleted);
                ticket.setLastUpdate(new Date());
                dlSales.updateTicket(ticket, app.getInventoryLocation(), null, tc.getUser());
                saved = true;
                sendKitchen(true);
                Decreaser.getInstance(dlSales, ticket.getId(), "Ticket cuisine", ticket.getNumero_order());
                printer.printKitchenTicketsMAJ1(ticket, ticket.getType(), kitchenPrinters(changed), added, deleted, yes("print.fondNoir"),
                        yes("separate.option"), numOrder, yes("display.nameServeur"));
            } else {
                ticket.setTable(table);
                // The number is read before the counter is set to number + 1, and the order is
                // saved with it.
                int number = dlSales.getumberOrder();
                ticket.setNumero_order(number);
                dlSales.incrementNumber(number + 1);
                ticket.setUser(tc.getUser().getUserInfo());
                ticket.setActiveCash(app.getActiveCashIndex());
                ticket.setDate(new Date());
                dlSales.saveTicketAttente(ticket, app.getInventoryLocation(), true);
                saved = true;
                sendKitchen(false);
                Decreaser.getInstance(dlSales, ticket.getId(), "Ticket cuisine", ticket.getNumero_order());
                printer.printKitchenTickets(ticket, ticket.getType(), kitchenPrinters(ticket.getLines()), ticket.getLines(), !yes("deactive.quantity"),
                        yes("print.fondNoir"), yes("separate.option"), numOrder, yes("display.nameServeur"));
            }
            newOrder();
            label_message.setText("Commande envoyée");
        } catch (BasicException | SQLException ex) {
            LogToFile.log("sever", null, ex);
            // Once saved, the basket is reset even when the kitchen step fails, so a second send
            // does not insert the order again as a new one.
            if (saved) {
                newOrder();
            }
            label_message.setText(saved ? "Commande enregistrée, non envoyée en cuisine" : "Commande non enregistrée");
        }
    }

    /** The printers of the lines' products and of their menus' dishes, as the caisse routes them */
    private List<PrinterInfo> kitchenPrinters(List<TicketLineInfo> lines) throws BasicException {
        Map<Integer, PrinterInfo> printers = new LinkedHashMap<>();
        for (TicketLineInfo line : lines) {
            // Lines flagged isNext or isDiver are not routed.
            if (line.isNext() || line.isDiver()) {
                continue;
            }
            List<Integer> ids = new ArrayList<>();
            ProductInfoExt product = dlSales.getProductInfoById(line.getProductID());
            // A product printer of -1 means none. Otherwise the line is given the product's
            // current printer.
            if (product != null && product.getPrinterID() != -1) {
                line.setPrinterID(product.getPrinterID());
                ids.add(product.getPrinterID());
            }
            for (ProductTicket dish : line.getListProducts()) {
                ids.add(dish.getPrinterID());
            }
            for (int id : ids) {
                // Each printer is fetched once and kept in first-seen order. Ids with no printer
                // found are dropped.
                if (id != -1 && !printers.containsKey(id)) {
                    PrinterInfo printer = dlSales.getPrinterByID(id);
                    if (printer != null) {
                        printers.put(id, printer);
                    }
                }
            }
        }
        return new ArrayList<>(printers.values());
    }

    /** A copy of the order to the kitchen display (RMI), at the IP of the PRINTERS row of type "ecranSuivi" if there is one */
    private void sendKitchen(boolean updated) throws BasicException {
        PrinterInfo ecran = dlSales.getPrinterByType("ecranSuivi");
        if (ecran == null || ecran.getIp() == null || ecran.getIp().isEmpty()) {
            return;
        }
        // The snapshot is taken before the thread starts, so later changes to the basket do not
        // reach the display.
        TicketInfo copy = (TicketInfo) ticket.clone();
        new Thread(() -> {
            try {
                // A failed lookup or call is only logged. The order is already saved and printed.
                Remote remote = Naming.lookup("rmi://" + ecran.getIp() + "/TestRMI");
                if (remote instanceof AddOrderInterface) {
                    if (updated) {
                        ((AddOrderInterface) remote).updateOrderKitchen(copy);
                    } else {
                        ((AddOrderInterface) remote).addOrderKitchen(copy);
                    }
                }
            } catch (Exception ex) {
                LogToFile.log("sever", null, ex);
            }
        }).start();
    }

    /** Opens the tracking of the pending table orders */
    public void showSuivi() {
        try {
            FXMLLoader loader = new FXMLLoader();
            Parent root = loader.load(getClass().getResourceAsStream("/fx/templates/tabletto/view_suivi.fxml"));
            SuiviOrderTablettoController controller = loader.getController();
            // The controller and view are registered on tc before init, so the cancel view can
            // reach them.
            tc.setSuiviController(controller);
            tc.setRootSuiviOrder(root);
            controller.init(tc, app);
            tc.loadView(root, false);
        } catch (IOException | BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }
}
