package com.telvozo.controllers;
import com.itextpdf.text.DocumentException;
import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.List;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import javax.swing.JFrame;

public class Controller {

    private AppView m_App;

    private TicketInfo ticket;

    // Référence à DataLogicSales pour les requêtes SQL
    private DataLogicSales dlSales;

    // Boutons
    @FXML
    Button btn_attente;
    @FXML
    Label text_total;
    @FXML
    GridPane gridPane;
    @FXML
    GridPane button_caisse;
    @FXML
    GridPane gridTotal;

    @FXML
    Button btn_next;

    @FXML
    Button btn_encaisse;

    protected List<PrinterInfo> printers;

    protected List<PrinterInfo> printersLabel;

    private List<TicketLineInfo> productToSend;

    private List<TicketLineInfo> listDelete;

    private boolean printFond;
    private boolean isSeparate;
    private boolean displayNumOrder;
    private boolean displayNameServeur;
    private boolean displayQuantity;

    // ========== Methode prepareLabel ==========

    public void prepareLabel(TicketInfo ticket) {
        printersLabel.clear();

        for (TicketLineInfo line : ticket.getLines()) {
            if (!line.isNext()) {
                try {
                    com.telvozo.pos.ticket.ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                    List<com.telvozo.pos.ticket.SupplementItemInfo> ingrediens = dlSales.getIngredientsByProducts(line.getProductID());
                    line.setListIngredientsIN(ingrediens);
                    if (productTmp != null && productTmp.getPrinterLabel() != -1) {
                        line.setPrinterLabel(productTmp.getPrinterLabel());
                        PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterLabel());
                        int found = -1;
                        for (PrinterInfo printer : printersLabel) {
                            System.out.println("printer _________ " + printer);
                            System.out.println("printerTmp _________ " + printerTmp);
                            if (printer != null && printerTmp != null && printer.getId() == printerTmp.getId()) {
                                found = 1;
                            }
                        }

                        if (found == -1) {
                            printersLabel.add(printerTmp);
                        }
                    }
                } catch (BasicException ex) {
                    com.telvozo.pos.util.LogToFile.log("sever", null, ex);
                }


            }
        }
    }

    // ========== Methode printKitchen ==========

    public void printKitchen(String type, TicketInfo ticket) {
        ticket.setType(type);
        com.telvozo.pos.printer.PrinterHelper printer = new com.telvozo.pos.printer.PrinterHelper();

        Decreaser.getInstance(dlSales, ticket.getId(), "Ticket cuisine", ticket.getNumero_order());

        printer.printKitchenTickets(ticket, type, printers, productToSend, displayQuantity, printFond, isSeparate, displayNumOrder, displayNameServeur);

        // ca genere pas de print du ticket du client, seulement le ticket cuisine
    }

    // ========== Methode printLabel ==========

    public void printLabel(TicketInfo ticket) {


        prepareLabel(ticket);

        com.telvozo.pos.printer.PrinterHelper printer = new com.telvozo.pos.printer.PrinterHelper();
        try {
            printer.printLabel(ticket, "PAYEE", printersLabel);
        } catch (IOException ex) {
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION,
                    "L'impression de l'etiquette a échoué.",
                    1500,
                    NPosition.CENTER);
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        } catch (DocumentException ex) {
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION,
                    "L'impression de l'etiquette a échoué.",
                    1500,
                    NPosition.CENTER);
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        }
    }

    public void cancelUpdate() {
        initTicket();
        loadPanier();
        com.telvozo.pos.forms.AppLocal.ticket = null;
        gridPane.getChildren().clear();
        gridPane.add(button_caisse, 0, 0);

        loadPaneGridTotal();
    }

    public void cancelUpdateLV() {
        initTicket();
        loadPanier();
        loadAfterLV();
    }

    public void validUpdate() {

        try {
            if (ticket.getLinesCount() > 0) {
                for (TicketLineInfo line : ticket.getLines()) {
                    if (!line.isNext()) {
                        Double ht = (line.getPrice() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht * line.getMultiply());
                        line.setTaxAmount((line.getPrice() - line.getDiscount() - ht) * line.getMultiply());
                    }

                }

                if (com.telvozo.pos.forms.AppLocal.table != null) {

                    if (ticket.getTable() != null) {
                        ticket.setOldTable(ticket.getTable().getId());
                    }
                    ticket.setTable(com.telvozo.pos.forms.AppLocal.table);
                }

                ticket.setLastUpdate(new Date());
                dlSales.updateTicket(ticket, m_App.getInventoryLocation(), null, m_App.getAppUserView().getUser());

                TicketInfo ticketToPrinter = (TicketInfo) ticket.clone();
                java.util.concurrent.Executors.newSingleThreadExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            getRemoteAddOrder().updateOrderKitchen(ticketToPrinter);
                        } catch (RemoteException ex) {
                            java.util.logging.Logger.getLogger(Controller.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                        }
                    }
                });

                changeEtatTicket();

                com.telvozo.pos.forms.AppLocal.ticket = null;
                initTicket();
                loadPanier();
                changeTypeAfterOrder();
                gridPane.getChildren().clear();
                gridPane.add(button_caisse, 0, 0);

                // réorganiser la grille du total et ses boutons
                Dimension dimCancel = Toolkit.getDefaultToolkit().getScreenSize();
                gridTotal.setPrefHeight((dimCancel.getHeight() - 55) * 0.3);
                btn_next.setPrefHeight(gridTotal.getPrefHeight() * 0.3);
                text_total.setPrefHeight(gridTotal.getPrefHeight() * 0.3);
                gridTotal.getChildren().clear();
                gridTotal.add(btn_next, 0, 0, 2, 1);
                gridTotal.add(text_total, 0, 1, 2, 1);
                gridTotal.add(btn_attente, 0, 2);
                gridTotal.add(btn_encaisse, 1, 2);

            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (BasicException ex) {
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        }
    }

    public void validUpdateCuisine() {

        try {
            if (ticket.getLinesCount() > 0) {
                for (TicketLineInfo line : ticket.getLines()) {
                    if (!line.isNext()) {
                        Double ht = (line.getPrice() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht * line.getMultiply());
                        line.setTaxAmount((line.getPrice() - line.getDiscount() - ht) * line.getMultiply());
                    }

                }

                ticket.setLastUpdate(new Date());
                dlSales.updateTicket(ticket, m_App.getInventoryLocation(), null, m_App.getAppUserView().getUser());

                TicketInfo ticketToPrinter = (TicketInfo) ticket.clone();
                java.util.concurrent.Executors.newSingleThreadExecutor().execute(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            getRemoteAddOrder().updateOrderKitchen(ticketToPrinter);
                        } catch (RemoteException ex) {
                            java.util.logging.Logger.getLogger(Controller.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
                        }
                    }
                });

                changeEtatTicket();

                com.telvozo.pos.forms.AppLocal.ticket = null;
                initTicket();
                loadPanier();
                changeTypeAfterOrder();
                gridPane.getChildren().clear();
                gridPane.add(button_caisse, 0, 0);

                // réorganiser la grille du total et ses boutons
                Dimension dimCancel = Toolkit.getDefaultToolkit().getScreenSize();
                gridTotal.setPrefHeight((dimCancel.getHeight() - 55) * 0.3);
                btn_next.setPrefHeight(gridTotal.getPrefHeight() * 0.3);
                text_total.setPrefHeight(gridTotal.getPrefHeight() * 0.3);
                gridTotal.getChildren().clear();
                gridTotal.add(btn_next, 0, 0, 2, 1);
                gridTotal.add(text_total, 0, 1, 2, 1);
                gridTotal.add(btn_attente, 0, 2);
                gridTotal.add(btn_encaisse, 1, 2);

            } else {

                Toolkit.getDefaultToolkit().beep();
            }
        } catch (BasicException ex) {
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        }
    }

    public void validUpdateCaisse() {

        try {


            if (com.telvozo.pos.forms.AppLocal.table != null) {

                if (ticket.getTable() != null) {
                    dlSales.setAvailableTable(ticket.getTable().getId());
                }
                ticket.setTable(com.telvozo.pos.forms.AppLocal.table);

            }

            com.telvozo.pos.printer.PrinterHelper printer = new com.telvozo.pos.printer.PrinterHelper();

            MarqueNFC marqueNF = dlSales.getMarqueNF();

            EnteteInfo entetTicket = new EnteteInfo("", "0", "4.1.20", 0, marqueNF.getCompany(), marqueNF.getAdresse1(),
                    marqueNF.getZipCode(), marqueNF.getCity(), marqueNF.getCountry(), marqueNF.getSiret(), marqueNF.getCodeNAF(), marqueNF.getIntraTVA(),
                    ticket.getDate(), "Commande", ticket.getLinesCount(), ticket.getId(), com.telvozo.pos.forms.AppLocal.header, com.telvozo.pos.forms.AppLocal.footer, "pending", "");

            Decreaser.getInstance(dlSales, ticket.getId(), "Commande", ticket.getNumero_order());

            printer.printRappelTickets(ticket.getNumero_order(), ticket, entetTicket, 0L);

            validUpdateCuisine();
        } catch (BasicException ex) {
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        }
    }

    public void validUpdateKitchen() {
        if (com.telvozo.pos.forms.AppLocal.table != null) {

            try {
                if (ticket.getTable() != null) {
                    dlSales.setAvailableTable(ticket.getTable().getId());
                }
            } catch (BasicException ex) {
                com.telvozo.pos.util.LogToFile.log("sever", null, ex);
            }
            ticket.setTable(com.telvozo.pos.forms.AppLocal.table);

        }
        prepareTicketCuisineMAJ1();
        printKitchenTicketsMAJ();
        validUpdateCuisine();


    }

    // ========== Methode prepareTicketCuisineMAJ1 ==========

    public void prepareTicketCuisineMAJ1() {
        printers.clear();
        productToSend.clear();
        listDelete.clear();

        int i = 0;
        for (TicketLineInfo line : ticket.getLines()) {
            boolean sendProduct;

            if (!line.isDiver()) {
                if (!line.isNext()) {
                    if (line.getID() == -1) {

                        sendProduct = false;
                        try {
                            for (ProductTicket product : line.getListProducts()) {
                                if (product.getPrinterID() != -1) {
                                    sendProduct = true;
                                    PrinterInfo printerTmp = dlSales.getPrinterByID(product.getPrinterID());

                                    addPrinter(printerTmp);
                                }
                            }

                            com.telvozo.pos.ticket.ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());

                            if (productTmp.getPrinterID() != -1) {
                                sendProduct = true;
                                line.setPrinterID(productTmp.getPrinterID());
                                PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                                addPrinter(printerTmp);
                            }





                            if (sendProduct) {
                                line.setTypeUpdate("add");
                                productToSend.add(line);
                            }



                        } catch (BasicException ex) {
                            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
                        }


                    } else {

                        try {


                            for (ProductTicket product : line.getListProducts()) {
                                int found = -1;
                                for (ProductTicket productExist : dlSales.getProductsTicket(line.getID())) {
                                    if (product.getIdProduct() == productExist.getIdProduct()) {
                                        found = 1;
                                    }
                                }

                                if (found == -1) {
                                    line.getListNew().add(product);
                                    if (product.getPrinterID() != -1) {
                                        PrinterInfo printerTmp = dlSales.getPrinterByID(product.getPrinterID());

                                        addPrinter(printerTmp);
                                    }
                                } else {

                                    int changeSupplement = 0;

                                    for (ItemOrderInfo ingredient : line.getListIngredients()) {

                                        int foundIngredient = -1;
                                        for (ItemOrderInfo itemOrder : dlSales.getIngredientsTicket(line.getID())) {
                                            if (ingredient.getIdCarte() == itemOrder.getIdCarte() && ingredient.getIdProduct() == itemOrder.getIdProduct() && ingredient.getSupplement() == itemOrder.getSupplement()) {
                                                foundIngredient = 1;
                                            }
                                        }
                                        if (foundIngredient == -1) {
                                            if (ingredient.getIdProduct() == product.getIdProduct()) {
                                                changeSupplement = 1;
                                            }

                                        }
                                    }

                                    for (ItemOrderInfo itemOrder : dlSales.getIngredientsTicket(line.getID())) {
                                        int foundIngredient = -1;
                                        for (ItemOrderInfo ingredient : line.getListIngredients()) {

                                            if (ingredient.getIdCarte() == itemOrder.getIdCarte() && ingredient.getIdProduct() == itemOrder.getIdProduct() && ingredient.getSupplement() == itemOrder.getSupplement()) {
                                                foundIngredient = 1;
                                            }
                                        }
                                        if (foundIngredient == -1) {
                                            if (itemOrder.getIdProduct() == product.getIdProduct()) {
                                                changeSupplement = 1;
                                            }

                                        }
                                    }

                                    for (OptionItemOrder supplement : line.getListSupplements()) {

                                        int foundOption = -1;
                                        int number = 0;

                                        for (OptionItemOrder itemOrder : dlSales.getOptionTicket(line.getID())) {
                                            if (supplement.getIdCarte() == itemOrder.getIdCarte() && supplement.getIdProduct() == itemOrder.getIdProduct() && supplement.getSupplement() == itemOrder.getSupplement()) {
                                                foundOption = 1;
                                                number = itemOrder.getNumberOption();
                                            }
                                        }
                                        if (foundOption == -1 && supplement.getIdProduct() == product.getIdProduct()) {
                                            changeSupplement = 1;

                                        } else {

                                            if (number != supplement.getNumberOption()) {
                                                changeSupplement = 1;
                                            }

                                        }
                                    }


                                    for (OptionItemOrder itemOrder : dlSales.getOptionTicket(line.getID())) {

                                        int foundOption = -1;
                                        for (OptionItemOrder supplement : line.getListSupplements()) {

                                            if (supplement.getIdCarte() == itemOrder.getIdCarte() && supplement.getIdProduct() == itemOrder.getIdProduct() && supplement.getSupplement() == itemOrder.getSupplement()) {
                                                foundOption = 1;
                                            }
                                        }
                                        if (foundOption == -1) {
                                            if (itemOrder.getIdProduct() == product.getIdProduct()) {
                                                changeSupplement = 1;
                                            }

                                        }
                                    }

                                    if (changeSupplement == 1) {
                                        line.getListUpdate().add(product);
                                        if (product.getPrinterID() != -1) {
                                            PrinterInfo printerTmp = dlSales.getPrinterByID(product.getPrinterID());

                                            addPrinter(printerTmp);
                                        }
                                    }
                                }
                            }

                            for (ProductTicket productExist : dlSales.getProductsTicket(line.getID())) {
                                int found = -1;
                                for (ProductTicket product : line.getListProducts()) {
                                    if (product.getIdProduct() == productExist.getIdProduct()) {
                                        found = 1;
                                    }
                                }

                                if (found == -1) {
                                    line.getListDelete().add(productExist);
                                    if (productExist.getPrinterID() != -1) {
                                        PrinterInfo printerTmp = dlSales.getPrinterByID(productExist.getPrinterID());

                                        addPrinter(printerTmp);
                                    }
                                }
                            }


                            int change = 0;

                            for (ItemOrderInfo ingredient : line.getListIngredients()) {

                                int found = -1;

                                for (ItemOrderInfo itemOrder : dlSales.getIngredientsTicket(line.getID())) {

                                    if (ingredient.getIdCarte() == itemOrder.getIdCarte() && ingredient.getIdProduct() == itemOrder.getIdProduct() && ingredient.getSupplement() == itemOrder.getSupplement()) {
                                        found = 1;

                                    }

                                }

                                if (found == -1) {
                                    change = 1;

                                }

                            }


                            for (ItemOrderInfo itemOrder : dlSales.getIngredientsTicket(line.getID())) {
                                int found = -1;
                                for (ItemOrderInfo ingredient : line.getListIngredients()) {

                                    if (ingredient.getIdCarte() == itemOrder.getIdCarte() && ingredient.getIdProduct() == itemOrder.getIdProduct() && ingredient.getSupplement() == itemOrder.getSupplement()) {
                                        found = 1;
                                    }
                                }
                                if (found == -1) {

                                    change = 1;
                                }
                            }


                            for (OptionItemOrder supplement : line.getListSupplements()) {

                                int found = -1;
                                int number = 0;
                                for (OptionItemOrder itemOrder : dlSales.getOptionTicket(line.getID())) {
                                    if (supplement.getIdCarte() == itemOrder.getIdCarte() && supplement.getIdProduct() == itemOrder.getIdProduct() && supplement.getSupplement() == itemOrder.getSupplement()) {
                                        found = 1;
                                        number = itemOrder.getNumberOption();
                                    }
                                }

                                if (found == -1) {

                                    change = 1;

                                } else {

                                    if (number != supplement.getNumberOption()) {
                                        change = 1;
                                    }
                                }
                            }


                            for (OptionItemOrder itemOrder : dlSales.getOptionTicket(line.getID())) {

                                int found = -1;
                                for (OptionItemOrder supplement : line.getListSupplements()) {

                                    if (supplement.getIdCarte() == itemOrder.getIdCarte() && supplement.getIdProduct() == itemOrder.getIdProduct() && supplement.getSupplement() == itemOrder.getSupplement()) {
                                        found = 1;
                                    }
                                }
                                if (found == -1) {

                                    change = 1;
                                }
                            }


                            TicketLineInfo oldTcketLine = dlSales.getTicketLineById(line.getID());

                            if (oldTcketLine.getMultiply() != line.getMultiply()) {
                                change = 1;
                            }

                            sendProduct = false;

                            if (change == 1) {
                                com.telvozo.pos.ticket.ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());

                                if (productTmp.getPrinterID() != -1) {
                                    sendProduct = true;

                                    line.setPrinterID(productTmp.getPrinterID());
                                    PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());


                                    addPrinter(printerTmp);

                                }
                            }

                            if (line.getListDelete().size() > 0 || line.getListNew().size() > 0 || line.getListUpdate().size() > 0 || sendProduct) {
                                line.setTypeUpdate("update");
                                com.telvozo.pos.ticket.ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                                if (productTmp.getPrinterID() != -1) {
                                    line.setPrinterID(productTmp.getPrinterID());
                                    PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());

                                    addPrinter(printerTmp);
                                }

                                productToSend.add(line);

                            }
                        } catch (BasicException ex) {
                            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
                        }

                    }
                } else if (productToSend.size() > 0) {
                    if (!productToSend.get(productToSend.size() - 1).isNext()) {
                        TicketLineInfo linePrevious = new TicketLineInfo();
                        linePrevious.setNext(true);
                        productToSend.add(linePrevious);
                    }
                } else {
                    TicketLineInfo linePrevious = new TicketLineInfo();
                    linePrevious.setNext(true);
                    productToSend.add(linePrevious);
                }
                i++;
            }
        }


        try {
            for (TicketLineInfo ticketLineInfo : dlSales.getTicketLine(ticket.getId())) {
                if (!ticketLineInfo.isDiver() && !ticketLineInfo.isNext()) {
                    com.telvozo.pos.ticket.ProductInfoExt productTmp = dlSales.getProductInfoById(ticketLineInfo.getProductID());
                    if (productTmp.getPrinterID() != -1) {
                        int found = -1;
                        for (TicketLineInfo l : ticket.getLines()) {
                            if (ticketLineInfo.getID() == l.getID()) {
                                found = 1;
                            }
                        }
                        if (found == -1) {

                            ticketLineInfo.setPrinterID(productTmp.getPrinterID());
                            listDelete.add(ticketLineInfo);
                            if (productTmp.getPrinterID() != -1) {
                                PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());

                                addPrinter(printerTmp);
                            }
                        }

                    }
                }
            }

        } catch (BasicException ex) {
            com.telvozo.pos.util.LogToFile.log("sever", null, ex);
        }

    }

    // ========== Methode printKitchenTicketsMAJ ==========

    public void printKitchenTicketsMAJ() {

        com.telvozo.pos.printer.PrinterHelper printer = new com.telvozo.pos.printer.PrinterHelper();
        Decreaser.getInstance(dlSales, ticket.getId(), "Ticket cuisine", ticket.getNumero_order());
        printer.printKitchenTicketsMAJ1(ticket, ticket.getType(), printers, productToSend, listDelete, printFond, isSeparate, displayNumOrder, displayNameServeur);

    }

}
