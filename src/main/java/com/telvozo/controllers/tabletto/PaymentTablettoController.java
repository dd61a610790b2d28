/*
 * Lets the tablet settle a pending order. init lists the order's unpaid lines, either all counted
 * or as toggles the waiter picks, and each payment button records a PaymentInfo against what is
 * left. remaining and refresh recompute that amount from the picked lines or the fixed total, less
 * the recorded payments, then redraw the labels and enable validation once no more than half a
 * cent is due. valider marks the picked lines wholly paid and hands the payments to the
 * order-tracking controller; annuler hands the payments back with an empty line list.
 */
package com.telvozo.controllers.tabletto;

import com.telvozo.format.Formats;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.NumericUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;

/** The tablet's payment of a pending order: whole, or the lines the waiter picks; cash with change, card, meal vouchers. */
public class PaymentTablettoController {

    @FXML
    VBox pane_lines;

    @FXML
    VBox pane_payments;

    @FXML
    TextField text_amount;

    @FXML
    Label label_total;

    @FXML
    Label label_rendu;

    @FXML
    Button btn_valider;

    private TablettoController tc;
    private boolean separe;
    private double total;
    /**
     * Scale from the order's real total to the amount due, applied to every line; e.g. a total of
     * 18 on a real total of 20 gives 0.9.
     */
    private double ratio;
    /**
     * Lines counted in this payment: every unpaid line when not split, else only those toggled on.
     */
    private final List<TicketLineInfo> lines = new ArrayList<>();
    /**
     * Payments recorded so far, in order; each one lowers what remains.
     */
    private final List<PaymentInfo> payments = new ArrayList<>();

    public void init(AppView app, TablettoController tc, boolean separe, double total, TicketInfo order, boolean totalDiscount, boolean printKitchen) {
        this.tc = tc;
        this.separe = separe;
        this.total = total;
        // A real total of zero or less would divide by zero or flip signs, so the ratio falls back
        // to 1.
        ratio = order.getRealTotal() > 0 ? total / order.getRealTotal() : 1.0;
        for (TicketLineInfo line : order.getLines()) {
            // Lines flagged next or already paid are neither shown nor counted.
            if (line.isNext() || line.isPaid()) {
                continue;
            }
            if (separe) {
                ToggleButton button = new ToggleButton(line.printMultiply() + " " + line.getProductName() + "   " + Formats.CURRENCY.formatValue(due(line)));
                button.getStyleClass().add("btn-tablet");
                button.setOnAction(e -> {
                    if (button.isSelected()) {
                        lines.add(line);
                    } else {
                        lines.remove(line);
                    }
                    refresh();
                });
                pane_lines.getChildren().add(button);
            } else {
                lines.add(line);
                pane_lines.getChildren().add(new Label(line.printMultiply() + " " + line.getProductName() + "   " + Formats.CURRENCY.formatValue(due(line))));
            }
        }
        refresh();
    }

    /** What is left to pay of the line, its share of the order discount taken off */
    private double due(TicketLineInfo line) {
        // e.g. value 30, multiply 3, 1 unit paid, ratio 0.9: 30 × 2 / 3 × 0.9 = 18. A multiply of
        // zero gives zero instead of a division by zero.
        return line.getMultiply() == 0 ? 0.0 : line.getValue() * (line.getMultiply() - line.getUnits_paid()) / line.getMultiply() * ratio;
    }

    private double remaining() {
        // When split, the amount due is the sum of the picked lines; when whole, it is the total
        // given to init, whatever lines are listed.
        double rest = separe ? lines.stream().mapToDouble(this::due).sum() : total;
        for (PaymentInfo payment : payments) {
            rest -= payment.getTotal();
        }
        return NumericUtils.round(rest);
    }

    private void refresh() {
        double rest = remaining();
        label_total.setText("Reste à payer : " + Formats.CURRENCY.formatValue(rest));
        // Prefills the field with what is left, never negative, so a single press of a payment
        // button settles the rest.
        text_amount.setText(Formats.DOUBLE.formatValue(Math.max(rest, 0.0)));
        pane_payments.getChildren().clear();
        double change = 0.0;
        for (PaymentInfo payment : payments) {
            pane_payments.getChildren().add(new Label(payment.getName() + " : " + Formats.CURRENCY.formatValue(payment.getTotal())));
            change += payment.getChange();
        }
        label_rendu.setText("Rendu : " + Formats.CURRENCY.formatValue(change));
        // Once any payment exists the lines can no longer be picked or dropped.
        pane_lines.setDisable(!payments.isEmpty());
        // Validation needs at least one line and at most half a cent left, which absorbs rounding.
        btn_valider.setDisable(lines.isEmpty() || rest > 0.005);
    }

    private void pay(String name) {
        double amount;
        try {
            // A decimal comma is accepted; text that does not parse records nothing.
            amount = Double.parseDouble(text_amount.getText().trim().replace(',', '.'));
        } catch (NumberFormatException e) {
            return;
        }
        double rest = remaining();
        // Nothing is recorded for a zero or negative amount, when nothing is left, or when no line
        // is picked.
        if (amount > 0 && rest > 0.005 && !lines.isEmpty()) {
            // Only what remains counts toward the order; e.g. 20 tendered in cash with 12.50 left
            // records 12.50 counted and 20 handed over, while a card keeps 12.50 for both.
            double counted = Math.min(amount, rest);
            payments.add(new PaymentInfo(name, counted, "CB".equals(name) ? counted : amount));
            refresh();
        }
    }

    public void payEspece() {
        pay("Espece");
    }

    public void payCB() {
        pay("CB");
    }

    public void payTicketResto() {
        pay("Ticket Resto");
    }

    /** The lines chosen are paid whole */
    public void valider() {
        for (TicketLineInfo line : lines) {
            line.setUnits_paid(line.getMultiply());
        }
        tc.getSuiviController().loadAfterPayment(new Object[]{payments, true, false, lines, 0.0, null, false});
        tc.loadView(tc.getRootSuiviOrder(), false);
    }

    public void annuler() {
        // Same array layout as in valider, but with an empty line list, so no line is marked paid.
        tc.getSuiviController().loadAfterClosePayment(new Object[]{payments, false, false, new ArrayList<TicketLineInfo>(), 0.0, null, false});
        tc.loadView(tc.getRootSuiviOrder(), false);
    }
}
