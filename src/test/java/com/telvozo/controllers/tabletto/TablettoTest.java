package com.telvozo.controllers.tabletto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.controllers.displayKitchen.AddOrderInterface;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.util.FilerUtils;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The tablet as "Tablette" opens it, via its screens; kitchen printer 127.0.0.61, kitchen display RMI port 1100.
 */
public class TablettoTest {

    /**
     * Shared by all tests, and logged in by start().
     */
    private static JRootApp app;
    private static Remote display;
    /**
     * Printer jobs: the full bytes of each connection to the fake printer, as text.
     */
    private static final LinkedBlockingQueue<String> jobs = new LinkedBlockingQueue<>();
    /**
     * Kitchen display calls, as "<method> <table> <number of lines>".
     */
    private static final LinkedBlockingQueue<String> kitchen = new LinkedBlockingQueue<>();

    @BeforeAll
    public static void start() throws Exception {
        app = TestApp.start();
        TestApp.sql(app, "INSERT INTO CATEGORIES (ID, NAME) VALUES (1, 'Plats')",
                "INSERT INTO PRINTERS (ID, NAME, IP, TYPE) VALUES (1, 'Cuisine', '127.0.0.61', 'cuisine'), (2, 'Ecran', '127.0.0.1:1100', 'ecranSuivi')",
                "INSERT INTO PRODUCTS (ID, NAME, CATEGORY, PRICESELL, TAXCAT, PRINTER) VALUES (1, 'Burger', 1, 10, 2, 1), (2, 'Coca', 1, 3, 2, NULL)",
                "INSERT INTO SUPPLEMENTS (ID, NAME, HAS_OPTIONS, MIN_OPTIONS, MAX_OPTIONS) VALUES (1, 'Cuisson', 1, 1, 1)",
                "INSERT INTO SUPPLEMENT_ITEMS (ID, SUPPLEMENT, NAME, PRICE) VALUES (1, 1, 'Saignant', 0.5)",
                "INSERT INTO PRODUCT_SUPPLEMENTS (PRODUCT, SUPPLEMENT) VALUES (1, 1)",
                "INSERT INTO TABLES_SALLE (ID, SALLE, NUMBER, TYPE, X, Y) VALUES (5, 1, 5, 'cercle', 0, 0), (6, 1, 6, 'cercle', 0, 0)");
        // Backlog of 10; the port and address are the kitchen printer's as stored in PRINTERS.
        ServerSocket printer = new ServerSocket(9100, 10, InetAddress.getByName("127.0.0.61"));
        new Thread(() -> {
            while (true) {
                // One connection is one job: readAllBytes returns once the client closes its side.
                try (Socket s = printer.accept()) {
                    // Decoded with the IBM00858 charset so that accented words in the job can be
                    // searched as text.
                    jobs.add(new String(s.getInputStream().readAllBytes(), "IBM00858"));
                } catch (IOException e) {
                    // Any I/O error ends the listening thread, and later jobs are then no longer
                    // captured.
                    return;
                }
            }
        }).start();
        // kitchen display: "<call> <table> <lines>"
        display = (Remote) Proxy.newProxyInstance(AddOrderInterface.class.getClassLoader(), new Class<?>[]{AddOrderInterface.class},
                (p, m, a) -> {
                    // Every method called on the display records its name, the ticket's table
                    // number and its line count, then returns null.
                    kitchen.add(m.getName() + " " + ((TicketInfo) a[0]).getNumTable() + " " + ((TicketInfo) a[0]).getLines().size());
                    return null;
                });
        // Exported on an anonymous port and bound as "TestRMI" in a registry on port 1100.
        LocateRegistry.createRegistry(1100).rebind("TestRMI", UnicastRemoteObject.exportObject(display, 0));
        app.showTabletto();
        TestApp.waitFx();
        // PIN 1234 is the one the login screen accepts, as loginRefusedThenAccepted shows.
        pin("1234");
    }

    private static List<Node> nodes() throws Exception {
        return TestApp.onFx(() -> {
            // Starts with the main panel's scene, then adds the scene of every other open window
            // such as popups; the filter keeps the main scene from being listed twice.
            List<Scene> scenes = new ArrayList<>(List.of(app.getFxPanel().getScene()));
            Window.getWindows().stream().filter(w -> w.getScene() != scenes.get(0)).forEach(w -> scenes.add(w.getScene()));
            List<Node> nodes = new ArrayList<>();
            for (Scene scene : scenes) {
                // applyCss runs the CSS pass first, so controls built by skins are present when
                // lookupAll walks the tree.
                scene.getRoot().applyCss();
                nodes.addAll(scene.getRoot().lookupAll("*"));
            }
            return nodes;
        });
    }

