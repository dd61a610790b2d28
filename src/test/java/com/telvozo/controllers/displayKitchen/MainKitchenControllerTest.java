/*
 * Opens the kitchen display in the running application, reaches it through the RMI registry as the
 * caisse does, and sends it TicketInfo orders built in the test. Each test uses its own order
 * number (41 to 46), so rows() can pick that order's rows out of a table shared by all tests. The
 * tests check the rows shown, the effect of the Terminé and Annuler la commande buttons, and
 * whether DataLogicDK still loads the order. Rows are read and buttons fired on the FX thread
 * through TestApp.onFx, after TestApp.waitFx whenever an RMI call has just changed the table.
 */
package com.telvozo.controllers.displayKitchen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.dao.DataLogicDK;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.ticket.OrderKitchenView;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketKitchen;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.ticket.UserInfo;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The kitchen display as the program opens it ("Cuisine") and as the caisse reaches it (RMI).
 */
public class MainKitchenControllerTest {

    private static JRootApp app;
    /**
     * Remote stub of the display, looked up once and used by every test.
     */
    private static AddOrderInterface kitchen;

    @BeforeAll
    public static void openKitchen() throws Exception {
        app = TestApp.start();
        app.showKitchen();
        // The registry is polled up to 100 times, 100 ms apart (about 10 s), because TestRMI may
        // not be bound yet when showKitchen returns. Any lookup failure just means trying again.
        for (int i = 0; i < 100 && kitchen == null; i++) {
            Thread.sleep(100);
            try {
                kitchen = (AddOrderInterface) Naming.lookup("rmi://127.0.0.1/TestRMI");
            } catch (Exception e) {
                // not bound yet
            }
        }
        assertNotNull(kitchen, "kitchen display bound in the RMI registry");
    }

    /**
     * A bare line with only its ID, product name and units set; every other field keeps its
     * TicketLineInfo default.
     */
    private static TicketLineInfo line(int id, String name, double units) {
        TicketLineInfo line = new TicketLineInfo();
        line.setID(id);
        line.setProductName(name);
        line.setMultiply(units);
        return line;
    }

    /** An order of two lines, the second a menu of two dishes. */
    private static TicketInfo order(int number) {
        TicketInfo ticket = new TicketInfo();
        ticket.setType("Sur Place");
        ticket.setNumero_order(number);
        ticket.setUser(new UserInfo("0", "Administrateur"));
        TicketLineInfo burger = line(number * 10 + 1, "Burger", 2);
        burger.setNote("bien cuit");
        TicketLineInfo menu = line(number * 10 + 2, "Menu Midi", 1);
        List<ProductTicket> dishes = new ArrayList<>();
        dishes.add(new ProductTicket(1, "Entrée", 7, "Salade", 1, 0.0, -1, 0, null, null));
        dishes.add(new ProductTicket(2, "Plat", 8, "Steak frites", 1, 0.0, -1, 1, null, null));
        menu.setListProducts(dishes);
        ticket.getLines().add(burger);
        ticket.getLines().add(menu);
        return ticket;
    }

    private static Scene scene() {
        return app.getFxPanel().getScene();
    }

    private static TableView<OrderKitchenView> table() throws Exception {
        return TestApp.onFx(() -> (TableView<OrderKitchenView>) scene().lookup(".table-dispaly"));
    }

