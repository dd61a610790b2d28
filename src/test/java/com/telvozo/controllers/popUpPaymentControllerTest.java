/*
 * Drives the payment popup and the ticket-recall popup the way a cashier would. Each popup is
 * loaded from its FXML on the FX thread through TestApp.onFx. Text is typed into fields, buttons
 * are fired by their label, and the controller's getResult array is then checked. The static app
 * is started once for the class. The instance field root holds the scene root of the popup opened
 * last, and type, fire and every label lookup read it, so each test opens a popup before touching
 * it. In these tests r[1] is TRUE after "Valider" completes and FALSE after "Annuler".
 */
package com.telvozo.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The payment popup and the "Rappel ticket" popup, driven through their buttons. */
public class popUpPaymentControllerTest {

    /**
     * Started once in start() and shared by every test, together with its database.
     */
    private static JRootApp app;
    /**
     * Scene root of the popup opened last; JUnit creates a new instance for each test method, so
     * each test sets it again through open or its own loader.
     */
    private Parent root;

    @BeforeAll
    public static void start() throws Exception {
        app = TestApp.start();
    }

    /** Burger 2 × 10 € and Soda 1 × 5 € */
    private static TicketInfo ticket() {
        // Burger 2 × 10 plus Soda 1 × 5 gives a total of 25, the figure the assertions below start
        // from.
        TicketInfo ticket = new TicketInfo();
        for (String[] l : new String[][]{{"Burger", "2", "10"}, {"Soda", "1", "5"}}) {
            TicketLineInfo line = new TicketLineInfo();
            line.setProductName(l[0]);
            line.setMultiply(Double.parseDouble(l[1]));
            line.setPrice(Double.parseDouble(l[2]));
            line.setUnitProduct("piece");
            ticket.addLine(line);
        }
        return ticket;
    }

