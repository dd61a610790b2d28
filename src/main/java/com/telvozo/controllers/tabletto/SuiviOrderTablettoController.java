/*
 * Lists the pending table orders as a paged grid of buttons and lets the user pick one and act on
 * it: edit, pay, reprint, resend to the kitchen printers or cancel. init reads the settings and
 * builds the grid through loadTable. Clicking a button runs chooseTable, which stores the order in
 * currentOrder with its lines loaded, and the action methods then work on that shared field.
 * Payment and cancel screens are loaded into the parent view, and their results come back through
 * loadAfterPayment, loadAfterClosePayment and loadAfterCancel, which save to the database and
 * rebuild the grid. loadTable clears currentOrder, so an order must be picked again after each
 * reload.
 */
package com.telvozo.controllers.tabletto;

import com.telvozo.basic.BasicException;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.LogToFile;
import com.telvozo.pos.util.PaymentUtils;
import com.telvozo.service.AvoirService;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import javax.swing.JFrame;

public class SuiviOrderTablettoController {

    @FXML
    GridPane pane_table;
    
    @FXML
    Button next_btn;
    
    @FXML
    Button previous_btn;
    
    @FXML
    Button btn_reclame;
    
    @FXML
    Button btn_cancel;
    
    @FXML
    Button btn_maj;
    
    @FXML
    Button btn_print;
    
    @FXML
    Button btn_encaisser;
    
    private AppView m_App;
    private DataLogicSales dlSales;
    private List<TicketInfo> orders;
    private TablettoController parentPane;
    
    /**
     * Cells per page, set in init as columns times rows: 3 × 4 = 12.
     */
    private int supportTable;
    /**
     * One grid per page of order buttons; only the page at pageTable is shown inside pane_table.
     */
    private GridPane[] panesTable;
    private int pageTable;
    /**
     * indexTable, columnTable and rowTable form the cursor of the next free cell while loadTable
     * fills the pages; nextStep_Table moves it forward.
     */
    private int indexTable;
    private int columnTable;
    private int rowTable;
    private static final int numberColumnTable = 3;
    private static final int numberRowTable = 4;
    private int numberPageTable;
    
    /**
     * Order picked in chooseTable, with its lines loaded. It is null after each loadTable, and the
     * public actions that check it do nothing while it is null.
     */
    private TicketInfo currentOrder;
    /**
     * Kitchen printers gathered by prepareReclame, each id at most once; cleared on every call.
     */
    private List<PrinterInfo> printers;
    private DataLogicOrder dlOrders;
    /**
     * Order id mapped to its grid button, so chooseTable can reset the highlight on every button.
     */
    private HashMap<String, Button> btnTables;
    
    /**
     * True only when the payment.separe property is exactly yes; lets encaisser offer the
     * split-payment screen.
     */
    private boolean paymentSepare;
    
    /**
     * Must run before any other method, since it sets the data beans, the parent used to swap
     * views and the page size, then builds the first grid.
     */
    public void init(TablettoController parentPane, AppView m_App) throws BasicException{
        this.m_App = m_App;
        supportTable = numberColumnTable * numberRowTable;
        printers = new ArrayList<>();
        if(m_App.getProperties().getProperty("payment.separe") != null && "yes".equals(m_App.getProperties().getProperty("payment.separe"))){
            paymentSepare = true;
        }else{
            paymentSepare = false;
        }
        this.parentPane = parentPane;
        btnTables = new HashMap<>();
        dlSales = (DataLogicSales) m_App.getBean("com.telvozo.dao.DataLogicSales");
        dlOrders = (DataLogicOrder) m_App.getBean("com.telvozo.dao.DataLogicOrder");
        btn_reclame.setAlignment(Pos.CENTER);
        // One letter per line, so the text reads vertically on the button.
        btn_reclame.setText("R\nE\nC\nL\nA\nM\nE\nR");
        next_btn.setText(">>");
        previous_btn.setText("<<");
        loadTable();
    }
    
