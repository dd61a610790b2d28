/*
 * Lists the tickets paid today, then either prints one again or reports it to the caller for
 * copying into the basket. loadTickets is static and also fills the invoice popup's list. reprint
 * reads the header first, then prints on a new thread. copy only sets a flag and closes, and the
 * caller reads the selected ticket and the flag through getResult.
 */
package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.util.LogToFile;
import java.text.SimpleDateFormat;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

/** "Rappel ticket": the tickets paid today, printed again or copied into the basket. */
public class popUpPrint {

    @FXML
    private ListView<TicketInfo> list_tickets;

    private Stage stage;
    private AppView app;
    private boolean copy = false;

    public void init(Stage stage, AppView app) throws BasicException {
        this.stage = stage;
        this.app = app;
        loadTickets(list_tickets, app);
    }

    /** Fills the list with the tickets paid today: number, time, type, total */
    static void loadTickets(ListView<TicketInfo> list, AppView app) throws BasicException {
        // One formatter per list, captured by every cell of it.
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        list.setCellFactory(l -> new ListCell<TicketInfo>() {
            @Override
            protected void updateItem(TicketInfo t, boolean empty) {
                super.updateItem(t, empty);
                setText(empty || t == null ? null : "N° " + t.getNumero_order() + "   " + time.format(t.getDate()) + "   " + t.getType() + "   " + t.printTotal());
            }
        });
        list.getItems().setAll(((DataLogicOrder) app.getBean("com.telvozo.dao.DataLogicOrder")).getTicketsPaidToday());
        // The first ticket is selected so reprint works without a click. An empty list leaves
        // nothing selected.
        list.getSelectionModel().selectFirst();
    }

    public void reprint() {
        TicketInfo ticket = list_tickets.getSelectionModel().getSelectedItem();
        if (ticket == null) {
            return;
        }
        DataLogicSales dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        try {
            EnteteInfo entete = dlSales.getEnteteByTicket(ticket.getId());
            new Thread(() -> {
                Decreaser.getInstance(dlSales, ticket.getId(), "TICKET", ticket.getNumero_order());
                new PrinterHelper().printRappelTickets(ticket.getNumero_order(), ticket, entete, 0L);
            }).start();
            stage.close();
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void copy() {
        // The flag is set only with a ticket selected. Otherwise the popup stays open.
        copy = list_tickets.getSelectionModel().getSelectedItem() != null;
        if (copy) {
            stage.close();
        }
    }

    public void close() {
        stage.close();
    }

    /** [0] the chosen ticket with its lines, [1] copy it into the basket, [2] reload the categories */
    public Object[] getResult() {
        // [2] is false every time from this popup.
        return new Object[]{list_tickets.getSelectionModel().getSelectedItem(), copy, Boolean.FALSE};
    }
}
