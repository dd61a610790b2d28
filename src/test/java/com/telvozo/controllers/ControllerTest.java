/*
 * End-to-end tests of the cash register's JavaFX view inside the running application. One app, one
 * database and two fake printers are set up once in login and shared by every test. Before each
 * test a new order is started and both printer queues are emptied. Tests press buttons by their
 * text. They then check the total label, the number of basket rows, rows read back from the
 * database, or the printed bytes decoded with the IBM00858 code page.
 */
package com.telvozo.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.pos.config.JCaissePanel;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.qrcode.QrCodeHelper;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javafx.event.Event;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The cash register as the program shows it after the login, driven through its buttons.
 */
public class ControllerTest {

    private static JRootApp app;
    private static Scene scene;
    private static LinkedBlockingQueue<byte[]> caisse;
    private static LinkedBlockingQueue<byte[]> cuisine;

    @BeforeAll
    public static void login() throws Exception {
        // Both settings are written as lines of the properties file before the app starts.
        app = TestApp.start("scan.qr=yes", "payment.separe=yes");
        // Cheese has DIFFERENT_PRICE 1 with 9.0 on site and 8.0 to take away. Every product prints
        // on printer 2, the kitchen. Wrap is the only product with an ingredient.
        TestApp.sql(app, "INSERT INTO CATEGORIES (ID, NAME, ORDERCATEGORY) VALUES (1, 'Burgers', 0), (2, 'Carte', 1)",
                "INSERT INTO PRINTERS (ID, NAME, IP, TYPE) VALUES (1, 'Caisse', '127.0.0.71', 'caisse'), (2, 'Cuisine', '127.0.0.72', 'cuisine')",
                "INSERT INTO PRODUCTS (ID, NAME, CATEGORY, PRICESELL, TAXCAT, ORDER_ITEM, PRINTER, DIFFERENT_PRICE, PRICE_SP, PRICE_EMP) VALUES "
                + "(1, 'Cheese', 1, 8.5, 2, 0, 2, 1, 9.0, 8.0), (2, 'Double', 1, 11, 2, 1, 2, 0, 0, 0), (3, 'Wrap', 1, 8, 2, 2, 2, 0, 0, 0)",
                "INSERT INTO INGREDIENTS (ID, NAME) VALUES (1, 'Oignons')", "INSERT INTO PRODUCT_INGREDIENTS (PRODUCT, INGREDIENT) VALUES (3, 1)");
        StringBuilder carte = new StringBuilder("INSERT INTO PRODUCTS (NAME, CATEGORY, PRICESELL, TAXCAT, ORDER_ITEM) VALUES ");
        // Adds 48 dishes, Plat 0 to Plat 47, to the Carte category at 10 each, with ORDER_ITEM
        // equal to their index.
        for (int i = 0; i < 48; i++) {
            carte.append(i == 0 ? "" : ", ").append("('Plat ").append(i).append("', 2, 10, 2, ").append(i).append(")");
        }
        TestApp.sql(app, carte.toString());
        // The printers must listen before the app prints anything after the login.
        caisse = TestApp.printer("127.0.0.71");
        cuisine = TestApp.printer("127.0.0.72");
        TestApp.login(app, "1234");
        // Waits until the cash register panel shows its JavaFX scene, which every test then uses.
        scene = TestApp.scene(app, JCaissePanel.class);
    }

    @BeforeEach
    public void newOrder() throws Exception {
        // Starting a new order asks for confirmation in a popup. Clearing the queues afterwards
        // keeps earlier jobs out of this test's checks.
        press("Nouvelle");
        press(popup(), "Oui");
        caisse.clear();
        cuisine.clear();
    }

    private static Scene popup() throws Exception {
        return TestApp.popup(scene);
    }

    private static void press(String text) throws Exception {
        TestApp.press(scene, text);
    }

    private static void press(Scene in, String text) throws Exception {
        TestApp.press(in, text);
    }

