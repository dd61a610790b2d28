/*
 * Builds print jobs in memory and sends each over a raw socket to port 9100. Receipts, bills,
 * delivery slips, credit notes, invoices and the drawer command go to the caisse printer looked up
 * in the database. Kitchen and reminder tickets go to each printer in the given list: goesTo
 * chooses the lines and menu dishes for each, and a printer that gets none is sent no job. Every
 * ESC/POS job is a nested Ticket, begun with ESCPOS.INIT and CODE_TABLE_858, filled with IBM00858
 * text through its helpers and finished by cut; labels are PDF pages instead.
 */
package com.telvozo.pos.printer;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfWriter;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.data.loader.Session;
import com.telvozo.format.Formats;
import com.telvozo.pos.forms.AppConfig;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.printer.escpos.ESCPOS;
import com.telvozo.pos.ticket.AddressInfo;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.LivreurInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.SupplementItemInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.FilerUtils;
import com.telvozo.pos.util.LogToFile;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 *
 * The prints of the point of sale: ESC/POS tickets sent to the network printers (port 9100),
 * the receipts and the cash drawer on the printer of the caisse (PRINTERS row of type "caisse")
 */
public class PrinterHelper {

    private static final int PORT = 9100;
    /**
     * Characters per line; separator and amount lay text out on exactly this width.
     */
    private static final int WIDTH = 42;
    /**
     * Every text byte of a Ticket is encoded with this charset; characters it cannot map become
     * its replacement byte.
     */
    private static final Charset CHARSET = Charset.forName("IBM00858");
    /**
     * Used for every printed date except the credit note's expiry, which has its own day-only
     * format.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    /**
     * Only printCaisseTickets sets this; other prints leave it unchanged.
     */
    private int nombreLignes = 0;

    /** A ticket being written */
    private static class Ticket {

        /**
         * The whole job stays in memory until cut or openCashDrawer hands the bytes to a send
         * method.
         */
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Counts calls to line, including those made by center, big, amount, separator, image and
         * cut.
         */
        private int lines = 0;

        Ticket() {
            write(ESCPOS.INIT);
            write(ESCPOS.CODE_TABLE_858);
        }

        /**
         * Returns the ticket itself, so commands and text chain in the order they reach the
         * printer.
         */
        Ticket write(byte[] command) {
            out.write(command, 0, command.length);
            return this;
        }

        Ticket line(String text) {
            // A null text still prints and counts as an empty line.
            write(((text == null ? "" : text) + "\n").getBytes(CHARSET));
            lines++;
            return this;
        }

        Ticket center(String text) {
            // Alignment goes back to left after the one line, so the helpers can assume left
            // alignment between calls.
            return write(ESCPOS.ALIGN_CENTER).line(text).write(ESCPOS.ALIGN_LEFT);
        }

        Ticket big(String text, boolean inverse) {
            // Centered double size and, if asked, inverse, all undone after the single line so the
            // next text prints normal and left aligned.
            write(ESCPOS.ALIGN_CENTER).write(ESCPOS.SIZE_DOUBLE);
            if (inverse) {
                write(ESCPOS.INVERSE_ON);
            }
            line(text);
            if (inverse) {
                write(ESCPOS.INVERSE_OFF);
            }
            return write(ESCPOS.SIZE_NORMAL).write(ESCPOS.ALIGN_LEFT);
        }

        /** A text on the left and an amount on the right of the same line */
        Ticket amount(String text, String amount) {
            // The amount always keeps at least one space before it. With amount "9,50" (4 chars)
            // space is 37: a 10-char text gets 28 spaces, and a 50-char text is cut to 37 chars
            // with 1 space, 42 chars in each case.
            int space = WIDTH - amount.length() - 1;
            String left = text.length() > space ? text.substring(0, space) : text;
            return line(left + " ".repeat(WIDTH - left.length() - amount.length()) + amount);
        }

        Ticket separator() {
            return line("-".repeat(WIDTH));
        }

