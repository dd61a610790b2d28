/*
 * Collects payments for a ticket, or for the lines picked from it, until the amount due is
 * covered, then hands them to the caller through getResult. due gives the amount in three ways:
 * the total passed in, the ticket's real total less a % discount, or, when split, the chosen units
 * priced and scaled by ratio. rest subtracts the payments from due. After every change, refresh
 * redraws the totals and enables validation through payable. validate marks the result paid and,
 * for a split that does not close the whole order, adds the chosen units to each line's units
 * paid.
 */
package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.format.Formats;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.LogToFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** The payment popup: payments by kind until the amount due is covered, lines paid apart, a % discount. */
public class popUpPaymentController {

    @FXML
    private Node pane_lines;
    @FXML
    private ListView<TicketLineInfo> list_lines;
    @FXML
    private Label label_total;
    @FXML
    private Label label_rest;
    @FXML
    private Label label_change;
    @FXML
    private Label label_message;
    @FXML
    private TextField text_amount;
    @FXML
    private TextField text_avoir;
    @FXML
    private Node pane_discount;
    @FXML
    private TextField text_discount;
    @FXML
    private CheckBox check_kitchen;
    @FXML
    private ListView<String> list_payments;
    @FXML
    private Button btn_valid;

    private Stage stage;
    private DataLogicOrder dlOrders;
    private TicketInfo ticket;
    private boolean separe;
    /** The caisse closes the whole order: split, its lines are paid in parts here; the table plan pays a part and keeps the rest */
    private boolean wholeOrder;
    private double total;
    /**
     * Scales chosen lines by how the passed total compares with the ticket's real total. For
     * example, a total of 45 on a real total of 50 gives 0.9, so a chosen line worth 10 is due at
     * 9.00.
     */
    private double ratio = 1.0;
    /**
     * Null means no discount. applyDiscount sets it only to values in (0, 100].
     */
    private Double discount = null;
    private boolean paid = false;
    private List<TicketLineInfo> lines;
    private final List<PaymentInfo> payments = new ArrayList<>();
    /**
     * Credit notes used in this popup, by id, so the same one is refused a second time.
     */
    private final Map<Integer, TicketAvoir> avoirs = new HashMap<>();
    /**
     * Units chosen per line when split. Insertion order is kept for the returned lines.
     */
    private final Map<TicketLineInfo, Double> chosen = new LinkedHashMap<>();

    public void init(AppView app, boolean separe, double total, Stage stage, Object ref, DataLogicSales dlSales, Scene scene, boolean unused,
            TicketInfo ticket, boolean printKitchenChoice, boolean unused2, DataLogicOrder dlOrders) {
        this.stage = stage;
        this.separe = separe;
        this.wholeOrder = printKitchenChoice;
        this.total = total;
        this.ticket = ticket;
        this.dlOrders = dlOrders;
        this.lines = ticket.getLines();
        // The guard keeps ratio at 1.0 instead of dividing by a zero real total.
        if (ticket.getRealTotal() > 0) {
            ratio = total / ticket.getRealTotal();
        }
        show(pane_lines, separe);
        // The discount field is offered only when the whole order is paid in one go, not split.
        show(pane_discount, printKitchenChoice && !separe);
        show(check_kitchen, printKitchenChoice);
        for (TicketLineInfo line : ticket.getLines()) {
            // Only lines not flagged isNext that still have units left can be picked.
            if (!line.isNext() && left(line) > 0) {
                list_lines.getItems().add(line);
            }
        }
        list_lines.setCellFactory(l -> new ListCell<TicketLineInfo>() {
            @Override
            protected void updateItem(TicketLineInfo line, boolean empty) {
                super.updateItem(line, empty);
                setText(empty || line == null ? null : Formats.DOUBLE.formatValue(left(line)) + " " + line.getProductName()
                        + "   " + money(unit(line) * left(line)) + (chosen.containsKey(line) ? "   choisi : " + Formats.DOUBLE.formatValue(chosen.get(line)) : ""));
            }
        });
        refresh();
    }

    private static void show(Node node, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
    }

    private static String money(double value) {
        return Formats.CURRENCY.formatValue(value);
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }

    private static double left(TicketLineInfo line) {
        // For example, a multiply of 3 with 1 unit paid leaves 2.
        return line.getMultiply() - line.getUnits_paid();
    }

    private static double unit(TicketLineInfo line) {
        // Unit price is the line value over its multiply, or 0 for a zero multiply.
        return line.getMultiply() == 0 ? 0 : line.getValue() / line.getMultiply();
    }

    private double due() {
        if (!separe) {
            // A discount applies to the ticket's real total, not to the total passed in. For
            // example, 40 with 25 % gives 30.00.
            return round(discount == null ? total : ticket.getRealTotal() * (1 - discount / 100));
        }
        double sum = 0;
        for (Map.Entry<TicketLineInfo, Double> e : chosen.entrySet()) {
            sum += unit(e.getKey()) * e.getValue();
        }
        // Rounded to cents, as are rest and each displayed amount.
        return round(sum * ratio);
    }

    private double rest() {
        double rest = due();
        for (PaymentInfo p : payments) {
            rest -= p.getTotal();
        }
        return round(rest);
    }

