/*
 * Drives the running point-of-sale app end to end: buttons are pressed on the JavaFX caisse scene,
 * the Swing customer, delivery and tracking panels are filled in and clicked, and results are read
 * back from caisse labels and from the TICKETS table. login() starts one app for the whole class,
 * seeds two customers, one category and one product, logs in and keeps the caisse Scene. Every
 * test then shares that app, its database rows and the static AppLocal.ticket. Swing parts are
 * touched inside SwingUtilities.invokeAndWait, and JavaFX nodes through TestApp.onFx after
 * TestApp.waitFx, each on its own thread.
 */
package com.telvozo.pos.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.pos.config.JCaissePanel;
import com.telvozo.pos.customers.panelSearchCustomer;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import java.awt.Component;
import java.sql.ResultSet;
import java.sql.Statement;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The customer search, the delivery customer and the order tracking, as the caisse opens them and gets their choice back.
 */
public class CustomerPanelsTest {

    private static JRootApp app;
    private static Scene caisse;

    @BeforeAll
    public static void login() throws Exception {
        app = TestApp.start("licence=livraison");
        // Martin's phone is the only one containing "0601" and Durand's the only one containing
        // "0611", which decides the first entry of each search list; 'Cheese' in 'Burgers' is the
        // product the tests press to put a line on a ticket.
        TestApp.sql(app, "INSERT INTO CUSTOMERS (ID, NAME, PHONE) VALUES (1, 'Martin', '0601020304'), (2, 'Durand', '0611111111')",
                "INSERT INTO CATEGORIES (ID, NAME) VALUES (1, 'Burgers')",
                "INSERT INTO PRODUCTS (ID, NAME, CATEGORY, PRICESELL, TAXCAT) VALUES (1, 'Cheese', 1, 8.5, 2)");
        TestApp.login(app, "1234");
        caisse = TestApp.scene(app, JCaissePanel.class);
    }

    /** Types in the first text field of the panel shown, then presses its button */
    private static void enter(Class<?> panel, String text, String button) throws Exception {
        // invokeAndWait finishes the typing and the click on the Swing event thread before the
        // caller goes on to assert.
        SwingUtilities.invokeAndWait(() -> {
            Component shown = (Component) TestApp.find(app, panel);
            TestApp.find(shown, JTextField.class).setText(text);
            click(shown, button);
        });
    }

