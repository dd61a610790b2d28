package com.telvozo.pos.ticket;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.util.LogToFile;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Builds back the order of a kiosk from the lines of its QR code (see QrCodeHelper), its products read from the catalogue
 */
public class TicketInfoBuilder {

    private final AppView m_App;
    private final DataLogicSales dlSales;
    private TicketInfo ticket;

    private TicketInfoBuilder(AppView app, DataLogicSales dlSales) {
        this.m_App = app;
        this.dlSales = dlSales;
    }

    public static TicketInfoBuilder create(AppView app, DataLogicSales dlSales) {
        return new TicketInfoBuilder(app, dlSales);
    }

    /**
     * An empty field stands for no value: -1 for ints, 0.0 for doubles and null for text; any
     * other text must parse as a number, or the call throws NumberFormatException.
     */
    private static int toInt(String value) {
        return value.isEmpty() ? -1 : Integer.parseInt(value);
    }

    private static double toDouble(String value) {
        return value.isEmpty() ? 0.0 : Double.parseDouble(value);
    }

    private static String toText(String value) {
        return value.isEmpty() ? null : value;
    }

    public TicketInfoBuilder build(List<String> lines) {
        ticket = new TicketInfo();
        if (m_App.getAppUserView() != null) {
            ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
        }
        ticket.setActiveCash(m_App.getActiveCashIndex());
        TicketLineInfo current = null;
        for (String line : lines) {
            // The limit -1 keeps trailing empty fields, so L;12 followed by six semicolons still
            // has eight fields, and the empty ones reach the converters as empty strings.
            String[] f = line.split(";", -1);
            try {
                switch (f[0]) {
                    case "T":
                        ticket.setId(f[1]);
                        ticket.setNumero_order(toInt(f[2]));
                        ticket.setType(toText(f[3]));
                        break;
                    case "N":
                        current = null;
                        TicketLineInfo next = new TicketLineInfo();
                        next.setNext(true);
                        next.setNextRetourn(toText(f[1]));
                        ticket.addLine(next);
                        break;
                    case "L":
                        current = null;
                        ProductInfoExt product = dlSales.getProductInfoById(toInt(f[1]));
                        if (product == null) {
                            // An unknown product id skips the record and leaves current null.
                            break;
                        }
                        TaxInfo tax = dlSales.getTaxById(product.getTaxCategoryID());
                        current = new TicketLineInfo(product, toDouble(f[2]), toDouble(f[3]), tax, new ArrayList<>(), new ArrayList<>(), product.isMenu(),
                                tax.getRate(), new ArrayList<>(), toText(f[4]), toText(f[5]), toDouble(f[6]), toText(f[7]), false, null);
                        ticket.addLine(current);
                        break;
                    case "O":
                        if (current != null) {
                            current.getListSupplements().add(new OptionItemOrder(toInt(f[1]), toInt(f[2]), toInt(f[3]), toText(f[8]), null, null,
                                    toInt(f[4]), false, toDouble(f[5]), toInt(f[6]), toInt(f[7]), false, false, false));
                        }
                        break;
                    case "I":
                        if (current != null) {
                            current.getListIngredients().add(new ItemOrderInfo(toInt(f[1]), toInt(f[2]), toInt(f[3]), toText(f[5]), null, null,
                                    toInt(f[4]), null));
                        }
                        break;
                    case "P":
                        if (current != null) {
                            current.getListProducts().add(new ProductTicket(toInt(f[1]), toText(f[2]), toInt(f[3]), toText(f[4]), toInt(f[5]),
                                    toDouble(f[6]), toInt(f[7]), toInt(f[8]), null, null));
                        }
                        break;
                    default:
                }
            } catch (BasicException | RuntimeException ex) {
                // A short record, a bad number or a catalogue error is logged with the record
                // text, and the loop goes on with the next record.
                LogToFile.log("sever", "QR code : " + line, ex);
            }
        }
        return this;
    }

    public TicketInfo toTicketInfo() {
        return ticket;
    }
}