    private void refresh() {
        double change = 0;
        list_payments.getItems().clear();
        for (PaymentInfo p : payments) {
            // The amount given is shown in brackets when it differs from the amount counted, as
            // with cash that needs change.
            list_payments.getItems().add(p.getName() + "   " + money(p.getTotal()) + (p.getPaid() != p.getTotal() ? "   (" + money(p.getPaid()) + ")" : ""));
            if ("Espece".equals(p.getName())) {
                // Only cash payments contribute to the change shown.
                change += p.getChange();
            }
        }
        label_total.setText(money(due()));
        label_rest.setText(money(Math.max(0, rest())));
        label_change.setText(money(change));
        text_amount.clear();
        text_amount.setPromptText(money(Math.max(0, rest())));
        btn_valid.setDisable(!payable());
        list_lines.refresh();
    }

    /** The amount typed, or the rest when none is */
    private double amount() {
        try {
            return Double.parseDouble(text_amount.getText().trim().replace(',', '.'));
        } catch (NumberFormatException ex) {
            // Blank or unparseable input pays exactly the rest.
            return rest();
        }
    }

    /** A payment of the amount given, counted up to the rest */
    private void pay(String name, double given) {
        double rest = rest();
        if (given > 0 && rest > 0) {
            // The counted amount is capped at the rest. With 17.50 left, 20 in cash counts 17.50
            // and records 20 given. Nothing is recorded once the rest reaches 0.
            payments.add(new PaymentInfo(name, Math.min(given, rest), given));
        }
        label_message.setText("");
        refresh();
    }

    public void payCash() {
        pay("Espece", amount());
    }

    public void payCB() {
        // A card payment is capped before pay is called.
        pay("CB", Math.min(amount(), rest()));
    }

    public void payTicketResto() {
        pay("Ticket Resto", amount());
    }

    public void payAvoir() {
        try {
            TicketAvoir avoir = dlOrders.getTicketAvoir(text_avoir.getText().trim());
            // The lookup runs first, but nothing is paid once nothing is left.
            if (rest() <= 0) {
                return;
            }
            if (avoir == null || avoirs.containsKey(avoir.getId())) {
                label_message.setText("Avoir inconnu, expiré ou déjà utilisé.");
                return;
            }
            avoirs.put(avoir.getId(), avoir);
            text_avoir.clear();
            // A credit note larger than the rest counts only up to the rest.
            pay("Avoir", avoir.getAmount());
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void applyDiscount() {
        try {
            String text = text_discount.getText().trim().replace(',', '.');
            double value = text.isEmpty() ? 0 : Double.parseDouble(text);
            // Values outside (0, 100], including 0 or an empty field, clear the discount, and the
            // total passed in applies again.
            discount = value > 0 && value <= 100 ? value : null;
        } catch (NumberFormatException ex) {
            discount = null;
        }
        refresh();
    }

    /** One more unit of the selected line (all that is left when sold by weight) */
    public void addUnit() {
        TicketLineInfo line = list_lines.getSelectionModel().getSelectedItem();
        if (line != null) {
            double left = left(line) - chosen.getOrDefault(line, 0.0);
            if (left > 0) {
                // For example, with 2.5 left and 1 chosen, the next press adds 1 and the one after
                // adds 0.5.
                chosen.put(line, chosen.getOrDefault(line, 0.0) + ("poids".equals(line.getUnitProduct()) ? left : Math.min(1, left)));
            }
        }
        refresh();
    }

    public void addLine() {
        TicketLineInfo line = list_lines.getSelectionModel().getSelectedItem();
        if (line != null) {
            // The whole remainder replaces any earlier partial choice for the line.
            chosen.put(line, left(line));
        }
        refresh();
    }

    public void clearLines() {
        chosen.clear();
        refresh();
    }

    /** The amount due is covered (nothing is due under a 100 % discount); at the caisse, split, every line is chosen */
    private boolean payable() {
        boolean allChosen = true;
        for (TicketLineInfo line : list_lines.getItems()) {
            allChosen &= chosen.getOrDefault(line, 0.0) >= left(line);
        }
        // A 100 % discount makes due 0, so a set discount stands in for the due > 0 test.
        return (due() > 0 || discount != null) && rest() <= 0 && (!separe || !wholeOrder || allChosen);
    }

    public void validate() {
        if (!payable()) {
            return;
        }
        // For a partial payment, the chosen units are added to the lines here, and only the chosen
        // lines are returned. When the whole order is closed, lines stays the full list of the
        // ticket.
        if (separe && !wholeOrder) {
            for (Map.Entry<TicketLineInfo, Double> e : chosen.entrySet()) {
                e.getKey().setUnits_paid(e.getKey().getUnits_paid() + e.getValue());
            }
            lines = new ArrayList<>(chosen.keySet());
        }
        paid = true;
        stage.close();
    }

    public void cancel() {
        stage.close();
    }

    /** [0] payments, [1] paid, [2] no discount given here, [3] lines paid, [4] discount %, [5] credit notes used, [6] print in the kitchen */
    public Object[] getResult() {
        return new Object[]{payments, paid, discount == null, lines, discount == null ? 0.0 : discount, avoirs,
            paid && check_kitchen.isVisible() && check_kitchen.isSelected()};
    }
}