    /**
     * Reads the pending orders again and rebuilds every page from scratch, so it also serves as
     * the refresh after a payment or a cancel. With no orders it shows a message and disables the
     * action buttons instead.
     */
    public void loadTable() throws BasicException {
        currentOrder = null;
        pane_table.getChildren().clear();
        orders = dlSales.loadTicketAttenteTable();
        btnTables.clear();
        int sizeTables = orders.size();
        if (sizeTables > 0) {
            // Each button gets a third of the screen width and a quarter of 60% of its height; the
            // cast applies before the integer division.
            int widthTable = (int) AppVarUtils.getScreenDimension().getWidth() / numberColumnTable;
            int heightTable = (int)(AppVarUtils.getScreenDimension().getHeight() * 0.6) / numberRowTable ;
            // Pages needed, rounded up: 14 orders over 12 cells give ceil(1.17) = 2 pages.
            numberPageTable = (int) Math.ceil((double) sizeTables / supportTable);
            panesTable = new GridPane[numberPageTable];
            indexTable = 0;
            rowTable = 0;
            columnTable = 0;
            for (int i = 0; i < numberPageTable; i++) {
                panesTable[i] = new GridPane();
                panesTable[i].setHgap(2);
                panesTable[i].setVgap(2);
            }
            // Orders are placed in list order, left to right and then top to bottom, filling one
            // page before the next.
            for (TicketInfo order : orders) {
                final Button btnTable = new Button("Table " + order.getTable().getNumber() + "\n" + order.printTotalOrder());
                btnTable.setPrefWidth(widthTable);
                btnTable.setPrefHeight(heightTable);
                btnTable.setWrapText(true);
                btnTable.getStyleClass().add("bg-4a90e2");
                btnTable.getStyleClass().add("text-size");
                btnTables.put(order.getId(), btnTable);
                btnTable.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        try {
                            // A database error while loading the lines is only logged.
                            chooseTable(btnTable, order);
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }
                });
                panesTable[indexTable].add(btnTable, columnTable, rowTable);
                nextStep_Table();
            }
            // Pads the last page with empty framed buttons so it keeps the full grid size. With 14
            // orders the cursor stops at page 1, column 2, row 0, so ten blanks are added. With
            // exactly 12 orders the cursor is already at index 1 = numberPageTable, so no padding
            // runs.
            if (indexTable < numberPageTable) {
                while (rowTable < numberRowTable && columnTable < numberColumnTable) {
                    final Button btnEmpty = new Button();
                    btnEmpty.setPrefWidth(widthTable);
                    btnEmpty.setPrefHeight(heightTable);
                    btnEmpty.getStyleClass().add("border_4a90e2");
                    panesTable[indexTable].add(btnEmpty, columnTable, rowTable);
                    if(columnTable < numberColumnTable - 1){
                        columnTable ++;
                    }else{
                        rowTable ++;
                        columnTable  = 0;
                    }
                }
            }
            pageTable = 0;
            // A reload always returns to the first page.
            pane_table.add(panesTable[pageTable], 0, 0);
            btn_reclame.setDisable(false);
            btn_cancel.setDisable(false);
            btn_maj.setDisable(false);
            btn_print.setDisable(false);
            btn_encaisser.setDisable(false);
        } else {
            final Label messageTable = new Label("Aucune commande en attente");
            messageTable.setAlignment(Pos.CENTER);
            messageTable.getStyleClass().add("text-white");
            messageTable.getStyleClass().add("text-size-20");
            pane_table.add(messageTable, 0, 0);
            btn_reclame.setDisable(true);
            btn_cancel.setDisable(true);
            btn_maj.setDisable(true);
            btn_print.setDisable(true);
            btn_encaisser.setDisable(true);
        }
        // The page arrows only appear when there are more orders than one page of 12 holds.
        if(supportTable < sizeTables){
            previous_btn.setVisible(true);
            next_btn.setVisible(true);
        }else{
            previous_btn.setVisible(false);
            next_btn.setVisible(false);
        }
    }
    
    /**
     * Advances the fill cursor one cell: along the row, then to the start of the next row, and
     * after the bottom-right cell (column 2, row 3) to the first cell of the next page.
     */
    private void nextStep_Table() {
        if (columnTable == numberColumnTable - 1 && rowTable == numberRowTable - 1) {
            indexTable++;
            rowTable = 0;
            columnTable = 0;
        } else {
            if (columnTable < numberColumnTable - 1) {
                columnTable++;
            } else {
                rowTable++;
                columnTable = 0;
            }
        }
    }
    
    
    /**
     * Does nothing on the last page; otherwise swaps the single child of pane_table for the next
     * page's grid.
     */
    public void nextTable(){
        if (pageTable < numberPageTable - 1) {
            pageTable++;
            pane_table.getChildren().clear();
            pane_table.add(panesTable[pageTable], 0, 0);
        }
    }
    
    public void previousTable(){
        if (pageTable > 0) {
            pageTable--;
            pane_table.getChildren().clear();
            pane_table.add(panesTable[pageTable], 0, 0);
        }
    }
    
    /**
     * The lines come from two queries, the order's own lines and its external lines, merged into
     * one list on the order. Every button is then set back to the blue class and the clicked one
     * to the orange class; the contains checks keep each class in the list at most once.
     */
    private void chooseTable(Button btnTable, TicketInfo order) throws BasicException{
        currentOrder = order;
        List<TicketLineInfo> lines = dlSales.loadLines(currentOrder.getId());
        List<TicketLineInfo> linesExterne  = dlSales.getTicketLineExterne(currentOrder.getId());
        lines.addAll(linesExterne);
        currentOrder.setLines(lines);
        for (Button btn : btnTables.values()) {
            if(btn.getStyleClass().contains("bg-f5a623")){
                btn.getStyleClass().remove("bg-f5a623");
            }
            if(!btn.getStyleClass().contains("bg-4a90e2")){
                btn.getStyleClass().add("bg-4a90e2");
            }
        }
        if(btnTable.getStyleClass().contains("bg-4a90e2")){
            btnTable.getStyleClass().remove("bg-4a90e2");
        }
        if(!btnTable.getStyleClass().contains("bg-f5a623")){
            btnTable.getStyleClass().add("bg-f5a623");
        }
    }
    
    /**
     * Hands the chosen order to the main view for editing and shows that view with the back button
     * hidden.
     */
    public void updateOrder(){
        if(currentOrder != null){
            parentPane.getMainController().loadMAJOrder(currentOrder);
            parentPane.loadView(parentPane.getRootMain(), true);
        }
    }
    
    /**
     * Loads the payment screen into the parent view for the current order's total and passes the
     * separe flag on; a load failure is only logged.
     */
    private void showViewPayment(boolean separe){
        try {
                FXMLLoader loader = new FXMLLoader();
                Parent rootNode = loader.load(getClass().getResourceAsStream("/fx/templates/tabletto/view_payment.fxml"));
                PaymentTablettoController controller = loader.getController();
                controller.init(m_App, parentPane, separe, currentOrder.getTotal(), currentOrder, false, false);
                parentPane.loadView(rootNode, true);
            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            }
    }
    
    /**
     * Opens the payment screen only when valid is true; otherwise nothing happens.
     */
    public void loadAfterSeparement(boolean separe, boolean valid) throws IOException{
        if(valid){
            showViewPayment(separe);
        }
    }
    
    /**
     * Chooses how to settle the selected order. With a positive total and at least one unpaid
     * line, the split screen opens when it is enabled and more than one line is unpaid, and the
     * plain payment screen opens otherwise. In any other case the order is closed at once with no
     * payments. Orders without lines are ignored.
     */
    public void encaisser(){
        if(currentOrder != null && currentOrder.getLinesCount() > 0){
            if(currentOrder.getTotal() > 0 && currentOrder.getLinesNoPaidCount() > 0){
                if(paymentSepare && currentOrder.getLinesNoPaidCount() > 1){
                    try {
                        FXMLLoader loader = new FXMLLoader();
                        Parent rootNode = loader.load(getClass().getResourceAsStream("/fx/templates/tabletto/view_paymentSepare.fxml"));
                        SepareTeblettoController controller = loader.getController();
                        controller.init(parentPane, false);
                        parentPane.loadView(rootNode, true);
                    } catch (IOException ex) {
                        LogToFile.log("sever", null, ex);
                    }
                }else{
                    showViewPayment(false);
                }
            }else{
                encaisserOrder(currentOrder.getLines(), null, null);
            }
        }
    }
    
    /**
     * Settles the order in the database in a fixed order: it marks the given lines paid, saves the
     * payments, then marks the pending ticket paid against the inventory location. A null payment
     * list saves an empty one. Any BasicException stops the remaining steps, is logged and shows
     * an error notice, and the grid is then not reloaded.
     */
    public void encaisserOrder(List<TicketLineInfo> lines, List<PaymentInfo> payments, Map<Integer, TicketAvoir> ticketAvoirs){
        try {
            List<PaymentInfo> paymentsTosave;
            if(payments != null){
                paymentsTosave =  PaymentUtils.getPaymentToSave(payments, ticketAvoirs, dlOrders);
            }else{
                paymentsTosave = new ArrayList<>();
            }
            dlSales.paidLines(lines);
            dlSales.addPaymentTicket(currentOrder, paymentsTosave);
            dlSales.paidTicketAttente(currentOrder, m_App.getInventoryLocation());
            // Credit-note printing is on when print.avoir is unset or yes. Each Avoir payment with
            // a negative total becomes a new credit note worth the opposite amount, valid one
            // month from now; for example, a total of -5.0 prints 5.0.
            if(m_App.getProperties().getProperty("print.avoir") == null || "yes".equals(m_App.getProperties().getProperty("print.avoir"))){
                for(PaymentInfo paymentInfo : paymentsTosave){
                    if(paymentInfo.getName().equals("Avoir") && paymentInfo.getTotal() < 0){
                        PrinterHelper printer = new PrinterHelper();
                        MarqueNFC marqueNF = dlSales.getMarqueNF();
                        // Receipt header built from the company record and the order's date, line
                        // count and id.
                        EnteteInfo entetTicket = new EnteteInfo("", "0", "4.1.20", 0, marqueNF.getCompany(), marqueNF.getAdresse1(), marqueNF.getZipCode(), marqueNF.getCity(), marqueNF.getCountry(), marqueNF.getSiret(), marqueNF.getCodeNAF(), marqueNF.getIntraTVA(), currentOrder.getDate(),"Commande", currentOrder.getLinesCount(), currentOrder.getId(), AppLocal.header, AppLocal.footer, "pending", "");
                        AvoirService avoirService = new AvoirService(dlOrders, m_App);
                        Date experationDate = new Date();
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(experationDate);
                        cal.add(Calendar.MONTH, 1);
                        printer.printAvoir(-1 * paymentInfo.getTotal(), entetTicket, avoirService.addTicketAvoir(paymentInfo.getTotal(), cal.getTime()));
                    }
                }
            }
            // Rebuilding the grid also clears currentOrder.
            loadTable();
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
            NotifyWindow notification = new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "Erreur lors de l'encaissement.", 1500, NPosition.BOTTOM_RIGHT);
        }
    }
    
    /**
     * Reads the payment screen's result array by position: index 1 is the validation flag, 0 the
     * payments, 3 the lines to mark paid and 5 the credit notes by key. Nothing is saved unless
     * the flag is true.
     */
    public void loadAfterPayment(Object[] result){
        if((boolean) result[1]){
            List<PaymentInfo> m_aPaymentInfo = (List<PaymentInfo>) result[0];
            List<TicketLineInfo> lines = (List<TicketLineInfo>) result[3];
            Map<Integer, TicketAvoir> ticketsAvoirs = (Map<Integer, TicketAvoir>) result[5];
            encaisserOrder(lines, m_aPaymentInfo, ticketsAvoirs);
        }
    }
    
    /**
     * When index 1 of the result is false the payment was not validated, so the order's lines are
     * read again to match what is stored.
     */
    public void loadAfterClosePayment(Object[] result){
        boolean close = !(boolean) result[1];
        if(close){
            try {
                reloadTicket();
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }
    
    /**
     * Same two-query merge as chooseTable, but without touching the buttons; expects currentOrder
     * to be set.
     */
    public void reloadTicket() throws BasicException{
        List<TicketLineInfo> lines = dlSales.loadLines(currentOrder.getId());
        List<TicketLineInfo> linesExterne  = dlSales.getTicketLineExterne(currentOrder.getId());
        lines.addAll(linesExterne);
        currentOrder.setLines(lines);
    }
    
    /**
     * Collects the distinct printers for lines not marked next; a product printer id of -1 means
     * no printer. For a menu line, each component product's printer and the menu product's own
     * printer are added, and the line's printer id is set to the latter. Duplicates are found by
     * printer id with a linear scan. A lookup error skips only the rest of that line.
     */
    public void prepareReclame(){
        printers.clear();
        for(TicketLineInfo line : currentOrder.getLines()){
            if(!line.isNext()){
                if(line.isMenu()){
                    try {
                         for (ProductTicket product : line.getListProducts()) {
                             ProductInfoExt pro = dlSales.getProductInfoById(product.getId());
                             if (pro.getPrinterID() != -1) {
                                 PrinterInfo printerTmp = dlSales.getPrinterByID(pro.getPrinterID());
                                 int found = -1;
                                 for (PrinterInfo printer : printers) {
                                     if (printer.getId() == printerTmp.getId()) {
                                         found = 1;
                                     }
                                 }
                                 if(found == -1){
                                     printers.add(printerTmp);
                                 }
                             }
                         }
                         ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                         if(productTmp.getPrinterID() != -1){
                             line.setPrinterID(productTmp.getPrinterID());
                             PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                             int found = -1;
                             for (PrinterInfo printer : printers) {
                                 if (printer.getId() == printerTmp.getId()) {
                                     found = 1;
                                 }
                             }
                             if(found == -1){
                                 printers.add(printerTmp);
                             }
                         }
                     } catch (BasicException ex) {
                         LogToFile.log("sever", null, ex);
                     }
                }else{
                    try {
                        ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                        if(productTmp.getPrinterID() != -1){
                            PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                            int found = -1;
                            for (PrinterInfo printer : printers) {
                                if (printer.getId() == printerTmp.getId()) {
                                    found = 1;
                                }
                            }
                            if(found == -1){
                                printers.add(printerTmp);
                            }
                        }
                    } catch (BasicException ex) {
                        LogToFile.log("sever", null, ex);
                    }
                }
            }
        }
    }
    
    /**
     * Sends the order to the kitchen printers gathered just before.
     */
    public void reclameOrder(){
        if(currentOrder != null){
            prepareReclame();
            PrinterHelper printer = new PrinterHelper();
            printer.printOrder(currentOrder, printers);
        }
    }
    
    /**
     * Prints a reminder ticket with the order number and a header from the company record; errors
     * are only logged.
     */
    public void print(){
        try {
            if(currentOrder != null){
                MarqueNFC marqueNF = dlSales.getMarqueNF();
                EnteteInfo enteteTicket = new EnteteInfo("", "0", "4.1.20", 0, marqueNF.getCompany(), marqueNF.getAdresse1(), marqueNF.getZipCode(), marqueNF.getCity(), marqueNF.getCountry(), marqueNF.getSiret(), marqueNF.getCodeNAF(), marqueNF.getIntraTVA(), currentOrder.getDate(), "Commande", currentOrder.getLinesCount(), currentOrder.getId(), AppLocal.header, AppLocal.footer, "pending","");
                PrinterHelper printer = new PrinterHelper();
                printer.printRappelTickets(currentOrder.getNumero_order(), currentOrder, enteteTicket, 0);
            }
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }
    
    /**
     * Opens the cancel screen in the parent view; the cancellation itself happens in
     * loadAfterCancel.
     */
    public void cancelOrder(){
        if (currentOrder != null) {
            try {
                FXMLLoader loader = new FXMLLoader();
                Parent rootNode = loader.load(getClass().getResourceAsStream("/fx/templates/tabletto/view_cancel.fxml"));
                CancelTeblettoController controller = loader.getController();
                controller.init(parentPane);
                parentPane.loadView(rootNode, true);
            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }
    
    /**
     * Cancels the pending order with the given reason and the logged-in user's id, reloads the
     * grid and shows a success notice. Database errors are only logged, and no notice is shown.
     */
    public void loadAfterCancel(String raison){
        try {
            dlSales.cancelOrderPending(currentOrder, raison, parentPane.getUser().getId());
            loadTable();
            NotifyWindow notification = new NotifyWindow(new JFrame(), NotifyType.SUCCESS_NOTIFICATION, "Commande annulé.", 1500, NPosition.BOTTOM_RIGHT);
        } catch (SQLException | BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }
}