    /** Fires in turn the shown buttons whose texts start so */
    private static void press(String... texts) throws Exception {
        for (String text : texts) {
            // Only the node's own visible flag and disabled state are checked. The first match in
            // scene order wins, so a short prefix such as "1" fires the first visible button whose
            // label starts with it.
            ButtonBase button = (ButtonBase) nodes().stream().filter(n -> n instanceof ButtonBase && ((ButtonBase) n).getText() != null
                    && ((ButtonBase) n).getText().startsWith(text) && n.isVisible() && !n.isDisabled()).findFirst().orElseThrow(() -> new AssertionError(text));
            TestApp.onFx(() -> {
                button.fire();
                return null;
            });
            // Waits for the FX thread to finish reacting, so that the next lookup sees the screen
            // this press produced.
            TestApp.waitFx();
        }
    }

    private static String text(String id) throws Exception {
        // Throws NoSuchElementException when no node has that id.
        return ((Label) nodes().stream().filter(n -> id.equals(n.getId())).findFirst().orElseThrow()).getText();
    }

    private static void pin(String pin) throws Exception {
        for (char c : pin.toCharArray()) {
            // Each digit is a keypad button, pressed one after another before "Valider".
            press(String.valueOf(c));
        }
        press("Valider");
    }

    private static String sql(String query) throws Exception {
        try (ResultSet rs = app.getSession().getConnection().createStatement().executeQuery(query)) {
            // First column of the first row, or null when there is no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** Sends an order for the table; a Burger is "Saignant" (options popup) */
    private static void order(String table, String... products) throws Exception {
        // If a detail screen is open, goes back first so that the table buttons are reachable.
        if (nodes().stream().anyMatch(n -> "btn_back".equals(n.getId()) && n.isVisible())) {
            press("Retour");
        }
        press(table);
        for (String product : products) {
            press(product);
            if (product.equals("Burger")) {
                // The Burger's option popup needs its one Cuisson choice before it can be
                // confirmed.
                press("Saignant", "Valider");
            }
        }
        press("Envoyer");
    }

    private static boolean got(String order) throws Exception {
        // Polls up to 50 times at 100 ms, about 5 seconds, for the RMI call to arrive.
        for (int i = 0; i < 50 && !kitchen.contains(order); i++) {
            Thread.sleep(100);
        }
        return kitchen.contains(order);
    }

    private static String ticket(int table, String what) throws Exception {
        // Reads from the first TICKETS row of the table, so each test keeps one ticket per table.
        return sql("SELECT " + what + " FROM TICKETS WHERE TABLE_ID = " + table);
    }

    private static String lines(int table, String what) throws Exception {
        return sql("SELECT " + what + " FROM TICKETLINES L JOIN TICKETS T ON T.ID = L.TICKET WHERE T.TABLE_ID = " + table);
    }

    private static String paid(int table, String what) throws Exception {
        return sql("SELECT " + what + " FROM PAYMENTS P JOIN TICKETS T ON T.ID = P.TICKET WHERE T.TABLE_ID = " + table);
    }

    private static String free(int table) throws Exception {
        return sql("SELECT AVAILABLE FROM TABLES_SALLE WHERE ID = " + table);
    }

    @Test
    public void loginRefusedThenAccepted() throws Exception {
        // Logging out and back in leaves the tablet logged in for the other tests.
        press("Déconnexion");
        pin("9999");
        assertEquals("Code PIN incorrect", text("message"));
        pin("1234");
        assertEquals("Choisissez une table", text("label_table"));
    }

    @Test
    public void orderSentPendingToKitchen() throws Exception {
        // Empties the queue so the job polled below belongs to this order.
        jobs.clear();
        order("1", "Burger", "Coca");
        assertEquals("pending", ticket(1, "STATUS"));
        assertEquals("2", lines(1, "COUNT(*)"));
        String job = jobs.poll(10, TimeUnit.SECONDS);
        // The job names table 1 and the Burger with its Saignant option, but not the Coca, which
        // has no printer.
        assertTrue(job.contains("Table 1") && job.contains("Burger") && job.contains("Saignant") && !job.contains("Coca"), job);
        // The display receives both lines, Coca included.
        assertTrue(got("addOrderKitchen 1 2"));
    }

    @Test
    public void modifiedOrderSaved() throws Exception {
        order("2", "Coca");
        jobs.clear();
        // Re-opens table 2's order, adds a Burger and sends it again.
        press("Commandes", "Table 2", "Modifier", "Burger", "Saignant", "Valider", "Envoyer");
        assertEquals("2", lines(2, "COUNT(*)"));
        String job = jobs.poll(10, TimeUnit.SECONDS);
        // The reprint marks the change and the new item.
        assertTrue(job.contains("MODIFICATION") && job.contains("NOUVEAU") && job.contains("Burger"), job);
        assertTrue(got("updateOrderKitchen 2 2"));
        // The button whose label starts with "R" then a line break prints a job containing
        // RECLAMATION.
        press("Commandes", "Table 2", "R\nE");
        assertTrue(jobs.poll(10, TimeUnit.SECONDS).contains("RECLAMATION"));
    }

    @Test
    public void paidWholeInCash() throws Exception {
        order("3", "Coca");
        press("Commandes", "Table 3", "Encaisser");
        // The amount field is set directly rather than typed key by key.
        TextField amount = (TextField) nodes().stream().filter(n -> "text_amount".equals(n.getId())).findFirst().get();
        TestApp.onFx(() -> {
            amount.setText("5");
            return null;
        });
        press("Espèces");
        // 5 given for a 3 Coca gives 2,00 € back.
        assertEquals("Rendu : 2,00 €", text("label_rendu"));
        press("Valider");
        assertEquals("paid", ticket(3, "STATUS"));
        // TOTAL is the 3 due and PAID the 5 given.
        assertEquals("3 5", paid(3, "CONCAT(P.TOTAL, ' ', P.PAID)"));
        // Paying the whole order frees the table (AVAILABLE = 1).
        assertEquals("1", free(3));
    }

    @Test
    public void paidSplitByLines() throws Exception {
        Path props = FilerUtils.getInstance().getFileProperties().toPath();
        String before = Files.readString(props);
        // Appends payment.separe=yes to the properties file and reloads it; the finally block
        // writes the old content back and reloads, so other tests see the original settings.
        Files.writeString(props, before + "payment.separe=yes\n");
        app.getProperties().load();
        try {
            order("4", "Coca", "Burger");
            // Pays only the Coca line by card.
            press("Commandes", "Table 4", "Encaisser", "Séparer", "1 Coca", "CB", "Valider");
            assertEquals("pending", ticket(4, "STATUS"));
            // One unit is marked paid and the ticket stays pending.
            assertEquals("1", lines(4, "SUM(L.PAID)"));
            // The second payment settles the rest: 3 + 10 + 0.5 = 13.5 in all.
            press("Table 4", "Encaisser", "CB", "Valider");
            assertEquals("paid", ticket(4, "STATUS"));
            assertEquals("13.5", paid(4, "SUM(P.TOTAL)"));
        } finally {
            Files.writeString(props, before);
            app.getProperties().load();
        }
    }

    @Test
    public void cancelledWithReason() throws Exception {
        order("5", "Coca");
        // Confirming without a reason is refused with a prompt.
        press("Commandes", "Table 5", "Annuler", "Valider");
        assertEquals("Indiquez la raison de l'annulation", text("label_message"));
        // Choosing a reason cancels the order, stores the reason and frees the table.
        press("Client parti", "Valider");
        assertEquals("canceled", ticket(5, "STATUS"));
        assertEquals("Client parti", ticket(5, "CANCEL_REASON"));
        assertEquals("1", free(5));
    }

    /** A database step that fails is told; an order saved is not left in the basket to be saved again */
    @Test
    public void failedStepsShown() throws Exception {
        // With PRINTERS renamed, the kitchen step fails while the order is still saved; the
        // finally block renames the table back even if order() throws.
        TestApp.sql(app, "RENAME TABLE PRINTERS TO PRINTERS_OFF");
        try {
            order("6", "Coca");
        } finally {
            TestApp.sql(app, "RENAME TABLE PRINTERS_OFF TO PRINTERS");
        }
        assertEquals("pending", ticket(6, "STATUS"));
        assertEquals("Commande enregistrée, non envoyée en cuisine", text("label_message"));
        // The basket shows a zero total after the failure, so the saved order is not saved a
        // second time.
        assertEquals("Total : 0,00 €", text("label_total"));

        press("Commandes", "Table 6", "Encaisser", "CB");
        // Renamed only around "Valider", so that recording the payment fails and the error
        // notification is shown.
        TestApp.sql(app, "RENAME TABLE PAYMENTS TO PAYMENTS_OFF");
        try {
            press("Valider");
            assertTrue(TestApp.notified("Erreur lors de l'encaissement."));
        } finally {
            TestApp.sql(app, "RENAME TABLE PAYMENTS_OFF TO PAYMENTS");
        }
    }
}
