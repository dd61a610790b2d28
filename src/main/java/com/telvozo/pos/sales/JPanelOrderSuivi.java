/*
 * Lists the pending orders in a read-only table and opens the selected one for editing in the
 * caisse panel. activate reloads the orders list from DataLogicSales and rebuilds the table model,
 * so row i of the table always shows orders.get(i). modify relies on that match to pick the
 * ticket, loads its lines, hands the ticket over through a static field of AppLocal and switches
 * the view. Exceptions in either step are only logged to file.
 */
package com.telvozo.pos.sales;

import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.forms.JPanelView;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.util.LogToFile;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 *
 * "Suivi commande": the pending orders; "Modifier" opens the chosen one in the caisse
 */
public class JPanelOrderSuivi extends JPanel implements JPanelView {

    private final AppView m_App;
    private final DataLogicSales dlSales;
    /**
     * Kept in step with the table rows: row i of m_model shows element i of this list. It is
     * replaced on each successful activate.
     */
    List<TicketInfo> orders = new ArrayList<>();
    /**
     * No cell can be edited, so the table is display-only.
     */
    final DefaultTableModel m_model = new DefaultTableModel(new String[]{"N°", "Type", "Table", "Total", "Heure"}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    final JTable m_jOrders = new JTable(m_model);

    public JPanelOrderSuivi(AppView app) {
        m_App = app;
        dlSales = (DataLogicSales) app.getBean("com.telvozo.dao.DataLogicSales");
        setLayout(new BorderLayout(5, 5));
        m_jOrders.setRowHeight(30);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton modify = new JButton("Modifier");
        modify.addActionListener(e -> modify());
        JButton back = new JButton("Retour");
        back.addActionListener(e -> m_App.getAppUserView().showView(AppLocal.view_back));
        buttons.add(modify);
        buttons.add(back);
        add(new JScrollPane(m_jOrders), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    /** The chosen order with its lines, in update mode in the caisse (a delivery order in its own pane) */
    void modify() {
        int row = m_jOrders.getSelectedRow();
        // getSelectedRow returns -1 when nothing is selected, and then the button does nothing.
        if (row == -1) {
            return;
        }
        try {
            TicketInfo ticket = orders.get(row);
            // The ticket's lines are replaced by those from loadLines. The lines from
            // getTicketLineExterne are then appended to the list that getLines returns, so the
            // ticket carries both sets.
            ticket.setLines(dlSales.loadLines(ticket.getId()));
            ticket.getLines().addAll(dlSales.getTicketLineExterne(ticket.getId()));
            // A ticket whose address is not -1 and that has a customer goes into
            // AppLocal.ticketLV. Any other ticket goes into AppLocal.ticket.
            if (ticket.getAddress() != -1 && ticket.getCustomer() != null) {
                AppLocal.ticketLV = ticket;
            } else {
                AppLocal.ticket = ticket;
            }
            m_App.getAppUserView().showView("com.telvozo.pos.config.JCaissePanel");
        } catch (Exception ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    @Override
    public void activate() {
        // Rows are cleared before loading so a reload never shows stale rows. If
        // loadTicketsAttente throws, the table stays empty while orders keeps its previous list.
        m_model.setRowCount(0);
        try {
            orders = dlSales.loadTicketsAttente();
            // The pattern gives 24-hour time, for example 14:05 for five past two in the
            // afternoon.
            SimpleDateFormat time = new SimpleDateFormat("HH:mm");
            for (TicketInfo ticket : orders) {
                // A ticket with no table shows an empty cell instead of a table number.
                m_model.addRow(new Object[]{ticket.getNumero_order(), ticket.getType(), ticket.getTable() == null ? "" : ticket.getNumTable(),
                    ticket.printTotalOrder(), time.format(ticket.getDate())});
            }
        } catch (Exception ex) {
            LogToFile.log("sever", null, ex);
        }
    }
}
