package com.telvozo.pos.printer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;
import com.telvozo.TestApp;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.dao.DataLogicCustomers;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.customers.CustomerInfoExt;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.AddressInfo;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.LivreurInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TableInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.qrcode.QrCodeHelper;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each print, as the network printers (listeners on loopback addresses, port 9100) receive it.
 */
public class PrinterHelperTest {

    private static final String CAISSE = "127.0.0.51";
    private static final String CUISINE = "127.0.0.52";
    private static final String BAR = "127.0.0.53";
    private static final String ETIQUETTE = "127.0.0.54";
    private static final java.util.Map<String, LinkedBlockingQueue<byte[]>> jobs = new java.util.HashMap<>();
    private static JRootApp app;
    private static DataLogicSales dlSales;
    private static PrinterInfo cuisine;
    private static PrinterInfo bar;
    private static PrinterInfo etiquette;

    @BeforeAll
    public static void printers() throws Exception {
        app = TestApp.start();
        dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        TestApp.sql(app, "INSERT INTO PRINTERS (ID, NAME, IP, TYPE) VALUES (1, 'Caisse', '" + CAISSE + "', 'caisse'), (2, 'Cuisine', '" + CUISINE
                + "', 'cuisine'), (3, 'Bar', '" + BAR + "', 'cuisine'), (4, 'Etiquettes', '" + ETIQUETTE + "', 'etiquette')");
        cuisine = dlSales.getPrinterByID(2);
        bar = dlSales.getPrinterByID(3);
        etiquette = dlSales.getPrinterByID(4);
        for (String ip : new String[]{CAISSE, CUISINE, BAR, ETIQUETTE}) {
            jobs.put(ip, TestApp.printer(ip));
        }
    }

    private static byte[] job(String ip) throws InterruptedException {
        byte[] job = jobs.get(ip).poll(5, TimeUnit.SECONDS);
        assertTrue(job != null, "a job received by " + ip);
        return job;
    }

    private static String text(String ip) throws InterruptedException {
        return new String(job(ip), Charset.forName("IBM00858"));
    }

    /** A burger with an option and without onions (kitchen), a menu whose drink goes to the bar, a separator, a coffee offered. */
    private static TicketInfo order() {
        TicketInfo ticket = new TicketInfo();
        ticket.setType("Sur Place");
        ticket.setNumero_order(42);
        ticket.setTable(new TableInfo(1, 7));
        ticket.setCustomer(new CustomerInfoExt(1, "Martin", "0601020304"));
        ticket.setTempsLv("20:30");
        ticket.setModePayment("Espèces");
        TicketLineInfo burger = line("Burger", 2, 9.5, cuisine.getId());
        burger.getListSupplements().add(new OptionItemOrder(-1, -1, 5, "Bacon", null, null, 1, false, 1.0, -1, 0, false, false, false));
        burger.getListIngredients().add(new ItemOrderInfo(-1, -1, 6, "Oignons", null, null, -1, null));
        burger.setPrinterLabel(etiquette.getId());
        ticket.addLine(burger);
        TicketLineInfo next = new TicketLineInfo();
        next.setNext(true);
        next.setNextRetourn("---------Faire Suivre-------------");
        ticket.addLine(next);
        TicketLineInfo menu = line("Menu Midi", 1, 14.0, -1);
        menu.getListProducts().add(new ProductTicket(1, "Plat", 7, "Steak frites", 1, 0.0, cuisine.getId(), 0, null, null));
        menu.getListProducts().add(new ProductTicket(2, "Boisson", 8, "Limonade", 1, 0.5, bar.getId(), 1, null, null));
        ticket.addLine(menu);
        TicketLineInfo cafe = line("Café", 1, 2.0, -1);
        cafe.setDiscount(100);
        ticket.addLine(cafe);
        for (TicketLineInfo line : ticket.getLines()) {
            line.setHtAmount(line.getValue() / 1.1);
            line.setTaxAmount(line.getValue() - line.getValue() / 1.1);
        }
        return ticket;
    }