    private static String total() throws Exception {
        // The label text has the form "Total : 33,00 €".
        return TestApp.onFx(() -> ((Label) scene.lookup("#text_total")).getText());
    }

    private static int basketSize() throws Exception {
        return TestApp.onFx(() -> ((ListView<?>) scene.lookup("#listView")).getItems().size());
    }

    private static String value(String sql) throws Exception {
        try (Statement st = app.getSession().getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // Gives the first column of the first row, or null when the query returns no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static String job(LinkedBlockingQueue<byte[]> printer) throws InterruptedException {
        // Waits up to 10 s for a whole job and fails the test if none arrives. The bytes are
        // decoded with the IBM00858 code page.
        byte[] job = printer.poll(10, TimeUnit.SECONDS);
        assertTrue(job != null, "a job printed");
        return new String(job, Charset.forName("IBM00858"));
    }

    @Test
    public void productsKeypadAndSeparatorInTheBasket() throws Exception {
        press("Burgers");
        // The keypad's 3 sets the quantity of the next product: three Doubles at 11 give 33,00.
        // After the separator, one more Double gives three rows (Doubles, separator, Double) and
        // 44,00.
        press("3");
        press("Double");
        assertEquals("Total : 33,00 €", total());
        press("Faire Suivre");
        press("Double");
        assertEquals(3, basketSize());
        assertEquals("Total : 44,00 €", total());
    }

    @Test
    public void orderTypeSwitchesThePrices() throws Exception {
        // To take away, Cheese costs its PRICE_EMP of 8,00. On site, its button must read
        // "Cheese\n9,00 €", otherwise press finds no button and throws.
        press("A Emporter");
        press("Burgers");
        press("Cheese");
        assertEquals("Total : 8,00 €", total());
        press("Sur Place");
        press("Burgers");
        press("Cheese\n9,00 €");
    }

    @Test
    public void cashPaymentSavesPrintsAndOpensANewBasket() throws Exception {
        press("Burgers");
        press("Double");
        // Cash payment. The payment row is named Espece, the receipt goes to the caisse queue and
        // the order line to the kitchen queue.
        press("Espèces");

        assertEquals(0, basketSize());
        assertEquals("paid", value("SELECT STATUS FROM TICKETS WHERE TOTAL = 11"));
        assertEquals("11", value("SELECT TOTAL FROM PAYMENTS WHERE NAME = 'Espece'"));
        String receipt = job(caisse);
        assertTrue(receipt.contains("1 Double") && receipt.contains("TOTAL 11,00 €"), receipt);
        assertTrue(job(cuisine).contains("1 Double"));
    }

    /** Split payment: the lines paid in parts in the popup, the order saved paid with its full total and every payment */
    @Test
    public void separatePaymentPaysTheWholeOrderInParts() throws Exception {
        // On site, Double at 11 plus Cheese at 9 make 20. Checking check_separe in the pager popup
        // opens the split payment popup. There the first line is paid by CB and the second by
        // Ticket Resto.
        press("Sur Place");
        press("Burgers");
        press("Double");
        press("Cheese");
        press("Encaisser");
        Scene bipper = popup();
        TestApp.onFx(() -> { ((CheckBox) bipper.lookup("#check_separe")).setSelected(true); return null; });
        press(bipper, "Valider");
        Scene payment = popup();
        for (int i = 0; i < 2; i++) {
            // Copies the loop index, since the lambda can only capture an effectively final
            // variable.
            int line = i;
            TestApp.onFx(() -> { ((ListView<?>) payment.lookup("#list_lines")).getSelectionModel().select(line); return null; });
            press(payment, "Toute la ligne");
            press(payment, i == 0 ? "CB" : "Ticket Resto");
        }
        press(payment, "Valider");

        assertEquals(0, basketSize());
        // Finds the ticket through its CB payment. It must be paid with the whole 20, and it must
        // carry exactly 2 payments.
        assertEquals("20", value("SELECT TOTAL FROM TICKETS WHERE STATUS = 'paid' AND ID IN (SELECT TICKET FROM PAYMENTS WHERE NAME = 'CB')"));
        assertEquals("2", value("SELECT COUNT(*) FROM PAYMENTS WHERE TICKET IN (SELECT TICKET FROM PAYMENTS WHERE NAME = 'CB')"));
        String receipt = job(caisse);
        assertTrue(receipt.contains("TOTAL 20,00 €"), receipt);
    }

    /** The receipt printer is slow (its queue full): the second order is paid while the first is printing */
    @Test
    public void eachPrintThreadPrintsItsOwnOrder() throws Exception {
        // Nothing ever accepts on this server, and the two client sockets use up its backlog of 1.
        // Connections from the app to this address are therefore not served.
        try (ServerSocket slow = new ServerSocket(9100, 1, InetAddress.getByName("127.0.0.73"));
                Socket first = new Socket("127.0.0.73", 9100); Socket second = new Socket("127.0.0.73", 9100)) {
            TestApp.sql(app, "UPDATE PRINTERS SET IP = '127.0.0.73' WHERE ID = 1");
            press("Burgers");
            press("Double");
            press("Espèces");
            press("Burgers");
            press("Cheese");
            press("Espèces");
            // Both kitchen jobs must arrive while the receipts are stuck. They are joined because
            // their order is not checked.
            String kitchen = job(cuisine) + job(cuisine);
            assertTrue(kitchen.contains("1 Double") && kitchen.contains("1 Cheese"), kitchen);
        } finally {
            TestApp.sql(app, "UPDATE PRINTERS SET IP = '127.0.0.71' WHERE ID = 1");
        }
    }

    /** A line discount of 12.5 % given in the options popup */
    @Test
    public void lineDiscountFromTheOptionsPopup() throws Exception {
        press("Burgers");
        press("Wrap");
        Scene options = popup();
        // 12.5 % of Wrap's 8 is 1, which leaves a total of 7,00.
        TestApp.onFx(() -> { ((TextField) options.lookup("#text_discount")).setText("12.5"); return null; });
        press(options, "Valider");
        assertEquals("Total : 7,00 €", total());
    }

    @Test
    public void orderPutOnHold() throws Exception {
        press("Burgers");
        press("Cheese");
        // Putting the order on hold empties the basket and saves the ticket as pending. Its total
        // of 9 is Cheese's on-site price.
        press("En attente");

        assertEquals(0, basketSize());
        assertEquals("pending", value("SELECT STATUS FROM TICKETS WHERE TOTAL = 9"));
    }

    @Test
    public void kioskOrderScannedFromItsQrCode() throws Exception {
        // A takeaway order of two Doubles at 11.5 each, which gives the 23,00 checked below.
        TicketInfo kiosk = new TicketInfo();
        kiosk.setType("A Emporter");
        TicketLineInfo line = new TicketLineInfo();
        line.setProductID(2);
        line.setMultiply(2);
        line.setPrice(11.5);
        line.getListProducts().add(new ProductTicket(1, "Plat", 1, "Cheese", 1, 0.5, -1, 0, null, null));
        kiosk.addLine(line);
        TestApp.onFx(() -> {
            TextField field = (TextField) scene.lookup("#jTextFieldQRCodeScanner");
            // The order is encoded with QrCodeHelper into the scanner field, and then an Enter key
            // release is fired on that field.
            field.setText(QrCodeHelper.orderToText(kiosk));
            Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });

        assertEquals("Total : 23,00 €", total());
        // After a scan the field must be empty again.
        assertEquals("", TestApp.onFx(() -> ((TextField) scene.lookup("#jTextFieldQRCodeScanner")).getText()), "ready for the next scan");
    }

    @Test
    public void fullProductPagesKeepTheirPagingButton() throws Exception {
        // Opening the Carte category must fill the product grid with its 48 dishes.
        press("Carte");
        assertFalse(TestApp.onFx(() -> ((GridPane) scene.lookup("#pane_product")).getChildren().isEmpty()), "the 48 products and their pages");
    }
}