    private static void click(Component panel, String text) {
        // Clicks the first JButton whose label equals text exactly; with no match, Optional.get()
        // throws NoSuchElementException and the test fails there.
        TestApp.findAll(panel, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().doClick();
    }

    private static String caisseText(String id) throws Exception {
        // Waits for JavaFX first, so a label changed after a Swing choice is read in its new
        // state; the cast means the id must name a Labeled node, such as a Button.
        TestApp.waitFx();
        return TestApp.onFx(() -> ((javafx.scene.control.Labeled) caisse.lookup(id)).getText());
    }

    @Test
    public void customerChosenForTheTicket() throws Exception {
        TestApp.press(caisse, "Séléctionner client");
        enter(panelSearchCustomer.class, "", "Rechercher");
        // The list size is read inside invokeAndWait, so the Swing model is checked on its own
        // thread.
        SwingUtilities.invokeAndWait(() -> assertEquals(0, TestApp.find(TestApp.find(app, panelSearchCustomer.class), JList.class).getModel().getSize(),
                "an empty search shows nothing"));
        // "0601" matches only 0601020304, so list index 0 is Martin.
        enter(panelSearchCustomer.class, "0601", "Rechercher");
        SwingUtilities.invokeAndWait(() -> {
            Component panel = TestApp.find(app, panelSearchCustomer.class);
            TestApp.find(panel, JList.class).setSelectedIndex(0);
            click(panel, "Choisir");
        });
        assertEquals("Martin", caisseText("#btn_customer"));

        TestApp.press(caisse, "Burgers");
        TestApp.press(caisse, "Cheese");
        // After the held ticket, exactly one TICKETS row must carry customer 1; a ticket for
        // customer 1 held by another test would break this count.
        TestApp.press(caisse, "En attente");
        try (Statement st = app.getSession().getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM TICKETS WHERE CUSTOMER = 1")) {
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1), "the ticket carries the customer");
        }
    }

    @Test
    public void newDeliveryCustomerWithHisAddress() throws Exception {
        TestApp.press(caisse, "Livraison");
        SwingUtilities.invokeAndWait(() -> {
            JPanelLVClient panel = TestApp.find(app, JPanelLVClient.class);
            // The m_j fields are set directly, then "Ajouter" comes before "Choisir", all in one
            // pass on the Swing thread.
            panel.m_jName.setText("Bernard");
            panel.m_jPhone.setText("0622222222");
            panel.m_jAddress.setText("2 rue des Lilas");
            panel.m_jZipCode.setText("75011");
            panel.m_jCity.setText("Paris");
            click(panel, "Ajouter");
            click(panel, "Choisir");
        });
        String address = caisseText("#btn_address_client");
        assertTrue(address.contains("Bernard") && address.contains("2 rue des Lilas"), address);
        // The delivery pane counts as shown when #button_livraison is a child of #gridPane.
        assertTrue(TestApp.onFx(() -> ((GridPane) caisse.lookup("#gridPane")).getChildren().contains(caisse.lookup("#button_livraison"))),
                "the delivery pane");
        TestApp.press(caisse, "Annuler");
    }

    /** A modified order opened from the caisse's "Suivi" and, right after the start, from the top bar */
    @Test
    public void pendingOrderModifiedFromTheTracking() throws Exception {
        TestApp.press(caisse, "Burgers");
        TestApp.press(caisse, "Cheese");
        TestApp.press(caisse, "En attente");
        // The first visit to the tracking only checks that "Retour" makes JCaissePanel visible
        // again; the second opens the last order for change.
        TestApp.station(app, "Suivi commandes");
        SwingUtilities.invokeAndWait(() -> click(TestApp.find(app, JPanelOrderSuivi.class), "Retour"));
        SwingUtilities.invokeAndWait(() -> assertTrue(TestApp.find(app, JCaissePanel.class).isVisible(), "back on the caisse"));
        TestApp.station(app, "Suivi commandes");
        modifyLastOrder();
        // The modified order is AppLocal.ticket; its id is kept to find the saved row after
        // "Valider".
        String id = AppLocal.ticket.getId();
        TestApp.press(caisse, "Séléctionner client");
        enter(panelSearchCustomer.class, "0611", "Rechercher");
        SwingUtilities.invokeAndWait(() -> {
            Component panel = TestApp.find(app, panelSearchCustomer.class);
            TestApp.find(panel, JList.class).setSelectedIndex(0);
            click(panel, "Choisir");
        });
        // On the update pane the chosen customer shows in #btn_customer_update, not in
        // #btn_customer.
        assertEquals("Durand", caisseText("#btn_customer_update"));
        TestApp.press(caisse, "Valider");
        try (Statement st = app.getSession().getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT CUSTOMER FROM TICKETS WHERE ID = '" + id + "'")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1), "the order modified carries the customer");
        }

        TestApp.press(caisse, "Burgers");
        TestApp.press(caisse, "Cheese");
        TestApp.press(caisse, "En attente");
        // Second way to the same pane: the caisse's own "Suivi" button instead of the station
        // switch.
        TestApp.press(caisse, "Suivi");
        modifyLastOrder();
        // AppLocal.ticket must be set and hold one line, as the order just held does.
        assertTrue(AppLocal.ticket != null && AppLocal.ticket.getLinesCount() == 1);
        TestApp.press(caisse, "Annuler");
    }

    /** "Modifier" on the last pending order: the caisse shows its update pane */
    private static void modifyLastOrder() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            JPanelOrderSuivi panel = TestApp.find(app, JPanelOrderSuivi.class);
            JTable orders = TestApp.find(panel, JTable.class);
            assertTrue(orders.getRowCount() >= 1);
            // Selects the last row, taken to be the latest pending order; an empty table fails the
            // assertion above first.
            orders.setRowSelectionInterval(orders.getRowCount() - 1, orders.getRowCount() - 1);
            click(panel, "Modifier");
        });
        // Lets JavaFX apply the switch before #gridPane is checked for #button_update.
        TestApp.waitFx();
        assertTrue(TestApp.onFx(() -> ((GridPane) caisse.lookup("#gridPane")).getChildren().contains(caisse.lookup("#button_update"))),
                "the update pane");
    }
}