    private static TicketLineInfo line(String name, double multiply, double price, int printer) {
        ProductInfoExt product = new ProductInfoExt();
        product.setName(name);
        TicketLineInfo line = new TicketLineInfo(product, multiply, price, null, new ArrayList<>(), new ArrayList<>(), false, 0.10, new ArrayList<>(),
                null, null, 0, null, false, null);
        line.setPrinterID(printer);
        return line;
    }

    private static EnteteInfo entete(TicketInfo ticket) {
        return new EnteteInfo("", "0", "4.1.20", 0, "Chez Léon", "1 rue de la Paix", "75002", "Paris", "France", "12345678900012", "5610A",
                "FR12345678900", ticket.getDate(), "Commande", ticket.getLinesCount(), ticket.getId(), "Bienvenue", "Merci de votre visite", "pending", "");
    }

    @Test
    public void receiptWithTaxesPaymentsAndDrawer() throws Exception {
        TicketInfo ticket = order();
        ticket.getLine(0).setSizeProduct("Grande");
        ticket.getLine(0).setName_sizeProduct("size3");
        ticket.setDiscount(3.0);
        ticket.getPayments().add(new PaymentInfo("Espece", ticket.getTotal(), 50.0));
        PrinterHelper printer = new PrinterHelper();
        printer.printCaisseTickets(42, ticket, entete(ticket), true);

        String receipt = new String(job(CAISSE), Charset.forName("IBM00858"));
        for (String expected : new String[]{"Chez Léon", "SIRET : 12345678900012", "Bienvenue", "Commande N° 42", "Table 7", "2 Burger", "+ Bacon",
            "sans Oignons", "> Limonade", "Offert", "TOTAL 30,00 €", "10.0 %", "Espece", "Rendu", "20,00 €", "Merci de votre visite",
            "2 Burger Grande", "27,27 €     2,73 €"}) {
            assertTrue(receipt.contains(expected), expected + " in\n" + receipt);
        }
        assertTrue(receipt.contains("\u001Bp\u0000"), "the drawer opens");
        assertTrue(printer.getNombreLignesInCammande() > 10);
    }

    @Test
    public void kitchenTicketForEachPrinterWithItsLines() throws Exception {
        TicketInfo ticket = order();
        ticket.getLine(1).setNextRetourn(null);
        ticket.getLine(0).setSizeProduct("Grande");
        ticket.getLine(0).setName_sizeProduct("size3");
        new PrinterHelper().printKitchenTickets(ticket, "Sur Place", List.of(cuisine, bar), ticket.getLines(), true, true, true, true, false);

        String kitchen = text(CUISINE);
        assertTrue(kitchen.contains("2 Burger Grande") && kitchen.contains("+ Bacon") && kitchen.contains("sans Oignons"), kitchen);
        assertTrue(kitchen.contains("Faire Suivre") && kitchen.contains("> Steak frites") && kitchen.contains("N° 42") && kitchen.contains("Table 7"), kitchen);
        assertFalse(kitchen.contains("Limonade") || kitchen.contains("Café"), kitchen);
        String drinks = text(BAR);
        assertTrue(drinks.contains("Menu Midi") && drinks.contains("> Limonade"), drinks);
        assertFalse(drinks.contains("Burger") || drinks.contains("Faire Suivre"), drinks);
    }

    @Test
    public void kitchenChangesOfAnOrder() throws Exception {
        TicketInfo ticket = order();
        ticket.getLine(0).setTypeUpdate("add");
        ticket.getLine(2).setTypeUpdate("update");
        ticket.getLine(2).getListDelete().add(ticket.getLine(2).getListProducts().get(0));
        ticket.getLine(2).getListNew().add(new ProductTicket(2, "Boisson", 9, "Soda", 1, 0.5, bar.getId(), 1, null, null));
        TicketLineInfo removed = line("Salade", 1, 7.0, cuisine.getId());
        new PrinterHelper().printKitchenTicketsMAJ1(ticket, "Sur Place", List.of(cuisine, bar), List.of(ticket.getLine(0), ticket.getLine(2)),
                List.of(removed), false, false, true, false);

        String kitchen = text(CUISINE);
        assertTrue(kitchen.contains("MODIFICATION") && kitchen.contains("NOUVEAU 2 Burger") && kitchen.contains("- Steak frites (annulé)")
                && kitchen.contains("ANNULE 1 Salade"), kitchen);
        assertFalse(kitchen.contains("Soda"), "the bar's dish: " + kitchen);
        String drinks = text(BAR);
        assertTrue(drinks.contains("+ Soda") && !drinks.contains("Steak"), drinks);
    }