        /** The image in black and white, as an ESC/POS raster */
        Ticket image(BufferedImage image) {
            // Each raster row takes whole bytes: a 100-pixel-wide image needs (100 + 7) / 8 = 13
            // bytes, whose last 4 bits stay blank.
            int bytesWidth = (image.getWidth() + 7) / 8;
            write(ESCPOS.ALIGN_CENTER).write(ESCPOS.RASTER_IMAGE);
            // Width in bytes and height in dots, each as low byte then high byte: 13 bytes by 300
            // dots gives 13, 0, 44, 1.
            write(new byte[]{(byte) (bytesWidth % 256), (byte) (bytesWidth / 256), (byte) (image.getHeight() % 256), (byte) (image.getHeight() / 256)});
            for (int y = 0; y < image.getHeight(); y++) {
                for (int xb = 0; xb < bytesWidth; xb++) {
                    int b = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        int x = xb * 8 + bit;
                        // A pixel prints black when the lowest byte of its RGB value, the blue
                        // channel, is under 128; the leftmost pixel of each group of eight takes
                        // the high bit 0x80.
                        if (x < image.getWidth() && (image.getRGB(x, y) & 0xFF) < 128) {
                            b |= 0x80 >> bit;
                        }
                    }
                    out.write(b);
                }
            }
            return line("").write(ESCPOS.ALIGN_LEFT);
        }

