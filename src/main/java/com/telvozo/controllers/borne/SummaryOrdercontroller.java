/*
 * Drives the kiosk order summary, built around the shared AppLocal.ticketBorne. initialize reads
 * print and display flags from the app properties, applies the kiosk colour and fills the list
 * view from the ticket. AddOrder completes the order: it computes net and tax amounts for each
 * line, assigns the next order number, stamps cash, date and user, builds the kitchen printer and
 * line lists, and saves the ticket. It then starts the kitchen print on a background thread,
 * prints a customer receipt with a QR code from a clone, and calls showBorne. printers and
 * productToSend are filled by prepareTicketCuisine and read by printKitchen, so the prepare step
 * must come first.
 */
package com.telvozo.controllers.borne;

import com.itextpdf.text.DocumentException;
import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.format.Formats;
import com.telvozo.models.HBoxLine;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppUser;
import com.telvozo.pos.forms.JRootApp;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.SupplementItemInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.ticket.UserInfo;
import com.telvozo.pos.util.ColorUtils;
import com.telvozo.pos.util.LogToFile;
import com.telvozo.qrcode.QrCodeHelper;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.FlowPane;

import javax.swing.JFrame;

public class SummaryOrdercontroller {

    private Scene catalogScene;
    @FXML
    ListView list_detail;
    @FXML
    Label total_order_label;
    @FXML
    FlowPane main_pane;
    @FXML
    Button btn_update;

    private JRootApp m_App;
    private DataLogicSales dlSales;
    private List<PrinterInfo> printers;
    /**
     * Distinct label printers, rebuilt on every prepareLabel call.
     */
    protected List<PrinterInfo> printersLabel;
    /**
     * Lines to send to the kitchen, in ticket order, with a blank line marked next standing in for
     * each separator line.
     */
    private List<TicketLineInfo> productToSend;
    private boolean printFond;
    private boolean isSeparate;
    private boolean displayNumOrder;
    private boolean displayQuantity;
    private boolean displayNameServeur;

    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

    public void initialize(JRootApp app, Scene scene) throws BasicException {
        this.m_App = app;
        //inisialize style
        String color_hex = ColorUtils.getColor(AppLocal.color_borne);
        main_pane.setStyle("-fx-background-color: " + color_hex + ";");
        btn_update.setStyle("-fx-background-color: " + color_hex + ";");
        printFond = false;
        isSeparate = false;
        displayQuantity = false;
        // Server names print only when display.nameServeur is exactly "yes". A missing property
        // leaves the flag off.
        if (m_App.getProperties().getProperty("display.nameServeur") != null && "yes".equals(m_App.getProperties().getProperty("display.nameServeur"))) {
            displayNameServeur = true;
        } else {
            displayNameServeur = false;
        }
        // The order number shows unless display.numberOrder is exactly "no", so a missing property
        // means it is displayed.
        if (m_App.getProperties().getProperty("display.numberOrder") != null && "no".equals(m_App.getProperties().getProperty("display.numberOrder"))) {
            displayNumOrder = false;
        } else {
            displayNumOrder = true;
        }
        if (m_App.getProperties().getProperty("print.fondNoir") != null && "yes".equals(m_App.getProperties().getProperty("print.fondNoir"))) {
            printFond = true;
        }
        if (m_App.getProperties().getProperty("separate.option") != null && "yes".equals(m_App.getProperties().getProperty("separate.option"))) {
            isSeparate = true;
        }
        // Quantities show unless deactive.quantity is exactly "yes".
        if (m_App.getProperties().getProperty("deactive.quantity") != null && "yes".equals(m_App.getProperties().getProperty("deactive.quantity"))) {
            displayQuantity = false;
        } else {
            displayQuantity = true;
        }
        // Kept so that updateOrder can return to the catalog scene that opened this page.
        this.catalogScene = scene;
        printers = new ArrayList<>();
        printersLabel = new ArrayList<>();
        productToSend = new ArrayList<>();
        dlSales = (DataLogicSales) m_App.getBean("com.telvozo.dao.DataLogicSales");
        loadPanier();

    }