    /** The rows of one order: its first row carries its number, the next ones none. */
    private static List<OrderKitchenView> rows(int number) throws Exception {
        // The flag changes only on rows that carry a number, so rows with an empty number belong
        // to the last numbered row. The rows of order 41 run from its numbered row up to the next
        // order's numbered row.
        List<OrderKitchenView> rows = new ArrayList<>();
        boolean in = false;
        for (OrderKitchenView row : table().getItems()) {
            if (!row.getNum_order().isEmpty()) {
                in = row.getNum_order().equals(String.valueOf(number));
            }
            if (in) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String> items(int number) throws Exception {
        return rows(number).stream().map(OrderKitchenView::getItem).collect(Collectors.toList());
    }

    /** Selects the row of the order showing that item, then presses the button. */
    private static void press(int number, String item, String button) throws Exception {
        // Uses the first row whose item text matches exactly; get() throws if the order shows no
        // such row.
        press(rows(number).stream().filter(r -> r.getItem().equals(item)).findFirst().get(), button);
    }

    private static void press(OrderKitchenView row, String button) throws Exception {
        TableView<OrderKitchenView> table = table();
        // Selection and firing happen in the same FX task, and every .btn-kitchen button with that
        // text is fired.
        TestApp.onFx(() -> {
            table.getSelectionModel().select(row);
            for (Node node : scene().getRoot().lookupAll(".btn-kitchen")) {
                if (button.equals(((Button) node).getText())) {
                    ((Button) node).fire();
                }
            }
            return null;
        });
    }

    private static TicketKitchen stored(TicketInfo ticket) throws Exception {
        // A new DataLogicDK on the application's session reads the kitchen tickets back from the
        // database. Null means the order is no longer kept.
        DataLogicDK dk = new DataLogicDK();
        dk.init(app.getSession());
        for (TicketKitchen stored : dk.loadTicketsKitchen()) {
            if (ticket.getId().equals(stored.getId_ticket())) {
                return stored;
            }
        }
        return null;
    }

    @Test
    public void addOrderShowsLinesAndMenuItems() throws Exception {
        TicketInfo ticket = order(41);
        // A blank line flagged with setNext(true) is put first, yet the expected items show only
        // the burger, the menu and its two dishes, each dish marked with " *".
        ticket.getLines().add(0, new TicketLineInfo());
        ticket.getLines().get(0).setNext(true);
        kitchen.addOrderKitchen(ticket);
        TestApp.waitFx();

        List<OrderKitchenView> rows = rows(41);
        assertEquals(List.of("Burger", "Menu Midi", "Salade *", "Steak frites *"), items(41));
        // The first row carries the order's data: bipper "0", the burger's note in the supplements
        // column and the cashier's name. The second row has no number.
        assertEquals("Sur Place", rows.get(0).getType_order());
        assertEquals("0", rows.get(0).getBipper());
        assertEquals("bien cuit", rows.get(0).getSupplements());
        assertEquals("Administrateur", rows.get(0).getCaisse());
        assertEquals("", rows.get(1).getNum_order());
        assertNotNull(stored(ticket), "kept in the database, shown again after a restart");
    }

    @Test
    public void updateMarksRemovedAndAddedLines() throws Exception {
        TicketInfo ticket = order(42);
        kitchen.addOrderKitchen(ticket);
        ticket.getLines().remove(0);
        ticket.getLines().add(line(423, "Tiramisu", 1));
        kitchen.updateOrderKitchen(ticket);
        TestApp.waitFx();

        assertEquals(List.of("Burger (Annulé)", "Menu Midi", "Salade *", "Steak frites *", "Tiramisu (Modifié)"), items(42));
    }

    @Test
    public void updateOfAnOrderNeverReceivedAddsNothing() throws Exception {
        TicketInfo ticket = order(43);
        // An update for a number that was never added shows no rows and stores no ticket.
        kitchen.updateOrderKitchen(ticket);
        TestApp.waitFx();

        assertTrue(rows(43).isEmpty());
        assertNull(stored(ticket));
    }

    @Test
    public void orderLeavesOnceAllItsLinesAreFinished() throws Exception {
        TicketInfo ticket = order(44);
        kitchen.addOrderKitchen(ticket);
        TestApp.waitFx();

        // Rows are 0 the burger, 1 the menu, 2 Salade. Finishing a dish alone leaves it
        // unfinished. The order leaves the table and the database only once the menu, the last
        // open line, is finished.
        press(44, "Salade *", "Terminé");
        assertFalse(rows(44).get(2).getFinished(), "a dish of a menu is not finished alone");

        press(44, "Burger", "Terminé");
        assertTrue(rows(44).get(0).getFinished());
        assertFalse(rows(44).get(1).getFinished());

        press(44, "Menu Midi", "Terminé");
        assertTrue(rows(44).isEmpty());
        assertNull(stored(ticket));
    }

    /** Sorted by a column, the rows shown keep the colours of their own lines and Terminé finishes the line chosen. */
    @Test
    public void sortedTableKeepsEachRowsStateAndChoice() throws Exception {
        TicketInfo ticket = order(46);
        kitchen.addOrderKitchen(ticket);
        TestApp.waitFx();
        press(46, "Burger", "Terminé");
        // The menu row object is kept before sorting, so it can be pressed after the rows have
        // moved.
        OrderKitchenView menu = rows(46).get(1);

        TableView<OrderKitchenView> table = table();
        // Both sort orders are tried on the fifth column. A visible row cell counts as wrong if
        // its bg_1bbc9b style differs from its line's finished state, or if top_border is missing
        // on a numbered row or present on an unnumbered one. The list of wrong rows must be empty.
        for (TableColumn.SortType sort : TableColumn.SortType.values()) {
            List<String> wrong = TestApp.onFx(() -> {
                table.getColumns().get(4).setSortType(sort);
                table.getSortOrder().setAll(table.getColumns().get(4));
                table.layout();
                List<String> rows = new ArrayList<>();
                for (Node node : table.lookupAll(".table-row-cell")) {
                    OrderKitchenView row = ((TableRow<OrderKitchenView>) node).getItem();
                    if (node.isVisible() && row != null && (row.getFinished() != node.getStyleClass().contains("bg_1bbc9b")
                            || row.getNum_order().isEmpty() == node.getStyleClass().contains("top_border"))) {
                        rows.add(row.getNum_order() + " " + row.getItem() + " " + node.getStyleClass());
                    }
                }
                return rows;
            });
            assertEquals(List.of(), wrong);
        }

        // Terminé on the kept menu row finishes the last open line, so the whole order goes.
        press(menu, "Terminé");
        assertTrue(rows(46).isEmpty());
        assertNull(stored(ticket));
    }

    @Test
    public void cancelRemovesTheOrder() throws Exception {
        TicketInfo ticket = order(45);
        kitchen.addOrderKitchen(ticket);
        TestApp.waitFx();

        // Annuler la commande on any row of the order removes all its rows and its stored ticket.
        press(45, "Menu Midi", "Annuler la commande");
        assertTrue(rows(45).isEmpty());
        assertNull(stored(ticket));
    }
}
