/*
 * Runs orders through DataLogicSales as the stations do: saved pending on a table, reloaded,
 * modified and moved, paid in parts, paid at once, cancelled, and turned into credit notes through
 * PaymentUtils. start() seeds one category and four products. order(tableId) builds a ticket that
 * covers sizes, a line discount, an option, a removed ingredient, a separator and a menu. reload
 * reads a table's pending ticket back with its lines, and value reads single figures straight from
 * the database, so each test compares what was saved against what is stored.
 */
package com.telvozo.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvozo.TestApp;
import com.telvozo.basic.BasicException;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TableInfo;
import com.telvozo.pos.ticket.TaxInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.ticket.UserInfo;
import com.telvozo.pos.util.PaymentUtils;
import com.telvozo.service.AvoirService;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Orders saved, pending on a table, modified, paid and cancelled, as the stations do it.
 */
public class DataLogicSalesTicketTest {

    private static JRootApp app;
    private static DataLogicSales dlSales;
    /**
     * Passed to PaymentUtils and AvoirService, which record credit notes through it.
     */
    private static DataLogicOrder dlOrders;

    @BeforeAll
    public static void catalogue() throws Exception {
        app = TestApp.start();
        dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        dlOrders = (DataLogicOrder) app.getBean("com.telvozo.dao.DataLogicOrder");
        // Frites has sizes, Menu Midi is a menu, and Coca uses tax category 3 while the others use
        // 2.
        TestApp.sql(app, "INSERT INTO CATEGORIES (ID, NAME) VALUES (1, 'Burgers')",
                "INSERT INTO PRODUCTS (ID, NAME, CATEGORY, PRICESELL, TAXCAT, MANY_SIZE, MENU) VALUES (1, 'Frites', 1, 3, 2, 1, 0), "
                + "(2, 'Cheese', 1, 8.5, 2, 0, 0), (3, 'Menu Midi', 1, 14, 2, 0, 1), (4, 'Coca', 1, 2.5, 3, 0, 0)");
    }

