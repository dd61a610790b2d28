/*
 * End-to-end tests of the table plan view in the running application. The database gets one
 * category, one Cheese product, a kitchen printer and a receipt printer, and a table row with ID
 * 5. Each test saves a pending order of its own through DataLogicSales before opening the plan.
 * plan() switches to the table plan and selects the room. Tests then press table buttons and check
 * style classes, the order detail, printed jobs, the database and error notifications.
 */
package com.telvozo.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.config.JCaissePanel;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.sales.JPanelPlanTable;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.TaxInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The table plan as the principal view opens it.
 */
public class PlanTableControllerTest {

    private static JRootApp app;
    /**
     * The sales data access object of the app, used to build and save pending orders directly and
     * to read them back.
     */
    private static DataLogicSales dlSales;
    private static LinkedBlockingQueue<byte[]> cuisine;
    private static LinkedBlockingQueue<byte[]> caisse;

    @BeforeAll
    public static void login() throws Exception {
        app = TestApp.start();
        // The bean is looked up by its class name and cast to the DAO.
        dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        TestApp.sql(app, "INSERT INTO CATEGORIES (ID, NAME) VALUES (1, 'Burgers')",
                "INSERT INTO PRINTERS (ID, NAME, IP, TYPE) VALUES (2, 'Cuisine', '127.0.0.82', 'cuisine'), (3, 'Caisse', '127.0.0.83', 'caisse')",
                "INSERT INTO PRODUCTS (ID, NAME, CATEGORY, PRICESELL, TAXCAT, PRINTER) VALUES (1, 'Cheese', 1, 8.5, 2, 2)",
                "INSERT INTO TABLES_SALLE (ID, SALLE, NUMBER, TYPE, X, Y) VALUES (5, 1, 5, 'cercle', 400, 40)");
        // Addresses that differ from ControllerTest's, so each class's fake printers listen on
        // their own address at port 9100.
        cuisine = TestApp.printer("127.0.0.82");
        caisse = TestApp.printer("127.0.0.83");
        TestApp.login(app, "1234");
        // Waits until the cash register is shown after the login, so plan() starts from the
        // principal view.
        TestApp.scene(app, JCaissePanel.class);
    }

    /** A pending order of two cheeses on the table, as the caisse saves it */
    private static TicketInfo pending(int table) throws Exception {
        TicketInfo ticket = new TicketInfo();
        ticket.setType("Sur Place");
        // Takes the table at index table - 1 of room 1's list, so pending(2) uses the second
        // table. Each test uses a different table, so pending orders never land on the same one.
        ticket.setTable(dlSales.getTablesBySalle(1).get(table - 1));
        ProductInfoExt cheese = dlSales.getProductInfoById(1);
        TaxInfo tax = dlSales.getTaxById(2);
        // Two Cheeses at 8.5 make 17,00, the total checked in
        // occupiedTableShowsItsOrderAndAsksTheKitchen.
        ticket.addLine(new TicketLineInfo(cheese, 2, 8.5, tax, new ArrayList<>(), new ArrayList<>(), false, tax.getRate(), new ArrayList<>(),
                null, null, 0.0, null, false, null));
        dlSales.saveTicketAttente(ticket, app.getInventoryLocation(), true);
        return ticket;
    }

    private static Scene plan() throws Exception {
        // Opens the plan from the principal view's "Plan de table" button and waits for its JavaFX
        // scene. It then presses the first button whose text starts with "Salle".
        TestApp.station(app, "Plan de table");
        Scene scene = TestApp.scene(app, JPanelPlanTable.class);
        TestApp.press(scene, "Salle");
        return scene;
    }

    private static boolean occupied(Scene scene, String table) throws Exception {
        // Finds the table button by its exact text and throws when there is none. A table counts
        // as occupied when its button carries the bg_reserved style class.
        return TestApp.onFx(() -> scene.getRoot().lookupAll(".button").stream()
                .filter(b -> table.equals(((Button) b).getText())).findFirst().get().getStyleClass().contains("bg_reserved"));
    }

    @Test
    public void freeTableOpensTheCaisseWithIt() throws Exception {
        TestApp.press(plan(), "1");
        Scene caisse = TestApp.scene(app, JCaissePanel.class);
        TestApp.waitFx();
        // Pressing a free table switches to the cash register, where the plan button shows the
        // table number.
        assertEquals("Table \n 1", TestApp.onFx(() -> ((Button) caisse.lookup("#button_plan")).getText()));
    }

    @Test
    public void occupiedTableShowsItsOrderAndAsksTheKitchen() throws Exception {
        pending(2);
        Scene scene = plan();
        assertTrue(occupied(scene, "2"));
        TestApp.press(scene, "2");

        assertEquals(1, TestApp.onFx(() -> ((ListView<?>) scene.lookup("#list_detail")).getItems().size()));
        assertTrue(TestApp.onFx(() -> ((Label) scene.lookup("#total_order_label")).getText()).contains("17,00 €"));
        TestApp.press(scene, "Réclamer plat");
        // The reminder for the dish goes to the kitchen printer, whose job must contain "RECLAME
        // PLAT".
        byte[] job = cuisine.poll(10, TimeUnit.SECONDS);
        assertTrue(job != null && new String(job, Charset.forName("IBM00858")).contains("RECLAME PLAT"));
    }

    @Test
    public void cancelWithAReasonFreesTheTable() throws Exception {
        TicketInfo ticket = pending(3);
        Scene scene = plan();
        TestApp.press(scene, "3");
        TestApp.press(scene, "Annuler");
        Scene popup = TestApp.popup(scene);
        TestApp.onFx(() -> {
            ((TextField) popup.lookup("#text_reason")).setText("Client parti");
            return null;
        });
        // After the reason is confirmed, the table's button loses bg_reserved and no ticket is
        // left for the table.
        TestApp.press(popup, "Valider");

        assertFalse(occupied(scene, "3"));
        assertTrue(dlSales.loadTicketByTable(ticket.getTable().getId()) == null);
    }

    @Test
    public void ticketRestoAboveTheDuePrintsACreditNote() throws Exception {
        pending(4);
        Scene scene = plan();
        TestApp.press(scene, "4");
        TestApp.press(scene, "Encaisser");
        Scene popup = TestApp.popup(scene);
        TestApp.onFx(() -> {
            ((TextField) popup.lookup("#text_amount")).setText("20");
            return null;
        });
        TestApp.press(popup, "Ticket Resto");
        TestApp.press(popup, "Valider");

        byte[] job = caisse.poll(10, TimeUnit.SECONDS);
        assertTrue(job != null && new String(job, Charset.forName("IBM00858")).contains("AVOIR"));
    }

    @Test
    public void failedPaymentIsShown() throws Exception {
        pending(5);
        Scene scene = plan();
        TestApp.press(scene, "5");
        TestApp.press(scene, "Encaisser");
        Scene popup = TestApp.popup(scene);
        TestApp.press(popup, "CB");
        // With the PAYMENTS table renamed, saving the payment fails. The finally block renames it
        // back so the other tests keep working.
        TestApp.sql(app, "RENAME TABLE PAYMENTS TO PAYMENTS_OFF");
        try {
            TestApp.press(popup, "Valider");
            // notified polls the Swing windows for about one second for a label with this exact
            // text.
            assertTrue(TestApp.notified("Erreur lors de l'encaissement."));
        } finally {
            TestApp.sql(app, "RENAME TABLE PAYMENTS_OFF TO PAYMENTS");
        }
    }
}