    public void AddOrder() {
        try {
            for (TicketLineInfo line : AppLocal.ticketBorne.getLines()) {
                if (!line.isNext()) {
                    /* calcule TVA*/
                    Double ht = (line.getPrice() - line.getDiscount()) / (1 + line.getTaxRate());
                    line.setHtAmount(ht * line.getMultiply());
                    line.setTaxAmount(((line.getPrice() - line.getDiscount()) - ht) * line.getMultiply());

                    /* end calcule */
                }
            }
            // Takes the current counter value for this order and stores value + 1 as the next
            // number.
            int numberOrder = dlSales.getumberOrder();
            AppLocal.ticketBorne.setNumero_order(numberOrder);
            dlSales.incrementNumber(numberOrder + 1);
            AppLocal.ticketBorne.setActiveCash(this.m_App.getActiveCashIndex());
            AppLocal.ticketBorne.setDate(new Date());
            // Logs in with a fixed code, and the returned user's id and name go on the ticket.
            AppUser user = this.m_App.login("123666");
            // Must run before saveTicketAttente and printKitchen. It sets printer IDs on the lines
            // and fills printers and productToSend for the kitchen job.
            prepareTicketCuisine();
            AppLocal.ticketBorne.setUser(new UserInfo(user.getId(), user.getName()));
            AppLocal.ticketBorne.setAddress(-1);
            dlSales.saveTicketAttente(AppLocal.ticketBorne, this.m_App.getInventoryLocation(), true);
            // The receipt is printed from this clone, while the kitchen job started next reads
            // AppLocal.ticketBorne from another thread.
            TicketInfo ticketInfo = (TicketInfo) AppLocal.ticketBorne.clone();
            printKitchen(AppLocal.ticketBorne.getType());
            printTicketCaisse(ticketInfo);
            m_App.showBorne();
        } catch (SQLException | BasicException ex) {
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "L'enregistrement de la commande a échoué.", 1500, NPosition.CENTER);
            LogToFile.log("sever", null, ex);
        }
    }

    /**
     * For each non-separator line, loads the product's ingredients onto the line. When the product
     * has a label printer (not -1), records it on the line and adds that printer once, matched by
     * id. An error on one line is logged, and the loop goes on with the rest.
     */
    public void prepareLabel() {
        printersLabel.clear();
        for (TicketLineInfo line : AppLocal.ticketBorne.getLines()) {
            if (!line.isNext()) {
                try {
                    ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                    List<SupplementItemInfo> ingrediens = dlSales.getIngredientsByProducts(line.getProductID());
                    line.setListIngredientsIN(ingrediens);
                    if (productTmp != null && productTmp.getPrinterLabel() != -1) {
                        line.setPrinterLabel(productTmp.getPrinterLabel());
                        PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterLabel());
                        int found = -1;
                        // found stays -1 only when no printer already in the list has the same id,
                        // which keeps duplicates out.
                        for (PrinterInfo printer : printersLabel) {
                            if (printer.getId() == printerTmp.getId()) {
                                found = 1;
                            }
                        }
                        if (found == -1) {
                            printersLabel.add(printerTmp);
                        }
                    }
                } catch (BasicException ex) {
                    LogToFile.log("sever", null, ex);
                    
                }
            }

        }

    }

    /**
     * Rebuilds the label printer list from the current ticket, then prints labels with the status
     * text "PAYEE". Both IO and PDF errors show the same notice.
     */
    public void printLabel() {

        prepareLabel();
        PrinterHelper printer = new PrinterHelper();
        try {
            printer.printLabel(AppLocal.ticketBorne, "PAYEE", printersLabel);
        } catch (IOException ex) {
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "L'impression de l'etiquette a échoué.", 1500, NPosition.CENTER);
            LogToFile.log("sever", null, ex);
            
        } catch (DocumentException ex) {
            
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "L'impression de l'etiquette a échoué.", 1500, NPosition.CENTER);
            LogToFile.log("sever", null, ex);
        }

    }

    /**
     * Clears and rebuilds printers and productToSend from the shared ticket. Miscellaneous lines
     * are dropped, separator lines become fresh next-marked lines, and the other lines are routed
     * by printer id, where -1 means no printer.
     */
    public void prepareTicketCuisine() {
        printers.clear();
        productToSend.clear();

        for (TicketLineInfo line : AppLocal.ticketBorne.getLines()) {
            if (line.isDiver()) {
                // miscellaneous lines are not sent to the kitchen
            } else if (!line.isNext()) {
                // A menu line goes to the kitchen if any of its products has a printer or the menu
                // product itself has one. Each printer it uses is added once.
                if (line.isMenu()) {
                    // boolean have les produits du menu
                    boolean sendProduct = false;
                    try {
                        for (ProductTicket product : line.getListProducts()) {
                            if (product.getPrinterID() != -1) {
                                sendProduct = true;
                                PrinterInfo printerTmp = dlSales.getPrinterByID(product.getPrinterID());
                                int found = -1;
                                for (PrinterInfo printer : printers) {
                                    if (printer.getId() == printerTmp.getId()) {
                                        found = 1;
                                    }
                                }
                                if (found == -1) {
                                    printers.add(printerTmp);
                                }
                            }

                        }
                        // The menu's own product is checked too, and its printer is also written
                        // onto the line.
                        ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                        if (productTmp != null && productTmp.getPrinterID() != -1) {
                            sendProduct = true;
                            line.setPrinterID(productTmp.getPrinterID());
                            PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                            int found = -1;
                            for (PrinterInfo printer : printers) {
                                if (printer.getId() == printerTmp.getId()) {
                                    found = 1;
                                }
                            }
                            if (found == -1) {
                                printers.add(printerTmp);
                            }
                        }
                        if (sendProduct) {
                            productToSend.add(line);
                        }
                    } catch (BasicException ex) {
                        LogToFile.log("sever", null, ex);
                    }
                } else {
                    try {
                        // A plain product goes to the kitchen only if it is found and has a
                        // printer. For example, a product with printer -1 is neither sent nor adds
                        // a printer.
                        ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                        if (productTmp != null && productTmp.getPrinterID() != -1) {
                            line.setPrinterID(productTmp.getPrinterID());
                            productToSend.add(line);
                            PrinterInfo printerTmp = dlSales.getPrinterByID(productTmp.getPrinterID());
                            int found = -1;
                            for (PrinterInfo printer : printers) {
                                if (printer.getId() == printerTmp.getId()) {
                                    found = 1;
                                }
                            }
                            if (found == -1) {
                                printers.add(printerTmp);
                            }
                        }
                    } catch (BasicException ex) {
                        LogToFile.log("sever", null, ex);
                    }
                }

            } else {
                TicketLineInfo linePrevious = new TicketLineInfo();
                linePrevious.setNext(true);
                productToSend.add(linePrevious);
            }
        }
    }

    public void printKitchen(String type) {
        AppLocal.ticketBorne.setType(type);
        // A single-thread executor runs the print off the JavaFX thread, so this method returns at
        // once. shutdown lets the submitted task finish and then ends the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                PrinterHelper printer = new PrinterHelper();
                Decreaser.getInstance(dlSales, AppLocal.ticketBorne.getId(), "Ticket cuisine", AppLocal.ticketBorne.getNumero_order());
                // The print and display flags read in initialize are passed straight through.
                // printers and productToSend are read here on the worker thread after
                // prepareTicketCuisine filled them.
                printer.printKitchenTickets(AppLocal.ticketBorne, type, printers, productToSend, displayQuantity, printFond, isSeparate, displayNumOrder, displayNameServeur);
            }
        });
        executor.shutdown();
    }

    private void printTicketCaisse(TicketInfo ticketInfo) {
        try {
            // Builds a QR image from the ticket and a header from the getMarqueNF company details
            // plus AppLocal header and footer. Any exception, including a missing company record,
            // ends in the error notice instead of being thrown.
            BufferedImage result = QrCodeHelper.orderToImageQrCode(ticketInfo);
            MarqueNFC marqueNF = dlSales.getMarqueNF();
            EnteteInfo entetTicket = new EnteteInfo("", "0", "4.1.20", 0, marqueNF.getCompany(), marqueNF.getAdresse1(), marqueNF.getZipCode(), marqueNF.getCity(), marqueNF.getCountry(), marqueNF.getSiret(), marqueNF.getCodeNAF(), marqueNF.getIntraTVA(), ticketInfo.getDate(), "Commande", ticketInfo.getLinesCount(), ticketInfo.getId(), AppLocal.header, AppLocal.footer, "pending", "");
            PrinterHelper printer = new PrinterHelper();
            printer.printTicketBorneCustomer(ticketInfo, entetTicket, 1L, result);
        } catch (Exception e) {
            new NotifyWindow(new JFrame(), NotifyType.ERROR_NOTIFICATION, "L'impression du ticket a échoué.", 1500, NPosition.CENTER);
            LogToFile.log("sever", null, e);
        }

    }

    /**
     * Rebuilds the cart list from the shared ticket. Each line is followed by "+name" rows for
     * supplements and " sans " rows for removed ingredients, both only when their idProduct is -1,
     * and then by one row per menu product. If the ticket is null, the view keeps its old content.
     */
    public void loadPanier() {
        if (AppLocal.ticketBorne != null) {
            total_order_label.setText(AppLocal.ticketBorne.printTotal());
            list_detail.getItems().clear();
            List<HBoxLine> list = new ArrayList<>();
            for (TicketLineInfo line : AppLocal.ticketBorne.getLines()) {
                if (!line.isNext()) {
                    HBoxLine componentLine = new HBoxLine(line);
                    list.add(componentLine);
                    for (OptionItemOrder supplement : line.getListSupplements()) {
                        if (supplement.getIdProduct() == -1) {

                            // Zero-priced supplements get an empty price text through printPrice.
                            HBoxLine componentLineOption = new HBoxLine("+" + supplement.getNameSupplement(), printPrice(supplement.getPrice().doubleValue()));
                            list.add(componentLineOption);
                        }

                    }
                    for (ItemOrderInfo ingredient : line.getListIngredients()) {
                        if (ingredient.getIdProduct() == -1) {
                            HBoxLine componentLineIngredient = new HBoxLine(" sans " + ingredient.getNameSupplement());
                            list.add(componentLineIngredient);
                        }

                    }
                    for (ProductTicket item : line.getListProducts()) {
                        // Menu product rows carry the line quantity when it is above 1. For
                        // example, multiply 2 gives " 2 " followed by the product name.
                        if (line.getMultiply() > 1) {
                            HBoxLine componentLineItem = new HBoxLine(" " + printQuantity(line.getMultiply()) + " " + item.getNameProduct(), item.printPrice());
                            list.add(componentLineItem);
                        } else {
                            HBoxLine componentLineItem = new HBoxLine(" " + item.getNameProduct(), item.printPrice());
                            list.add(componentLineItem);
                        }
                    }

                }

            }
            ObservableList observableList = FXCollections.observableArrayList();
            observableList.setAll(list);
            list_detail.setItems(observableList);
        }

    }

    /**
     * Free items show no price instead of a formatted zero.
     */
    public String printPrice(double price) {
        if (price != 0) {
            return Formats.CURRENCY.formatValue(price);
        } else {
            return "";
        }
    }

    /**
     * Whole numbers use the integer format and others the decimal format. For example, 2.0 prints
     * as INT and 1.5 as DOUBLE.
     */
    public String printQuantity(double multiply) {
        if (multiply == Math.round(multiply)) {
            return Formats.INT.formatValue(multiply);
        } else {
            return Formats.DOUBLE.formatValue(multiply);
        }
    }

    /**
     * Leaves AppLocal.ticketBorne untouched, so the catalog scene set back here still has the same
     * ticket to edit.
     */
    public void updateOrder() {
        // retour scene cataloque recupration de panie
        m_App.getFxPanel().setScene(catalogScene);

    }

}