    @Test
    public void labelPdfForEachUnit() throws Exception {
        TicketInfo ticket = order();
        new PrinterHelper().printLabel(ticket, "PAYEE", List.of(etiquette));

        PdfReader pdf = new PdfReader(job(ETIQUETTE));
        assertEquals(2, pdf.getNumberOfPages(), "one label for each burger");
        String label = PdfTextExtractor.getTextFromPage(pdf, 1);
        assertTrue(label.contains("Burger") && label.contains("Bacon") && label.contains("PAYEE"), label);
    }

    @Test
    public void billDeliveryTicketAndCreditNote() throws Exception {
        TicketInfo ticket = order();
        PrinterHelper printer = new PrinterHelper();
        printer.printRappelTickets(42, ticket, entete(ticket), 0L);
        String bill = text(CAISSE);
        assertTrue(bill.contains("ADDITION") && bill.contains("Menu Midi") && bill.contains("TOTAL 33,00 €"), bill);

        TestApp.sql(app, "INSERT INTO CUSTOMERS (ID, NAME) VALUES (1, 'Martin')",
                "INSERT INTO ADDRESSES (ID, CUSTOMER, ADDRESS, ZIPCODE, CITY) VALUES (1, 1, '2 rue des Lilas', '75011', 'Paris')");
        AddressInfo address = ((DataLogicCustomers) app.getBean("com.telvozo.dao.DataLogicCustomers")).getAddressID(1);
        printer.printLivraisonTickets(42, ticket, address, new LivreurInfo(1, "Karim", null), "", entete(ticket));
        String delivery = text(CAISSE);
        assertTrue(delivery.contains("LIVRAISON") && delivery.contains("Martin  0601020304") && delivery.contains("Livreur : Karim")
                && delivery.contains("2 rue des Lilas") && delivery.contains("20:30") && delivery.contains("2 Burger"), delivery);

        printer.printAvoir(5.0, entete(ticket), new TicketAvoir(3, "AV00000003", 5.0, new Date(), new Date(0), false));
        String avoir = text(CAISSE);
        assertTrue(avoir.contains("AVOIR") && avoir.contains("5,00 €") && avoir.contains("AV00000003") && avoir.contains("01/01/1970"), avoir);
    }

    @Test
    public void kioskReceiptWithItsQrCode() throws Exception {
        TicketInfo ticket = order();
        new PrinterHelper().printTicketBorneCustomer(ticket, entete(ticket), 1L, QrCodeHelper.orderToImageQrCode(ticket));

        String receipt = text(CAISSE);
        assertTrue(receipt.contains("N° 42") && receipt.contains("A régler en caisse") && receipt.contains("TOTAL 33,00 €"), receipt);
        assertTrue(receipt.contains("\u001Dv0\u0000"), "the QR code as a raster image");
    }

    @Test
    public void eachPrintIsJournaled() throws Exception {
        Decreaser.getInstance(dlSales, "T1", "Ticket cuisine", 42);
        try (java.sql.Statement st = app.getSession().getConnection().createStatement();
                java.sql.ResultSet rs = st.executeQuery("SELECT TYPE_DOCUMENT, NUMERO_ORDER FROM PRINTS WHERE TICKET = 'T1'")) {
            assertTrue(rs.next());
            assertEquals("Ticket cuisine", rs.getString(1));
            assertEquals(42, rs.getInt(2));
        }
    }
}