    private static String value(String sql) throws Exception {
        try (Statement st = app.getSession().getConnection().createStatement(); ResultSet rs = st.executeQuery(sql)) {
            // First column of the first row, or null when there is no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    private static TicketLineInfo line(int product, double multiply, double price, String size, double discount) throws Exception {
        // The product's own tax category supplies both the TaxInfo and the rate passed on.
        ProductInfoExt p = dlSales.getProductInfoById(product);
        TaxInfo tax = dlSales.getTaxById(p.getTaxCategoryID());
        // A size gets the label "Grande", and a positive discount the label "Fidélité".
        return new TicketLineInfo(p, multiply, price, tax, new ArrayList<>(), new ArrayList<>(), p.isMenu(), tax.getRate(), new ArrayList<>(),
                size, size == null ? null : "Grande", discount, null, false, discount > 0 ? "Fidélité" : null);
    }

    /** Sized fries, a cheese burger with an option and without onions, a menu of two dishes, a separator. */
    private static TicketInfo order(int tableId) throws Exception {
        TicketInfo ticket = new TicketInfo();
        ticket.setType("Sur Place");
        // Takes the table with that id from salle 1; get() throws if the salle has none.
        ticket.setTable(dlSales.getTablesBySalle(1).stream().filter(t -> t.getId() == tableId).findFirst().get());
        ticket.setUser(new UserInfo("0", "Administrateur"));
        ticket.setActiveCash(app.getActiveCashIndex());
        ticket.setCouverts(2);
        ticket.setNumero_order(7);
        // Frites 2 × 4.0 in the mega size.
        ticket.addLine(line(1, 2, 4.0, "mega", 0));
        // Cheese at 9.5 with a 10 line discount, plus Bacon as an option and onions removed.
        TicketLineInfo cheese = line(2, 1, 9.5, null, 10);
        cheese.getListSupplements().add(new OptionItemOrder(-1, -1, 5, "Bacon", null, null, 1, false, 1.0, -1, 0, false, false, false));
        cheese.getListIngredients().add(new ItemOrderInfo(-1, -1, 6, "Oignons", null, null, -1, null));
        ticket.addLine(cheese);
        // A separator line carrying only its text, with no product.
        TicketLineInfo next = new TicketLineInfo();
        next.setNext(true);
        next.setNextRetourn("---------Faire Suivre-------------");
        ticket.addLine(next);
        TicketLineInfo menu = line(3, 1, 14.0, null, 0);
        // The menu holds Cheese and a Coca charged 0.5 extra.
        menu.getListProducts().add(new ProductTicket(1, "Plat", 2, "Cheese", 1, 0.0, -1, 0, null, null));
        menu.getListProducts().add(new ProductTicket(2, "Boisson", 4, "Coca", 1, 0.5, -1, 1, null, null));
        ticket.addLine(menu);
        ticket.setTypeDiscount("pourcentage");
        // A 5 % discount on the whole ticket.
        ticket.setDiscount(5);
        return ticket;
    }

    private static List<String> names(List<TicketLineInfo> lines) {
        // A separator shows as "--" and other lines as "<name> x<multiply>".
        return lines.stream().map(l -> l.isNext() ? "--" : l.getProductName() + " x" + l.printMultiply()).collect(Collectors.toList());
    }

    private static TicketInfo reload(int tableId) throws Exception {
        TicketInfo stored = dlSales.loadTicketByTable(tableId);
        if (stored != null) {
            // Normal lines first, then the external lines appended; null is returned when the
            // table has no pending ticket.
            stored.setLines(dlSales.loadLines(stored.getId()));
            stored.getLines().addAll(dlSales.getTicketLineExterne(stored.getId()));
        }
        return stored;
    }

    private static boolean available(int tableId) throws Exception {
        return dlSales.getTablesBySalle(1).stream().filter(t -> t.getId() == tableId).findFirst().get().isAvailable();
    }

    @Test
    public void pendingOrderReadBackByTable() throws Exception {
        TicketInfo ticket = order(1);
        dlSales.saveTicketAttente(ticket, app.getInventoryLocation(), true);
        // Saving as pending gives every line a database id, so none keeps −1.
        assertTrue(ticket.getLines().stream().noneMatch(l -> l.getID() == -1), "the lines get their ids for the kitchen");
        assertFalse(available(1));

        TicketInfo stored = reload(1);
        assertEquals(ticket.getId(), stored.getId());
        assertEquals(List.of("Frites x2", "Cheese x1", "--", "Menu Midi x1"), names(stored.getLines()));
        // Both totals, before and after discounts, survive the round trip.
        assertEquals(ticket.getRealTotal(), stored.getRealTotal(), 1e-9);
        assertEquals(ticket.getTotal(), stored.getTotal(), 1e-9);
        assertEquals(5.0, stored.getDiscount());
        assertEquals("pourcentage", stored.getTypeDiscount());
        assertEquals(1, stored.getNumTable());
        assertEquals("mega", stored.getLine(0).getSizeProduct());
        assertEquals(10.0, stored.getLine(1).getValueDiscount());
        assertEquals("Bacon", stored.getLine(1).getSupplement());
        // The removed ingredient reads back as "sans Oignons".
        assertEquals("sans Oignons", stored.getLine(1).getIngredients());
        assertEquals("---------Faire Suivre-------------", stored.getLine(2).getNextRetourn());
        assertEquals(List.of("Cheese", "Coca"), stored.getLine(3).getListProducts().stream().map(ProductTicket::getNameProduct).collect(Collectors.toList()));
        assertEquals(1, dlSales.loadTicketAttenteTable().size());
        assertEquals(stored.getId(), dlSales.loadTicketByTableUser(1, "0").getId());
        // A user with no ticket on this table gets null.
        assertNull(dlSales.loadTicketByTableUser(1, "1"));
    }

    @Test
    public void updatedOrderAddsChangesAndRemovesLines() throws Exception {
        TicketInfo ticket = order(2);
        dlSales.saveTicketAttente(ticket, app.getInventoryLocation(), true);

        ticket.getLines().remove(0);
        ticket.getLine(0).setMultiply(3);
        ticket.getLine(0).getListSupplements().clear();
        ticket.addLine(line(4, 2, 2.5, null, 0));
        // Marks table 2 as the table being left, then moves the order to the third table of salle
        // 1.
        ticket.setOldTable(2);
        ticket.setTable(dlSales.getTablesBySalle(1).get(2));
        dlSales.updateTicket(ticket, app.getInventoryLocation(), null, app.login("1234"));

        // Table 2 has no pending ticket and is free again, while the order is now read from table
        // 3.
        assertNull(dlSales.loadTicketByTable(2), "moved to another table");
        assertTrue(available(2));
        TicketInfo stored = reload(3);
        assertEquals(List.of("Cheese x3", "--", "Menu Midi x1", "Coca x2"), names(stored.getLines()));
        assertNull(stored.getLine(0).getSupplement());
        assertEquals("sans Oignons", stored.getLine(0).getIngredients());
        // The menu line keeps its two dishes after the update.
        assertEquals(2, dlSales.getProductsTicket(stored.getLine(2).getID()).size());
        // The update is recorded under the user returned by login("1234"), id "0".
        assertEquals("0", value("SELECT USER_UPDATE FROM TICKETS WHERE ID = '" + ticket.getId() + "'"));
    }

    @Test
    public void orderPaidInTwoTimesThenClosedAndTableFreed() throws Exception {
        TicketInfo ticket = order(4);
        dlSales.saveTicketAttente(ticket, app.getInventoryLocation(), true);
        TicketInfo stored = reload(4);

        // first holds the same line object, so units_paid set on it next is what paidLines sees.
        List<TicketLineInfo> first = new ArrayList<>(List.of(stored.getLine(0)));
        stored.getLine(0).setUnits_paid(2);
        dlSales.paidLines(first);
        dlSales.addPaymentTicket(stored, List.of(new PaymentInfo("CB", 8.0, 8.0)));
        dlSales.paidTicketAttente(stored, app.getInventoryLocation());
        // Other lines are still due, so the ticket stays pending.
        assertEquals("pending", value("SELECT STATUS FROM TICKETS WHERE ID = '" + ticket.getId() + "'"), "lines are still due");
        dlSales.updateTicket(stored, app.getInventoryLocation(), null, null);
        // TOTAL keeps the full amount even after a partial payment.
        assertEquals(ticket.getTotal(), Double.parseDouble(value("SELECT TOTAL FROM TICKETS WHERE ID = '" + ticket.getId() + "'")), 1e-9,
                "the full total, whatever part is paid");
        assertFalse(available(4));

        stored = reload(4);
        double due = stored.getTotal();
        // What is still due is the full total less the paid Frites: 2 × 4.0 = 8.0, reduced by the
        // 5 % ticket discount to 7.6.
        assertEquals(ticket.getTotal() - 8.0 * 0.95, due, 1e-9);
        dlSales.paidLines(stored.getLines());
        // 50 is given for the amount due.
        dlSales.addPaymentTicket(stored, List.of(new PaymentInfo("Espece", due, 50.0)));
        dlSales.paidTicketAttente(stored, app.getInventoryLocation());

        assertEquals("paid", value("SELECT STATUS FROM TICKETS WHERE ID = '" + ticket.getId() + "'"));
        assertEquals("2", value("SELECT COUNT(*) FROM PAYMENTS WHERE TICKET = '" + ticket.getId() + "'"));
        assertTrue(available(4));
        // Once every line is paid, the ticket is closed, both payments are stored and the table is
        // freed.
        assertNull(dlSales.loadTicketByTable(4));
    }

    @Test
    public void paidTicketWithItsReceiptHeader() throws Exception {
        TicketInfo ticket = order(1);
        // Sold without a table, and paid at once with 50 given.
        ticket.setTable(null);
        ticket.getPayments().add(new PaymentInfo("Espece", ticket.getTotal(), 50.0));
        dlSales.saveTicket(ticket, app.getInventoryLocation(), 0, true);

        assertEquals("Restaurant", dlSales.getEnteteByTicket(ticket.getId()).getCompany());
        // The header counts 4 lines, the separator included.
        assertEquals(4, dlSales.getEnteteByTicket(ticket.getId()).getNbrLines());
        assertEquals("paid", value("SELECT STATUS FROM TICKETS WHERE ID = '" + ticket.getId() + "'"));
        assertTrue(ticket.getLines().stream().noneMatch(l -> l.getID() == -1));
        assertNull(dlSales.getEnteteByTicket("unknown"));
        String lines = value("SELECT COUNT(*) FROM TICKETLINES WHERE TICKET = '" + ticket.getId() + "'");
        // Saving the paid ticket again fails, and its line count stays as it was.
        assertThrows(BasicException.class, () -> dlSales.saveTicket(ticket, app.getInventoryLocation(), 0, true), "paid twice");
        assertEquals(lines, value("SELECT COUNT(*) FROM TICKETLINES WHERE TICKET = '" + ticket.getId() + "'"), "the paid ticket stays whole");
        assertEquals("Restaurant", dlSales.getEnteteByTicket(ticket.getId()).getCompany());
        // Overwrites the ticket's NBR_LINES with 25.
        dlSales.saveNbrLines(ticket.getId(), 25);
        assertEquals("25", value("SELECT NBR_LINES FROM TICKETS WHERE ID = '" + ticket.getId() + "'"));
    }

    @Test
    public void pendingOrderCancelledWithItsReason() throws Exception {
        TicketInfo ticket = order(2);
        // Placed on the second table that salle 1 lists, instead of table 2.
        ticket.setTable(dlSales.getTablesBySalle(1).get(1));
        dlSales.saveTicketAttente(ticket, app.getInventoryLocation(), true);
        TicketInfo stored = dlSales.loadTicketByTable(ticket.getTable().getId());

        // Cancelled with its reason by user "0"; the ticket leaves the table and the table is
        // freed.
        dlSales.cancelOrderPending(stored, "Client parti", "0");

        assertEquals("Client parti", value("SELECT CANCEL_REASON FROM TICKETS WHERE ID = '" + ticket.getId() + "'"));
        assertNull(dlSales.loadTicketByTable(ticket.getTable().getId()));
        assertTrue(available(ticket.getTable().getId()));
    }

    @Test
    public void orderNumberCounter() throws Exception {
        int number = dlSales.getumberOrder();
        // The counter is set to the value given, so reading it back gives number + 1.
        dlSales.incrementNumber(number + 1);
        assertEquals(number + 1, dlSales.getumberOrder());
    }

    @Test
    public void creditNoteFromAnOverpaidTicketRestoThenUsed() throws Exception {
        // Ticket Resto for 10 with 15 given overpays by 5, and the 2 in cash is exact.
        List<PaymentInfo> payments = new ArrayList<>(List.of(new PaymentInfo("Ticket Resto", 10.0, 15.0), new PaymentInfo("Espece", 2.0, 2.0)));
        List<PaymentInfo> saved = PaymentUtils.getPaymentToSave(payments, null, dlOrders);

        PaymentInfo avoir = saved.stream().filter(p -> p.getName().equals("Avoir")).findFirst().get();
        // The overpayment becomes an "Avoir" payment of −5.
        assertEquals(-5.0, avoir.getTotal());
        AvoirService avoirService = new AvoirService(dlOrders, app);
        TicketAvoir note = avoirService.addTicketAvoir(avoir.getTotal(), avoirService.getDateExpire());
        // The credit note is stored with the positive amount 5.
        assertEquals(5.0, Double.parseDouble(value("SELECT AMOUNT FROM TICKETS_AVOIR WHERE CODE = '" + note.getCode() + "'")));
        assertTrue(note.getDateExpire().after(new java.util.Date()));

        // Paying with the note listed in the map marks it USED = 1.
        PaymentUtils.getPaymentToSave(new ArrayList<>(List.of(new PaymentInfo("Avoir", 5.0, 5.0))), Map.of(note.getId(), note), dlOrders);
        assertEquals("1", value("SELECT USED FROM TICKETS_AVOIR WHERE ID = " + note.getId()));

        List<PaymentInfo> cash = PaymentUtils.getPaymentToSave(
                new ArrayList<>(List.of(new PaymentInfo("Ticket Resto", 10.0, 12.0), new PaymentInfo("Espece", 8.0, 20.0), new PaymentInfo("Espece", 2.0, 2.0))), null, dlOrders);
        // Resto 10 given 12 overpays by 2. The two cash payments (8 + 2 = 10) are merged, and the
        // 2 is taken off them, so the cash line becomes 8.0 with no credit note created.
        assertEquals(2, cash.size(), "the cash merged, the overpayment taken off the cash");
        assertEquals(8.0, cash.get(1).getTotal());
        assertNotEquals("Avoir", cash.get(0).getName());
    }
}