    /** The popup as the caisse opens it (wholeOrder), or as the table plan does */
    private popUpPaymentController open(TicketInfo ticket, boolean separe, boolean wholeOrder) throws Exception {
        // The popup is built and initialised on the FX thread, and onFx hands the controller back
        // to the test thread.
        return TestApp.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/popUp_payment.fxml"));
            // Kept in the field so that later type and fire calls look up this popup's nodes and
            // not an earlier one's.
            root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            popUpPaymentController c = loader.getController();
            // The total passed in is ticket.getTotal() at opening time; the separe and wholeOrder
            // flags are what the tests vary.
            c.init(app, separe, ticket.getTotal(), stage, null, null, null, false, ticket, wholeOrder, false,
                    (DataLogicOrder) app.getBean("com.telvozo.dao.DataLogicOrder"));
            return c;
        });
    }

    private void type(String id, String text) throws Exception {
        // setText sets the field's value directly on the FX thread, without key events.
        TestApp.onFx(() -> { ((TextField) root.lookup("#" + id)).setText(text); return null; });
    }

    private void fire(String text) throws Exception {
        TestApp.onFx(() -> {
            // Searches every node with the "button" style class for an exact label match; only the
            // first match is fired.
            for (Node n : root.lookupAll(".button")) {
                if (text.equals(((Button) n).getText())) {
                    ((Button) n).fire();
                    return null;
                }
            }
            // No button carries that label; the exception names the missing label.
            throw new IllegalArgumentException(text);
        });
    }

    @Test
    public void cardThenCashWithChange() throws Exception {
        TicketInfo ticket = ticket();
        popUpPaymentController c = open(ticket, false, true);
        // 15 by card on a 25 total leaves 10 to pay.
        type("text_amount", "15");
        fire("CB");
        type("text_amount", "20");
        fire("Espèces");
        // Then 20 in cash against the 10 left gives 10,00 € of change.
        assertEquals("10,00 €", ((Label) root.lookup("#label_change")).getText());
        fire("Valider");
        Object[] r = c.getResult();
        List<PaymentInfo> payments = (List<PaymentInfo>) r[0];
        assertEquals(2, payments.size());
        assertEquals(15.0, payments.get(0).getTotal(), 0.001);
        // The cash payment is recorded for the 10 it settles, with the 10 of change kept on it.
        assertEquals("Espece", payments.get(1).getName());
        assertEquals(10.0, payments.get(1).getTotal(), 0.001);
        assertEquals(10.0, payments.get(1).getChange(), 0.001);
        assertEquals(Boolean.TRUE, r[1]);
        assertEquals(Boolean.TRUE, r[2]);
        // With wholeOrder set, r[3] is the ticket's own line list.
        assertEquals(ticket.getLines(), r[3]);
        assertEquals(Boolean.TRUE, r[6]);
    }

    /** A 100 % discount leaves nothing to pay: the order is validated without a payment */
    @Test
    public void fullDiscountValidatesWithoutPayment() throws Exception {
        popUpPaymentController c = open(ticket(), false, true);
        // A 100 % discount brings the amount due to zero, so "Valider" is accepted with no
        // payment.
        type("text_discount", "100");
        fire("Appliquer la remise");
        fire("Valider");
        Object[] r = c.getResult();
        assertEquals(Boolean.TRUE, r[1]);
        // r[4] carries back the discount of 100.0 that was applied.
        assertEquals(100.0, r[4]);
    }

    @Test
    public void creditNoteCountsTowardTheTotal() throws Exception {
        // Two credit notes of 8 each: AVTEST is unused, and AVUSED already has USED = 1.
        TestApp.sql(app, "INSERT INTO TICKETS_AVOIR (CODE, AMOUNT, DATE_CREATION, DATE_EXPIRE, USED) VALUES "
                + "('AVTEST', 8, NOW(), NOW() + INTERVAL 1 MONTH, 0), ('AVUSED', 8, NOW(), NOW() + INTERVAL 1 MONTH, 1)");
        popUpPaymentController c = open(ticket(), false, true);
        type("text_avoir", "AVUSED");
        fire("Avoir");
        // The used note is refused, so 25 is still due.
        assertEquals("25,00 €", ((Label) root.lookup("#label_rest")).getText());
        type("text_avoir", "AVTEST");
        fire("Avoir");
        // The unused note counts for 8, so 25 − 8 leaves 17,00 €.
        assertEquals("17,00 €", ((Label) root.lookup("#label_rest")).getText());
        // The card is fired with no amount typed, and the popup then accepts "Valider".
        fire("CB");
        fire("Valider");
        Object[] r = c.getResult();
        assertEquals(Boolean.TRUE, r[1]);
        assertEquals("Avoir", ((List<PaymentInfo>) r[0]).get(0).getName());
        // r[5] maps the credit notes that were applied; it holds only AVTEST, not the refused one.
        Map<Integer, TicketAvoir> avoirs = (Map<Integer, TicketAvoir>) r[5];
        assertEquals(1, avoirs.size());
        assertEquals("AVTEST", avoirs.values().iterator().next().getCode());
    }

    @Test
    public void separePaysTheChosenUnitsOnly() throws Exception {
        TicketInfo ticket = ticket();
        // Opened as the table plan opens it: paying separately, not the whole order.
        popUpPaymentController c = open(ticket, true, false);
        TestApp.onFx(() -> { ((ListView) root.lookup("#list_lines")).getSelectionModel().select(0); return null; });
        // Selecting the Burger line and adding one unit puts 10,00 € to pay.
        fire("+1");
        assertEquals("10,00 €", ((Label) root.lookup("#label_total")).getText());
        fire("CB");
        fire("Valider");
        Object[] r = c.getResult();
        assertEquals(Boolean.TRUE, r[1]);
        List<TicketLineInfo> lines = (List<TicketLineInfo>) r[3];
        assertEquals(1, lines.size());
        // r[3] holds only the chosen line, with one unit marked paid, and the Soda line stays
        // unpaid.
        assertEquals(1.0, lines.get(0).getUnits_paid(), 0.001);
        assertEquals(0.0, ticket.getLines().get(1).getUnits_paid(), 0.001);
        // Afterwards the ticket's total counts only what is left: 25 − 10 = 15.
        assertEquals(15.0, ticket.getTotal(), 0.001);
        // A fresh popup replaces c and root; cancelling it reports FALSE in both r[1] and r[6].
        c = open(ticket, true, false);
        fire("Annuler");
        assertEquals(Boolean.FALSE, c.getResult()[1]);
        assertEquals(Boolean.FALSE, c.getResult()[6]);
    }

    /** At the caisse the lines are paid in parts; "Valider" once every line is paid, the lines left as they are */
    @Test
    public void separeAtTheCaissePaysEveryLineInParts() throws Exception {
        TicketInfo ticket = ticket();
        // Opened from the caisse in separate mode, so every line has to be paid before the order
        // can be validated.
        popUpPaymentController c = open(ticket, true, true);
        TestApp.onFx(() -> { ((ListView) root.lookup("#list_lines")).getSelectionModel().select(0); return null; });
        // The whole Burger line (2 × 10 = 20) is taken, with 10 paid in cash and the remaining 10
        // by card.
        fire("Toute la ligne");
        type("text_amount", "10");
        fire("Espèces");
        fire("CB");
        assertTrue(((Button) root.lookup("#btn_valid")).isDisabled(), "the Soda is not paid");
        // Button.fire() does nothing on a disabled button, so the result stays unvalidated.
        fire("Valider");
        assertEquals(Boolean.FALSE, c.getResult()[1]);
        TestApp.onFx(() -> { ((ListView) root.lookup("#list_lines")).getSelectionModel().select(1); return null; });
        fire("Toute la ligne");
        // With the Burger paid, selecting the whole Soda line leaves 5,00 € to pay.
        assertEquals("5,00 €", ((Label) root.lookup("#label_rest")).getText());
        fire("CB");
        fire("Valider");
        Object[] r = c.getResult();
        assertEquals(Boolean.TRUE, r[1]);
        assertEquals(Boolean.TRUE, r[2]);
        assertEquals(ticket.getLines(), r[3]);
        // Three payments were made: cash and card for the Burger, then card for the Soda.
        assertEquals(3, ((List<PaymentInfo>) r[0]).size());
        // At the caisse the lines are left as they are, so the ticket total is still the full 25.
        assertEquals(25.0, ticket.getTotal(), 0.001);
    }

    @Test
    public void rappelCopiesATicketPaidToday() throws Exception {
        TicketInfo paid = ticket();
        ((DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales")).saveTicket(paid, "0", 0, true);
        // Loads the print popup instead, and root now points at its nodes.
        popUpPrint c = TestApp.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/popUp_print.fxml"));
            root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            popUpPrint p = loader.getController();
            p.init(stage, app);
            return p;
        });
        fire("Copier");
        Object[] r = c.getResult();
        assertEquals(Boolean.TRUE, r[1]);
        assertEquals(Boolean.FALSE, r[2]);
        // The recalled ticket has the stored ticket's id, its 25 total and its two lines; r[1] is
        // TRUE and r[2] FALSE after "Copier".
        assertEquals(paid.getId(), ((TicketInfo) r[0]).getId());
        assertEquals(25.0, ((TicketInfo) r[0]).getTotal(), 0.001);
        assertTrue(((TicketInfo) r[0]).getLines().size() == 2);
    }
}
