/*
 * Prints an invoice for one of the tickets paid today, addressed to a name and an address typed in
 * the popup. init fills the ticket list through popUpPrint.loadTickets, which also selects the
 * first ticket. print needs a selected ticket and a non-blank name. It reads the ticket's header,
 * then runs the Decreaser call and the invoice printing on a new thread, so the popup closes
 * without waiting for the printer.
 */
package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.util.LogToFile;
import javafx.fxml.FXML;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/** "Facture": the invoice of a ticket paid today, made out to the customer named. */
public class popUpInvoiceController {

    @FXML
    private ListView<TicketInfo> list_tickets;
    @FXML
    private TextField text_name;
    @FXML
    private TextArea text_address;

    private Stage stage;
    private AppView app;

    public void init(Stage stage, AppView app) {
        this.stage = stage;
        this.app = app;
        try {
            popUpPrint.loadTickets(list_tickets, app);
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void print() {
        TicketInfo ticket = list_tickets.getSelectionModel().getSelectedItem();
        // Nothing is printed without a ticket or a name. Focus moves to the name field so it can
        // be filled in.
        if (ticket == null || text_name.getText().trim().isEmpty()) {
            text_name.requestFocus();
            return;
        }
        // Name and address form one text, joined by a line break. A blank address leaves the name
        // followed by a lone newline.
        String customer = text_name.getText().trim() + "\n" + text_address.getText().trim();
        DataLogicSales dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        try {
            // The header is read on the FX thread before the thread starts, so a BasicException is
            // logged and the popup stays open.
            EnteteInfo entete = dlSales.getEnteteByTicket(ticket.getId());
            new Thread(() -> {
                Decreaser.getInstance(dlSales, ticket.getId(), "FACTURE", ticket.getNumero_order());
                new PrinterHelper().printFacture(ticket, entete, customer);
            }).start();
            stage.close();
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void close() {
        stage.close();
    }
}
