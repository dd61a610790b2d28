/*
 * Drives the self-service kiosk through its JavaFX screens by pressing buttons by their text, then
 * checks totals, basket lines, the saved ticket, printed bytes and threads. One application, a
 * small catalogue and two printer queues are set up once for the whole class. Before each test the
 * station is switched to "Borne", so every test starts in the Burgers category of an eat-in order.
 * Tests share the database and the static AppLocal.ticketBorne, so each one checks only what its
 * own presses produce. Tests that alter shared data (the photos, the TICKETS table) restore it in
 * a finally block.
 */
package com.telvozo.controllers.borne;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.util.FilerUtils;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javax.imageio.ImageIO;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The self-service kiosk from its home screen, as the principal view's "Borne" opens it.
 */
public class KioskTest {

    /**
     * Shared by every test: the application is started once and stays logged in with code 1234.
     */
    private static JRootApp app;
    private static LinkedBlockingQueue<byte[]> caisse;
    private static LinkedBlockingQueue<byte[]> cuisine;

    /**
     * Prices behind the totals below: Cheese 8.5, Double 11, Menu Midi 14, Coca 2.5, Wrap 7.
     * Sauces needs 1 to 2 of Ketchup 0.5 or Barbecue 0.7, and Extras offers Bacon 1. In Menu Midi
     * the Plat carte adds 1.5 for Double and 0 for Cheese, and the Boisson carte adds 0 for Coca.
     */
    @BeforeAll
    public static void catalogue() throws Exception {
        app = TestApp.start();
        TestApp.sql(app, "INSERT INTO CATEGORIES (ID, NAME, ORDERCATEGORY) VALUES (1, 'Burgers', 0), (2, 'Menus', 1)",
                "INSERT INTO PRINTERS (ID, NAME, IP, TYPE) VALUES (1, 'Caisse', '127.0.0.91', 'caisse'), (2, 'Cuisine', '127.0.0.92', 'cuisine')",
                "INSERT INTO PRODUCTS (ID, NAME, CATEGORY, PRICESELL, TAXCAT, ORDER_ITEM, PRINTER, MENU) VALUES (1, 'Cheese', 1, 8.5, 2, 0, 2, 0), "
                + "(2, 'Double', 1, 11, 2, 1, 2, 0), (3, 'Menu Midi', 2, 14, 2, 0, 2, 1), (4, 'Coca', 1, 2.5, 3, 2, NULL, 0), (5, 'Wrap', 1, 7, 2, 3, 2, 0)",
                "INSERT INTO SUPPLEMENTS (ID, NAME, HAS_OPTIONS, MIN_OPTIONS, MAX_OPTIONS) VALUES (1, 'Sauces', 1, 1, 2), (2, 'Extras', 0, 0, 0)",
                "INSERT INTO SUPPLEMENT_ITEMS (ID, SUPPLEMENT, NAME, PRICE) VALUES (1, 1, 'Ketchup', 0.5), (2, 1, 'Barbecue', 0.7), (3, 2, 'Bacon', 1)",
                "INSERT INTO PRODUCT_SUPPLEMENTS (PRODUCT, SUPPLEMENT) VALUES (1, 1), (5, 1), (5, 2)",
                "INSERT INTO MENU_CARTES (ID, PRODUCT, NAME, INDEX_CARTE) VALUES (1, 3, 'Plat', 0), (2, 3, 'Boisson', 1)",
                "INSERT INTO CARTE_PRODUCTS (CARTE, PRODUCT, PRICE) VALUES (1, 2, 1.5), (1, 1, 0), (2, 4, 0)");
        caisse = TestApp.printer("127.0.0.91");
        cuisine = TestApp.printer("127.0.0.92");
        TestApp.login(app, "1234");
    }

    private static Scene screen() throws Exception {
        // The scene is read on the FX thread after TestApp.waitFx, so a press that swaps screens
        // is seen by the next lookup.
        TestApp.waitFx();
        return TestApp.onFx(() -> app.getFxPanel().getScene());
    }

    private static void press(String text) throws Exception {
        TestApp.press(screen(), text);
    }

    /** From the home screen to the catalogue of an eat-in order */
    @BeforeEach
    public void home() throws Exception {
        TestApp.station(app, "Borne");
        // Polls up to 100 times, 50 ms apart (5 s in all), for a scene holding #btn_touch, and
        // goes on without failing if it never appears.
        for (int i = 0; i < 100 && !TestApp.onFx(() -> app.getFxPanel().getScene() != null
                && app.getFxPanel().getScene().lookup("#btn_touch") != null); i++) {
            Thread.sleep(50);
        }
        press("Touchez pour commander");
        press("Sur Place");
        press("Burgers");
    }