        byte[] cut() {
            // Three empty lines are added and counted before the cut command; the returned bytes
            // are the complete job.
            line("").line("").line("");
            write(ESCPOS.PARTIAL_CUT);
            return out.toByteArray();
        }
    }

    private void send(String ip, byte[] job) {
        try (Socket socket = new Socket()) {
            // 3-second connection timeout; each job opens its own connection, which is closed
            // after the bytes are flushed.
            socket.connect(new InetSocketAddress(ip, PORT), 3000);
            OutputStream out = socket.getOutputStream();
            out.write(job);
            out.flush();
        } catch (IOException ex) {
            // Connection and write failures are only logged, not thrown, so callers carry on
            // whether or not the print happened.
            LogToFile.log("sever", "Imprimante " + ip, ex);
        }
    }

    /** The printer of the caisse, read from the database of the configuration */
    private PrinterInfo getPrinterCaisse() {
        // Each call reads the properties file again and opens a new Session that the finally block
        // closes, so every caisse print costs one database connection.
        AppConfig config = new AppConfig(FilerUtils.getInstance().getFileProperties());
        config.load();
        Session session = null;
        try {
            session = new Session(config.getProperty("db.URL"), config.getProperty("db.user"), config.getProperty("db.password"));
            DataLogicSales dlSales = new DataLogicSales();
            dlSales.init(session);
            // Any exception gives null here, and sendCaisse then drops the job.
            return dlSales.getPrinterByType("caisse");
        } catch (Exception ex) {
            LogToFile.log("sever", null, ex);
            return null;
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    private void sendCaisse(byte[] job) {
        PrinterInfo printer = getPrinterCaisse();
        if (printer != null) {
            send(printer.getIp(), job);
        }
    }

    private static String text(String text) {
        // Lets optional fields print as empty text instead of the word null.
        return text == null ? "" : text;
    }

    private void header(Ticket ticket, EnteteInfo entete) {
        // Without an EnteteInfo the ticket has no heading and no separator.
        if (entete == null) {
            return;
        }
        ticket.write(ESCPOS.BOLD_ON).center(entete.getCompany()).write(ESCPOS.BOLD_OFF);
        ticket.center(entete.getAdresse1());
        ticket.center(text(entete.getZipCode()) + " " + text(entete.getCity()));
        // The SIRET and intra TVA lines appear only for non-empty values; the NAF code prints only
        // on the SIRET line.
        if (entete.getSiret() != null && !entete.getSiret().isEmpty()) {
            ticket.center("SIRET : " + entete.getSiret() + " NAF : " + text(entete.getCodeNAF()));
        }
        if (entete.getIntraTVA() != null && !entete.getIntraTVA().isEmpty()) {
            ticket.center("TVA intra. : " + entete.getIntraTVA());
        }
        if (entete.getHeader() != null) {
            ticket.center(entete.getHeader());
        }
        ticket.separator();
    }

    private void footer(Ticket ticket, EnteteInfo entete) {
        if (entete != null && entete.getFooter() != null) {
            ticket.separator().center(entete.getFooter());
        }
    }

    private void orderInfo(Ticket ticket, int numOrder, TicketInfo order) {
        ticket.line("Commande N° " + numOrder + "   " + DATE_FORMAT.format(order.getDate()));
        // The order type, then the table number only when a table is set and the bipper only when
        // it is above 0, all on one line.
        ticket.line(text(order.getType()) + (order.getTable() != null ? "   Table " + order.getNumTable() : "")
                + (order.getBipper() > 0 ? "   Bipper " + order.getBipper() : ""));
        if (order.getUser() != null) {
            ticket.line("Serveur : " + order.getUser().getName());
        }
        if (order.getCustomer() != null) {
            ticket.line("Client : " + order.getCustomer().getName());
        }
        ticket.separator();
    }

    private List<String> options(TicketLineInfo line, ProductTicket product) {
        List<String> options = new ArrayList<>();
        for (OptionItemOrder option : line.getListSupplements()) {
            // With no product, only options whose idProduct is -1 belong to the line itself; with
            // a menu dish, idProduct, idCarte and index_carte must all match.
            if (product == null ? option.getIdProduct() == -1
                    : option.getIdProduct() == product.getIdProduct() && option.getIdCarte() == product.getIdCarte() && option.getIndex_carte() == product.getIndex_carte()) {
                // A count above 1 goes before the name, as "+ 2 " then the supplement name; a
                // count of 1 gives "+ " and the name.
                options.add("+ " + (option.getNumberOption() > 1 ? option.getNumberOption() + " " : "") + option.getNameSupplement());
            }
        }
        for (ItemOrderInfo ingredient : line.getListIngredients()) {
            if (product == null ? ingredient.getIdProduct() == -1
                    : ingredient.getIdProduct() == product.getIdProduct() && ingredient.getIdCarte() == product.getIdCarte() && ingredient.getIndex_carte() == product.getIndex_carte()) {
                // Removed ingredients follow all supplements in the returned list.
                options.add("sans " + ingredient.getNameSupplement());
            }
        }
        return options;
    }

    /** The lines with their amounts, options and dishes, as the customer reads them */
    private void linesWithPrices(Ticket ticket, TicketInfo order) {
        for (TicketLineInfo line : order.getLines()) {
            // isNext lines are skipped on every priced document; kitchen tickets use them as
            // follow markers instead.
            if (line.isNext()) {
                continue;
            }
            String name = line.printMultiply() + " " + line.getProductName() + (line.getSizeProduct() != null ? " " + line.getSizeProduct() : "");
            // Printed as unit price times multiply; a line discount follows as its own negative
            // amount.
            ticket.amount(name, Formats.CURRENCY.formatValue(line.getPrice() * line.getMultiply()));
            for (String option : options(line, null)) {
                ticket.line("   " + option);
            }
            for (ProductTicket product : line.getListProducts()) {
                ticket.line("   > " + product.getNameProduct());
                for (String option : options(line, product)) {
                    ticket.line("      " + option);
                }
            }
            if (line.getValueDiscount() > 0) {
                // A discount value of 100 or more prints "Offert" instead of a percentage; the
                // label is added when present, and the amount comes from getDiscount.
                ticket.amount("   " + (line.getValueDiscount() >= 100 ? "Offert" : "Remise " + Formats.INT.formatValue(line.getValueDiscount()) + " %")
                        + (line.getLabelDiscount() != null ? " " + line.getLabelDiscount() : ""), "-" + Formats.CURRENCY.formatValue(line.getDiscount()));
            }
        }
        ticket.separator();
        if (order.getDiscount() > 0) {
            // The percentage is shown only when typeDiscount is "pourcentage"; otherwise the line
            // reads just "Remise" with the amount from printDiscount.
            ticket.amount("Remise" + ("pourcentage".equals(order.getTypeDiscount()) ? " " + Formats.INT.formatValue(order.getDiscount()) + " %" : ""),
                    "-" + order.printDiscount());
        }
        ticket.write(ESCPOS.BOLD_ON).write(ESCPOS.SIZE_DOUBLE).line("TOTAL " + order.printTotal()).write(ESCPOS.SIZE_NORMAL).write(ESCPOS.BOLD_OFF);
    }

    private void taxes(Ticket ticket, TicketInfo order) {
        // TreeMap keeps the rates ascending, so the table lists the lowest first; each value sums
        // the base (index 0) and tax (index 1) for that rate.
        Map<Double, double[]> taxes = new TreeMap<>();
        // the order discount shared across the rates
        double share = order.getRealTotal() > 0 ? order.getTotal() / order.getRealTotal() : 1;
        for (TicketLineInfo line : order.getLines()) {
            if (!line.isNext()) {
                double[] amounts = taxes.computeIfAbsent(line.getTaxRate(), rate -> new double[2]);
                amounts[0] += line.getHtAmount() * share;
                amounts[1] += line.getTaxAmount() * share;
            }
        }
        ticket.line("TVA        HT          TVA");
        for (Map.Entry<Double, double[]> tax : taxes.entrySet()) {
            // Rates are fractions multiplied by 100 for display, so 0.1 shows as 10 (through
            // Formats.DOUBLE) followed by " %".
            ticket.line(String.format("%-10s %-11s %s", Formats.DOUBLE.formatValue(tax.getKey() * 100) + " %",
                    Formats.CURRENCY.formatValue(tax.getValue()[0]), Formats.CURRENCY.formatValue(tax.getValue()[1])));
        }
    }

    /** The receipt of a paid ticket, with its taxes and payments; opens the drawer if asked */
    public void printCaisseTickets(int numOrder, TicketInfo order, EnteteInfo entete, boolean openDrawer) {
        Ticket ticket = new Ticket();
        header(ticket, entete);
        orderInfo(ticket, numOrder, order);
        linesWithPrices(ticket, order);
        ticket.separator();
        taxes(ticket, order);
        ticket.separator();
        for (PaymentInfo payment : order.getPayments()) {
            // Each payment shows its counted total; change prints only when paid exceeds total, so
            // 20 paid on 17.50 shows 2.50.
            ticket.amount(payment.getName(), Formats.CURRENCY.formatValue(payment.getTotal()));
            if (payment.getChange() > 0) {
                ticket.amount("Rendu", Formats.CURRENCY.formatValue(payment.getChange()));
            }
        }
        footer(ticket, entete);
        if (openDrawer) {
            // The drawer command goes before the cut, inside the same job.
            ticket.write(ESCPOS.OPEN_DRAWER);
        }
        // Read before cut, so the three feed lines added by cut are not counted.
        nombreLignes = ticket.lines;
        sendCaisse(ticket.cut());
    }

    /** The bill of an order, or a copy of it */
    public void printRappelTickets(int numOrder, TicketInfo order, EnteteInfo entete, long copy) {
        // Same body as the receipt without taxes, payments or drawer, under an ADDITION title.
        Ticket ticket = new Ticket();
        header(ticket, entete);
        ticket.big("ADDITION", false);
        orderInfo(ticket, numOrder, order);
        linesWithPrices(ticket, order);
        footer(ticket, entete);
        sendCaisse(ticket.cut());
    }

    /** The ticket that goes with the delivery */
    public void printLivraisonTickets(int numOrder, TicketInfo order, AddressInfo address, LivreurInfo livreur, String comment, EnteteInfo entete) {
        Ticket ticket = new Ticket();
        header(ticket, entete);
        ticket.big("LIVRAISON", false);
        orderInfo(ticket, numOrder, order);
        if (order.getCustomer() != null) {
            ticket.line(order.getCustomer().getName() + "  " + text(order.getCustomer().getPhone()));
        }
        if (address != null) {
            ticket.line(address.getAddress());
            ticket.line(text(address.getZipCode()) + " " + text(address.getCity()));
        }
        if (livreur != null) {
            ticket.line("Livreur : " + livreur.getName());
        }
        // Time and payment mode always print, empty when missing; the free comment prints only
        // when non-empty.
        ticket.line("Heure de livraison : " + text(order.getTempsLv()));
        ticket.line("Paiement : " + text(order.getModePayment()));
        if (comment != null && !comment.isEmpty()) {
            ticket.line(comment);
        }
        ticket.separator();
        linesWithPrices(ticket, order);
        footer(ticket, entete);
        sendCaisse(ticket.cut());
    }

    /** The credit note given to the customer */
    public void printAvoir(double amount, EnteteInfo entete, TicketAvoir avoir) {
        Ticket ticket = new Ticket();
        header(ticket, entete);
        ticket.big("AVOIR", false);
        // Title and amount both print large and centered; code and expiry print only when an avoir
        // is given.
        ticket.big(Formats.CURRENCY.formatValue(amount), false);
        if (avoir != null) {
            ticket.center("Code : " + avoir.getCode());
            ticket.center("Valable jusqu'au " + new SimpleDateFormat("dd/MM/yyyy").format(avoir.getDateExpire()));
        }
        footer(ticket, entete);
        sendCaisse(ticket.cut());
    }

    /** The receipt of the kiosk, to pay at the counter with its QR code */
    public void printTicketBorneCustomer(TicketInfo order, EnteteInfo entete, long copies, BufferedImage qrCode) {
        // One complete job per copy, each through sendCaisse, so each copy reloads the
        // configuration and opens its own session; copies of 0 or less print nothing.
        for (long i = 0; i < copies; i++) {
            Ticket ticket = new Ticket();
            header(ticket, entete);
            ticket.big("N° " + order.getNumero_order(), false);
            orderInfo(ticket, order.getNumero_order(), order);
            linesWithPrices(ticket, order);
            ticket.center("A régler en caisse");
            if (qrCode != null) {
                ticket.image(qrCode);
            }
            footer(ticket, entete);
            sendCaisse(ticket.cut());
        }
    }

    public void openCashDrawer() {
        // Only the ticket's opening commands and the drawer command: no text, no feed lines and no
        // cut.
        sendCaisse(new Ticket().write(ESCPOS.OPEN_DRAWER).out.toByteArray());
    }

    /** The number of lines of the last receipt */
    public int getNombreLignesInCammande() {
        return nombreLignes;
    }

    // Kitchen

    private void kitchenHeader(Ticket ticket, TicketInfo order, String type, boolean invertHeader, boolean displayNumOrder, boolean displayNameServeur) {
        // The title is large and inverted when invertHeader is set; order number and table are
        // large too, while bipper and covers print only when above 0.
        ticket.big(text(type), invertHeader);
        if (displayNumOrder) {
            ticket.big("N° " + order.getNumero_order(), false);
        }
        if (order.getTable() != null) {
            ticket.big("Table " + order.getNumTable(), false);
        }
        if (order.getBipper() > 0) {
            ticket.line("Bipper " + order.getBipper());
        }
        if (order.getCouverts() > 0) {
            ticket.line("Couverts " + order.getCouverts());
        }
        if (displayNameServeur && order.getUser() != null) {
            ticket.line("Serveur : " + order.getUser().getName());
        }
        // The kitchen header shows the time of printing, not the order date used on customer
        // documents.
        ticket.line(DATE_FORMAT.format(new java.util.Date()));
        ticket.separator();
    }

    private void kitchenOptions(Ticket ticket, List<String> options, String indent, boolean separateOptions) {
        if (options.isEmpty()) {
            return;
        }
        // Either one option per line, or all options joined with ", " on one line after the
        // indent.
        if (separateOptions) {
            for (String option : options) {
                ticket.line(indent + option);
            }
        } else {
            ticket.line(indent + String.join(", ", options));
        }
    }

    /** Whether the line goes to the printer: its own product, or a dish of its menu */
    private static boolean goesTo(TicketLineInfo line, PrinterInfo printer) {
        // A null printer takes every line. Otherwise a menu line on printer 1 with a dish on
        // printer 2 goes to both: to printer 1 through the line and to printer 2 through the dish.
        return printer == null || line.getPrinterID() == printer.getId()
                || line.getListProducts().stream().anyMatch(product -> product.getPrinterID() == printer.getId());
    }

    /** Whether the dish of the menu goes to the printer: the line's own printer, or the dish's */
    private static boolean goesTo(TicketLineInfo line, ProductTicket product, PrinterInfo printer) {
        // For that same menu, printer 1 gets every dish because the line is its own, while printer
        // 2 gets only the dishes whose printerID is 2.
        return printer == null || line.getPrinterID() == printer.getId() || product.getPrinterID() == printer.getId();
    }

    /** The line as the kitchen of the printer makes it, with the dishes of the menu that go there */
    private void kitchenLine(Ticket ticket, TicketLineInfo line, PrinterInfo printer, String mark, boolean displayQuantity, boolean separateOptions) {
        // The product line is bold and double size, with the optional mark and quantity; line
        // options, this printer's dishes with their options, and the note follow at normal size.
        ticket.write(ESCPOS.BOLD_ON).write(ESCPOS.SIZE_DOUBLE)
                .line(mark + (displayQuantity ? line.printMultiply() + " " : "") + line.getProductName()
                        + (line.getSizeProduct() != null ? " " + line.getSizeProduct() : ""))
                .write(ESCPOS.SIZE_NORMAL).write(ESCPOS.BOLD_OFF);
        kitchenOptions(ticket, options(line, null), "   ", separateOptions);
        for (ProductTicket product : line.getListProducts()) {
            if (goesTo(line, product, printer)) {
                // The count before a dish name shows only above 1.
                ticket.line("   > " + (product.getNumberProduct() > 1 ? product.getNumberProduct() + " " : "") + product.getNameProduct());
                kitchenOptions(ticket, options(line, product), "      ", separateOptions);
            }
        }
        if (line.getNote() != null && !line.getNote().isEmpty()) {
            ticket.line("   Note : " + line.getNote());
        }
    }

    private byte[] kitchenTicket(TicketInfo order, String type, PrinterInfo printer, List<TicketLineInfo> lines, boolean displayQuantity,
            boolean invertHeader, boolean separateOptions, boolean displayNumOrder, boolean displayNameServeur) {
        Ticket ticket = new Ticket();
        kitchenHeader(ticket, order, type, invertHeader, displayNumOrder, displayNameServeur);
        boolean printed = false;
        // Pending follow marker: an isNext line sets it only after something has printed, and it
        // is written just before the next line for this printer, so a marker never starts or ends
        // the ticket.
        String next = null;
        for (TicketLineInfo line : lines) {
            if (line.isNext()) {
                // The line's own getNextRetourn text is used when present, otherwise the default
                // dashed text; of two markers in a row only the last is kept.
                next = printed ? (line.getNextRetourn() != null ? line.getNextRetourn() : "---------Faire Suivre-------------") : null;
            } else if (!line.isDiver() && goesTo(line, printer)) {
                if (next != null) {
                    ticket.center(next);
                    next = null;
                }
                kitchenLine(ticket, line, printer, "", displayQuantity, separateOptions);
                printed = true;
            }
        }
        // null when no line went to this printer, which tells callers to send nothing.
        return printed ? ticket.cut() : null;
    }

    /** One ticket for each kitchen printer, with the lines (or dishes of menus) that go to it */
    public void printKitchenTickets(TicketInfo order, String type, List<PrinterInfo> printers, List<TicketLineInfo> lines, boolean displayQuantity,
            boolean invertHeader, boolean separateOptions, boolean displayNumOrder, boolean displayNameServeur) {
        // Printers are served in list order, each with its own connection; a failure on one is
        // logged and the rest still print.
        for (PrinterInfo printer : printers) {
            byte[] job = kitchenTicket(order, type, printer, lines, displayQuantity, invertHeader, separateOptions, displayNumOrder, displayNameServeur);
            if (job != null) {
                send(printer.getIp(), job);
            }
        }
    }

    /** The changes of an order for each kitchen printer: lines added, dishes added, changed or removed, lines cancelled */
    public void printKitchenTicketsMAJ1(TicketInfo order, String type, List<PrinterInfo> printers, List<TicketLineInfo> lines,
            List<TicketLineInfo> deleted, boolean invertHeader, boolean separateOptions, boolean displayNumOrder, boolean displayNameServeur) {
        for (PrinterInfo printer : printers) {
            Ticket ticket = new Ticket();
            // " - MODIFICATION" is added to the title, and the ticket lists changes rather than
            // the whole order.
            kitchenHeader(ticket, order, text(type) + " - MODIFICATION", invertHeader, displayNumOrder, displayNameServeur);
            boolean printed = false;
            for (TicketLineInfo line : lines) {
                if (line.isNext() || line.isDiver() || !goesTo(line, printer)) {
                    continue;
                }
                // typeUpdate "update" marks a changed line: new dishes with +, changed dishes with
                // * and their options, removed dishes with - and "(annulé)". Any other value
                // prints the whole line as NOUVEAU with its quantity.
                if ("update".equals(line.getTypeUpdate())) {
                    ticket.write(ESCPOS.BOLD_ON).line("MODIFIE " + line.printMultiply() + " " + line.getProductName()).write(ESCPOS.BOLD_OFF);
                    kitchenOptions(ticket, options(line, null), "   ", separateOptions);
                    for (ProductTicket product : line.getListNew()) {
                        if (goesTo(line, product, printer)) {
                            ticket.line("   + " + product.getNameProduct());
                        }
                    }
                    for (ProductTicket product : line.getListUpdate()) {
                        if (goesTo(line, product, printer)) {
                            ticket.line("   * " + product.getNameProduct());
                            kitchenOptions(ticket, options(line, product), "      ", separateOptions);
                        }
                    }
                    for (ProductTicket product : line.getListDelete()) {
                        if (goesTo(line, product, printer)) {
                            ticket.line("   - " + product.getNameProduct() + " (annulé)");
                        }
                    }
                } else {
                    kitchenLine(ticket, line, printer, "NOUVEAU ", true, separateOptions);
                }
                printed = true;
            }
            // A deleted line prints as ANNULE with quantity and name on each printer it would go
            // to, without its dishes or options.
            for (TicketLineInfo line : deleted) {
                if (goesTo(line, printer)) {
                    ticket.write(ESCPOS.BOLD_ON).line("ANNULE " + line.printMultiply() + " " + line.getProductName()).write(ESCPOS.BOLD_OFF);
                    printed = true;
                }
            }
            // A printer with nothing added, changed or cancelled gets no ticket.
            if (printed) {
                send(printer.getIp(), ticket.cut());
            }
        }
    }

    /** One kitchen ticket with all the lines, on the printer of the caisse */
    public void printKitchenTicketsAllProduct(TicketInfo order, boolean displayQuantity, boolean invertHeader, boolean separateOptions) {
        // A null printer takes every line except isDiver ones; the order number shows and the
        // server does not.
        byte[] job = kitchenTicket(order, order.getType(), null, order.getLines(), displayQuantity, invertHeader, separateOptions, true, false);
        if (job != null) {
            sendCaisse(job);
        }
    }

    private void reclame(TicketInfo order, List<PrinterInfo> printers, String title) {
        for (PrinterInfo printer : printers) {
            // Reminders always show quantities, invert the title, join options on one line and
            // show the order number and server.
            byte[] job = kitchenTicket(order, title, printer, order.getLines(), true, true, false, true, true);
            if (job != null) {
                send(printer.getIp(), job);
            }
        }
    }

    /** Asks the kitchens for the mains of the order */
    public void printPlat(TicketInfo order, List<PrinterInfo> printers) {
        reclame(order, printers, "RECLAME PLAT");
    }

    /** Asks the kitchens for the desserts of the order */
    public void printDessert(TicketInfo order, List<PrinterInfo> printers) {
        reclame(order, printers, "RECLAME DESSERT");
    }

    /** Asks the kitchens for the order */
    public void printOrder(TicketInfo order, List<PrinterInfo> printers) {
        reclame(order, printers, "RECLAMATION");
    }

    /** A label (PDF page) for each unit of the lines, on the label printer of their product */
    public void printLabel(TicketInfo order, String status, List<PrinterInfo> printers) throws IOException, DocumentException {
        for (PrinterInfo printer : printers) {
            List<TicketLineInfo> lines = new ArrayList<>();
            for (TicketLineInfo line : order.getLines()) {
                // Lines are chosen by their label printer id, not their kitchen printer; printers
                // with no such line are skipped.
                if (!line.isNext() && line.getPrinterLabel() == printer.getId()) {
                    lines.add(line);
                }
            }
            if (lines.isEmpty()) {
                continue;
            }
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            // Page of 226 by 170 points with 8-point margins on each side.
            Document document = new Document(new Rectangle(226, 170), 8, 8, 8, 8);
            PdfWriter.getInstance(document, pdf);
            document.open();
            Font bold = new Font(Font.FontFamily.HELVETICA, 12, Font.BOLD);
            Font normal = new Font(Font.FontFamily.HELVETICA, 8);
            boolean printed = false;
            for (TicketLineInfo line : lines) {
                // One page per unit, with the quantity rounded and at least one: multiply 2.6
                // gives 3 labels and 0.4 gives 1.
                for (int i = 0; i < Math.max(1, (int) Math.round(line.getMultiply())); i++) {
                    // A new page starts only before the second and later labels, so no blank page
                    // comes first.
                    if (printed) {
                        document.newPage();
                    }
                    document.add(new Paragraph("N° " + order.getNumero_order() + "  " + text(order.getType()) + "  " + status, normal));
                    document.add(new Paragraph(line.getProductName(), bold));
                    for (String option : options(line, null)) {
                        document.add(new Paragraph(option, normal));
                    }
                    for (ProductTicket product : line.getListProducts()) {
                        document.add(new Paragraph("> " + product.getNameProduct(), normal));
                    }
                    List<String> ingredients = new ArrayList<>();
                    for (SupplementItemInfo ingredient : line.getListIngredientsIN()) {
                        ingredients.add(ingredient.getName());
                    }
                    if (!ingredients.isEmpty()) {
                        document.add(new Paragraph("Ingrédients : " + String.join(", ", ingredients), normal));
                    }
                    document.add(new Paragraph(DATE_FORMAT.format(order.getDate()), normal));
                    printed = true;
                }
            }
            document.close();
            // The PDF bytes go to the label printer over the same raw connection as the ESC/POS
            // jobs.
            send(printer.getIp(), pdf.toByteArray());
        }
    }

    /** The invoice of a paid ticket made out to the customer (name, then address lines), with its taxes */
    public void printFacture(TicketInfo order, EnteteInfo entete, String customer) {
        for (TicketLineInfo line : order.getLines()) {
            if (!line.isNext()) {
                // Base and tax are recomputed from the line value before taxes reads them: value
                // 11 at rate 0.1 gives base 10 and tax 1. These setters change the order's own
                // lines.
                double ht = line.getValue() / (1 + line.getTaxRate());
                line.setHtAmount(ht);
                line.setTaxAmount(line.getValue() - ht);
            }
        }
        Ticket ticket = new Ticket();
        header(ticket, entete);
        ticket.big("FACTURE", false);
        ticket.line("Facture N° " + order.getNumero_order() + "   " + DATE_FORMAT.format(order.getDate()));
        // The customer text is split on line breaks, name first; a null customer prints one empty
        // line.
        for (String line : text(customer).split("\n")) {
            ticket.line(line);
        }
        ticket.separator();
        linesWithPrices(ticket, order);
        ticket.separator();
        taxes(ticket, order);
        footer(ticket, entete);
        sendCaisse(ticket.cut());
    }
}