    /**
     * Reads the order total label, formatted with a comma and the euro sign, e.g. "Total : 11,00
     * €".
     */
    private static String total() throws Exception {
        Scene screen = screen();
        return TestApp.onFx(() -> ((Label) screen.lookup("#label_total_order")).getText());
    }

    @Test
    public void productsOptionsAndMenuIntoTheBasket() throws Exception {
        press("Double");
        assertEquals("Total : 11,00 €", total());

        // The basket line's button shows the name, a line break, then X and the quantity. Pressing
        // + then − takes the quantity to 2 and back to 1.
        press("Double\nX1");
        press("+");
        press("-");
        Scene line = screen();
        assertEquals("1", TestApp.onFx(() -> ((Label) line.lookup("#qtt")).getText()), "− brings 2 back to 1");
        press("Terminer");
        // Cheese carries Sauces with a minimum of 1, so Suivant without a sauce adds nothing. With
        // Ketchup the line costs 8.5 + 0.5 = 9, and the total becomes 11 + 9 = 20.
        press("Cheese");
        press("Suivant");
        assertEquals("Total : 11,00 €", total(), "a sauce is required");
        press("Ketchup");
        press("Suivant");
        assertEquals("Total : 20,00 €", total());

        // Menu Midi at 14, with Double from the Plat carte at 1.5 and Coca at 0, makes 15.5. The
        // total becomes 20 + 15.5 = 35.50, over three lines: Double, Cheese and the menu.
        press("Menus");
        press("Menu Midi");
        press("Double");
        press("Suivant");
        press("Coca");
        press("Suivant");
        assertEquals("Total : 35,50 €", total());
        assertEquals(3, AppLocal.ticketBorne.getLinesCount());

        // The same menu with Cheese as its Plat (0) must not merge into the first menu line.
        press("Menu Midi");
        press("Cheese");
        press("Suivant");
        press("Coca");
        press("Suivant");
        assertEquals(4, AppLocal.ticketBorne.getLinesCount(), "the same menu with another dish is a line of its own");
    }

    @Test
    public void optionGroupsAndEditedLine() throws Exception {
        // Wrap 7 with Ketchup from Sauces and Bacon from Extras costs 7 + 0.5 + 1 = 8.5. Choosing
        // in the second group keeps the first group's choice.
        press("Wrap");
        press("Ketchup");
        press("Extras");
        press("Bacon");
        press("Suivant");
        assertEquals("Total : 8,50 €", total(), "Bacon leaves the Ketchup of the other group");

        // Editing adds Barbecue at 0.7 to the line: 8.5 + 0.7 = 9.20, now with three supplements.
        press("Wrap\nX1");
        press("Modifier");
        press("Barbecue");
        press("Suivant");
        press("Suivant");
        press("Terminer");
        assertEquals("Total : 9,20 €", total(), "the edited line costs its options");

        // A second edit presses Ketchup and then fires the cancel button by its id. The line must
        // keep its three supplements and the total must stay 9.20.
        press("Wrap\nX1");
        press("Modifier");
        press("Ketchup");
        Scene options = screen();
        TestApp.onFx(() -> {
            ((Button) options.lookup("#btn_cancel_option")).fire();
            return null;
        });
        press("Terminer");
        assertEquals("Total : 9,20 €", total());
        assertEquals(3, AppLocal.ticketBorne.getLine(0).getListSupplements().size(), "a cancelled edit leaves the line as it was");
    }

    /** The next photo shown by the timer of the image view, true when it is set on the FX thread */
    private static Boolean photoChangedOnFx(String id) throws Exception {
        Scene scene = screen();
        // The listener records whether the next image change runs on the FX thread. The poll gives
        // up after 8 s and returns null, which fails the caller's comparison with TRUE.
        LinkedBlockingQueue<Boolean> changes = new LinkedBlockingQueue<>();
        TestApp.onFx(() -> {
            ((ImageView) scene.lookup(id)).imageProperty().addListener((o, old, image) -> changes.add(Platform.isFxApplicationThread()));
            return null;
        });
        return changes.poll(8, TimeUnit.SECONDS);
    }

    @Test
    public void slideshowsOfHomeAndCatalogue() throws Exception {
        // A 4 × 4 PNG named photo.png is written in both photo folders under the application's
        // file root, matching the home and pub rows inserted next.
        for (String folder : new String[]{"photosBorne", "photosPub"}) {
            File photo = FilerUtils.getInstance().getFileFullPath("images/" + folder + "/photo.png");
            photo.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", photo);
        }
        TestApp.sql(app, "INSERT INTO PHOTOS (PATH, TYPE) VALUES ('photo.png', 'home'), ('photo.png', 'pub')");
        try {
            // Annuler then Oui returns to the home screen. The threads alive before Oui are
            // recorded so that the single new thread named Timer-, the naming java.util.Timer
            // uses, can be isolated.
            press("Annuler");
            Set<Thread> before = Thread.getAllStackTraces().keySet();
            press("Oui");
            List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                    .filter(t -> !before.contains(t) && t.getName().startsWith("Timer-")).collect(Collectors.toList());
            assertEquals(1, timers.size());
            assertEquals(Boolean.TRUE, photoChangedOnFx("#logo"));

            // Leaving home must end that timer within 2 s. The eat-in catalogue then runs its own
            // slideshow on #pic.
            press("Touchez pour commander");
            timers.get(0).join(2000);
            assertFalse(timers.get(0).isAlive(), "the home screen's timer stops when the screen is left");
            press("Sur Place");
            assertEquals(Boolean.TRUE, photoChangedOnFx("#pic"));
        } finally {
            // The rows are deleted even if an assertion fails, so other tests see no photos; the
            // PNG files stay on disk.
            TestApp.sql(app, "DELETE FROM PHOTOS");
        }
    }

    @Test
    public void orderValidatedSavedPrintedWithItsQrCode() throws Exception {
        // Paying at the counter leads to a summary listing the one Double line.
        press("Double");
        press("Commander");
        press("Payer au comptoir");
        Scene summary = screen();
        assertEquals(1, TestApp.onFx(() -> ((ListView<?>) summary.lookup("#list_detail")).getItems().size()));
        // The thread snapshot taken before validation lets the pool- threads it starts be found
        // afterwards; Executors name their threads pool-N-thread-M.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        press("Valider la commande");

        // The saved ticket waits with status pending and is attributed to the user named Borne.
        try (Statement st = app.getSession().getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT T.STATUS, P.NAME FROM TICKETS T JOIN PEOPLE P ON P.ID = T.USER_ID")) {
            assertTrue(rs.next());
            assertEquals("pending", rs.getString(1));
            assertEquals("Borne", rs.getString(2));
        }
        // Each printer has 10 s to receive its bytes, which are decoded with the IBM00858 code
        // page. The kitchen ticket must hold the quantity and name "1 Double", and the receipt the
        // escape sequence tied to its QR code.
        byte[] kitchen = cuisine.poll(10, TimeUnit.SECONDS);
        assertTrue(kitchen != null && new String(kitchen, Charset.forName("IBM00858")).contains("1 Double"));
        byte[] receipt = caisse.poll(10, TimeUnit.SECONDS);
        assertTrue(receipt != null && new String(receipt, Charset.forName("IBM00858")).contains("\u001Dv0"), "the receipt with its QR code");
        assertTrue(screen().lookup("#btn_touch") != null, "back home");
        // Each pool thread started by the validation must end within 5 s.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
                thread.join(5000);
                assertFalse(thread.isAlive(), "the thread of the kitchen tickets ends");
            }
        }
    }

    @Test
    public void orderNotSavedShownToTheCustomer() throws Exception {
        press("Double");
        press("Commander");
        press("Payer au comptoir");
        // With TICKETS renamed, saving the ticket fails. The finally block renames the table back
        // even if the press throws, so later tests find it.
        TestApp.sql(app, "RENAME TABLE TICKETS TO TICKETS_OFF");
        try {
            press("Valider la commande");
        } finally {
            TestApp.sql(app, "RENAME TABLE TICKETS_OFF TO TICKETS");
        }
        // The one-element array lets the Swing lambda set the result. The message counts as shown
        // when a visible window has a JLabel, found by TestApp.find, whose text starts with the
        // message.
        boolean[] shown = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                JLabel message = TestApp.find(window, JLabel.class);
                shown[0] |= window.isVisible() && message != null && message.getText().startsWith("L'enregistrement de la commande");
            }
        });
        assertTrue(shown[0]);
    }

    @Test
    public void cancelledOrderDroppedBackHome() throws Exception {
        // Cancelling with a Double in the basket clears the kiosk's ticket to null and returns to
        // the home screen.
        press("Double");
        press("Annuler");
        press("Oui");

        assertNull(AppLocal.ticketBorne);
        assertTrue(screen().lookup("#btn_touch") != null);
    }
}
