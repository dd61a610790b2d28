package com.telvozo.controllers;
import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.printer.DisplayCustomer;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TableInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.LogToFile;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class Controller {

    private AppView m_App;
    private TicketInfo ticket;
    //copy of current ticket to send it to the server and the printer
    TicketInfo tikcetToSendToPrinter;
    //dataSale used to save ticket in Database
    private DataLogicSales dlSales;
    private List<TableInfo> unavailableTables;
    private String typeOrder;

    private Scene scene;

    @FXML
    Button button_plan;
    @FXML
    Button button_plan_update;

    protected List<PrinterInfo> printers;
    private List<TicketLineInfo> productToSend;
    protected String typeDisplay;
    protected DisplayCustomer displyCustomer;

    private boolean paymentSepare;

    public void orderAttente(TableInfo table, int bipper, String type) {
        if (ticket.getLinesCount() > 0) {

            if (ticket.getTable() == null) {
                ticket.setTable(table);
            }

            ticket.setBipper(bipper);
            ticket.setType(type);
            try {
                for (TicketLineInfo line : ticket.getLines()) {
                    if (!line.isNext()) {

                        Double ht = (line.getPrice() * line.getMultiply() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht);
                        line.setTaxAmount((line.getPrice() * line.getMultiply() - line.getDiscount()) - ht);
                    }
                }

                if (ticket.getTotal() >= 0) {
                    ticket.resetPayments();
                }
                prepareTicketCuisine();

                int numberOrder = dlSales.getumberOrder();
                ticket.setNumero_order(numberOrder);

                try {
                    dlSales.incrementNumber(numberOrder + 1);
                } catch (BasicException ex) {
                    LogToFile.log("sever", null, ex);
                }
                if (!"window".equals(typeDisplay)) {
                    displyCustomer.display("Total : " + ticket.printTotal(), "Merci", ticket, null);
                }
                ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
                ticket.setActiveCash(m_App.getActiveCashIndex());
                ticket.setDate(new Date());
                ticket.setAddress(-1);
                boolean serveur = false;
                //verify if this application is in order mode
                if (m_App.getProperties().getProperty("call.center") != null && "yes".equals(m_App.getProperties().getProperty("call.center")) && "client".equals(m_App.getProperties().getProperty("type.caisse"))) {
                    serveur = false;
                } else {
                    serveur = true;
                }
                dlSales.saveTicketAttente(ticket, m_App.getInventoryLocation(), serveur);
                tikcetToSendToPrinter = (TicketInfo) ticket.clone();
                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            getRemoteAddOrder().addOrderKitchen(tikcetToSendToPrinter);
                        } catch (RemoteException ex) {
                            Logger.getLogger(Controller.class
                                    .getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });

                printKitchen(type, ticket);

                printLabel(ticket);
                loadAfterAddOrder();
                changeTypeAfterOrder();
            } catch (SQLException | BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        } else {
            Toolkit.getDefaultToolkit().beep();
        }

    }

    public void loadAfterSave() {
        prepareTicketCuisine();
        printKitchen(ticket.getType(), ticket);
        printLabel(ticket);
        initTicket();
        loadPanier();

        if ("window".equals(typeDisplay)) {
            displyCustomer.clear();
        }
    }

    private void loadAfterAddOrder() {
        AppLocal.chooseCustomer = false;
        initTicket();
        loadPanier();

        if ("window".equals(typeDisplay)) {
            displyCustomer.clear();
        }
    }

    public void encaisser() {
        if (ticket.getLinesCount() > 0) {
            try {
                if ("yes".equals(m_App.getProperties().getProperty("mandatory.table")) && AppLocal.table == null) {
                    if (m_App.getProperties().getProperty("deactive.plan") != null && "yes".equals(m_App.getProperties().getProperty("deactive.plan"))) {
                        unavailableTables = dlSales.getunavailableTables();
                        String fxmlFile = "/fxml/popUp_Table.fxml";
                        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                        Parent rootNode = (Parent) loader.load();
                        final TableController controller = (TableController) loader.getController();
                        Scene scenePop = new Scene(rootNode, 500, 400);
                        scenePop.getStylesheets().add("/styles/styles.css");
                        final Stage modalStage = new Stage();
                        modalStage.setResizable(false);
                        modalStage.setScene(scenePop);
                        modalStage.initOwner(scene.getWindow());
                        modalStage.initModality(Modality.APPLICATION_MODAL);
                        modalStage.initStyle(StageStyle.UTILITY);
                        modalStage.setAlwaysOnTop(true);
                        controller.init(modalStage, m_App);
                        modalStage.show();
                        AppLocal.listPopUp.add(modalStage);
                        modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {
                                AppLocal.listPopUp.remove(modalStage);
                                Object[] result = controller.getResult();
                                if ((boolean) result[2]) {
                                    TableInfo table = (TableInfo) result[0];
                                    int couvert = (int) result[1];
                                    ticket.setCouverts(couvert);
                                    AppLocal.table = table;
                                    button_plan.setText("Table \n " + table.getNumber());
                                    button_plan_update.setText("Table \n " + table.getNumber());
                                    try {
                                        encaisserPart2();
                                    } catch (IOException ex) {
                                        LogToFile.log("sever", null, ex);
                                    }
                                }
                            }
                        });

                    } else {
                        //go to Jpanel table
                        AppLocal.chooseTable = true;
                        //link this ticket to the table
                        AppLocal.ticketSP = ticket;
                        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelPlanTable");
                        AppLocal.view_back = AppLocal.view_current;
                        AppLocal.view_current = "com.telvozo.pos.sales.JPanelPlanTable";
                    }
                } else {
                    encaisserPart2();
                }
            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }

    public void encaisserPart2() throws IOException {
        //if mandatory bip or the ticket can be seperated
        if ("yes".equals(m_App.getProperties().getProperty("mandatory.bip")) || (ticket.getTotal() > 0 && ticket.getLineSize() > 1 && paymentSepare && !AppLocal.licence.equals("venteDetail"))) {
            boolean bipperPop = "yes".equals(m_App.getProperties().getProperty("mandatory.bip"));
            boolean separePop = ticket.getTotal() > 0 && paymentSepare && !AppLocal.licence.equals("venteDetail");
            String fxmlFile = "/fxml/popUp_bipper.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            final BipperSepareController controller = (BipperSepareController) loader.getController();
            double heightPopUp;
            if (bipperPop && separePop) {
                heightPopUp = 550;
            } else if (bipperPop) {
                heightPopUp = 400;
            } else {
                heightPopUp = 200;
            }
            Scene scenePop = new Scene(rootNode, 400, heightPopUp);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, scene, bipperPop, separePop, heightPopUp);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    try {
                        Object[] resultBipper = controller.getResult();
                        if ((boolean) resultBipper[3]) {
                            int bipp = (int) resultBipper[0];
                            String typeBipp = "";
                            if (resultBipper[1] == null) {
                                typeBipp = typeOrder;
                            } else {
                                typeBipp = (String) resultBipper[1];
                            }
                            boolean separe = (boolean) resultBipper[2];
                            if (ticket.getTotal() > 0) {
                                encaissement(separe, bipp, typeBipp);
                            } else {
                                List<PaymentInfo> m_aPaymentInfo = new ArrayList<PaymentInfo>();
                                encaisserOrder(AppLocal.table, bipp, typeBipp, m_aPaymentInfo, null, true, true);
                            }
                        }
                    } catch (IOException ex) {
                        LogToFile.log("sever", null, ex);
                    } catch (BasicException ex) {
                        LogToFile.log("sever", null, ex);
                    } catch (URISyntaxException ex) {
                        LogToFile.log("sever", null, ex);
                    }
                }
            });

        } else {
            try {
                if (ticket.getTotal() > 0) {
                    encaissement(false, 0, typeOrder);
                } else {

                    List<PaymentInfo> m_aPaymentInfo = new ArrayList<PaymentInfo>();
                    encaisserOrder(AppLocal.table, 0, typeOrder, m_aPaymentInfo, null, true, true);

                }

            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            } catch (URISyntaxException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }

    public void saveOrder() {
        if (ticket.getLinesCount() > 0) {
            try {
                if ("yes".equals(m_App.getProperties().getProperty("mandatory.table")) && AppLocal.table == null) {
                    if (m_App.getProperties().getProperty("deactive.plan") != null && "yes".equals(m_App.getProperties().getProperty("deactive.plan"))) {
                        unavailableTables = dlSales.getunavailableTables();
                        String fxmlFile = "/fxml/popUp_Table.fxml";
                        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                        Parent rootNode = (Parent) loader.load();
                        final TableController controller = (TableController) loader.getController();
                        Scene scenePop = new Scene(rootNode, 500, 400);
                        scenePop.getStylesheets().add("/styles/styles.css");
                        final Stage modalStage = new Stage();
                        modalStage.setResizable(false);
                        modalStage.setScene(scenePop);
                        modalStage.initOwner(scene.getWindow());
                        modalStage.initModality(Modality.APPLICATION_MODAL);
                        modalStage.initStyle(StageStyle.UTILITY);
                        modalStage.setAlwaysOnTop(true);
                        controller.init(modalStage, m_App);
                        modalStage.show();
                        AppLocal.listPopUp.add(modalStage);
                        modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                            @Override
                            public void handle(WindowEvent event) {
                                AppLocal.listPopUp.remove(modalStage);
                                Object[] result = controller.getResult();
                                if ((boolean) result[2]) {
                                    TableInfo table = (TableInfo) result[0];
                                    int couvert = (int) result[1];
                                    ticket.setCouverts(couvert);
                                    AppLocal.table = table;
                                    button_plan.setText("Table \n " + table.getNumber());
                                    button_plan_update.setText("Table \n " + table.getNumber());
                                    try {
                                        saveOrderPart2();
                                    } catch (IOException ex) {
                                        LogToFile.log("sever", null, ex);
                                    }
                                }
                            }
                        });
                    } else {
                        //go to Jpanel table
                        AppLocal.chooseTable = true;
                        //link this ticket to the table
                        AppLocal.ticketSP = ticket;
                        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelPlanTable");
                        AppLocal.view_back = AppLocal.view_current;
                        AppLocal.view_current = "com.telvozo.pos.sales.JPanelPlanTable";
                    }
                } else {
                    saveOrderPart2();
                }
            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }

    public void saveOrderPart2() throws IOException {
        if ("yes".equals(m_App.getProperties().getProperty("mandatory.bip"))) {
            String fxmlFile = "/fxml/popUp_bipper.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            final BipperSepareController controller = (BipperSepareController) loader.getController();
            Scene scenePop = new Scene(rootNode, 400, 400);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, scene, true, false, 400);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] resultBipper = controller.getResult();
                    if ((boolean) resultBipper[3]) {
                        int bipp = (int) resultBipper[0];
                        String typeBipp = (String) resultBipper[1];
                        orderAttente(AppLocal.table, bipp, typeBipp);
                    }
                }
            });
        } else {
            orderAttente(AppLocal.table, 0, typeOrder);
        }
    }

    public void discount() {
        if (ticket.getTotal() > 0) {
            try {
                String fxmlFile = "/fxml/popUp_discount.fxml";
                FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                Parent rootNode = (Parent) loader.load();
                final DiscountController controller = (DiscountController) loader.getController();
                Scene scenePop = new Scene(rootNode, 500, 400);
                scenePop.getStylesheets().add("/styles/styles.css");
                final Stage modalStage = new Stage();
                modalStage.setResizable(false);
                modalStage.setScene(scenePop);
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);
                controller.init(modalStage, scene, ticket.getRealTotal(), ticket.getTypeDiscount(), ticket.getDiscount());
                modalStage.show();
                AppLocal.listPopUp.add(modalStage);
                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        AppLocal.listPopUp.remove(modalStage);
                        Object[] result = controller.getResult();
                        if ((boolean) result[2]) {
                            ticket.setDiscount((double) result[0]);
                            ticket.setTypeDiscount((String) result[1]);
                            loadPanier();
                        }
                    }
                });
            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
    }

    public void loadPrint() {
        try {
            String fxmlFile = "/fxml/popUp_print.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            final popUpPrint controller = (popUpPrint) loader.getController();
            Scene scenePop = new Scene(rootNode, 700, 500);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setTitle("Rappel ticket");
            modalStage.setResizable(false);
            modalStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/telvozo/images/favicon.png")));
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, m_App);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    if ((boolean) result[2]) {
                        try {
                            reloadCategories();
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }
                    if ((boolean) result[1]) {
                        initTicket();
                        loadPanier();
                        TicketInfo ticketResult = (TicketInfo) result[0];
                        ticket.setLines(ticketResult.getLines());
                        ticket.setDiscount(ticketResult.getDiscount());
                        for (TicketLineInfo line : ticket.getLines()) {
                            line.setPaid(false);
                            line.setUnits_paid(0.0);
                        }
                        loadPanier();
                    }
                }
            });

        } catch (IOException | BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void loadPInvoice() {
        try {
            String fxmlFile = "/fxml/popUp_invoice.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            final popUpInvoiceController controller = (popUpInvoiceController) loader.getController();
            Scene scenePop = new Scene(rootNode, 700, 500);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setTitle("Facture");
            modalStage.setResizable(false);
            modalStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/telvozo/images/favicon.png")));
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, m_App);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                }
            });

        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void openDrawer() {
        PrinterHelper printer = new PrinterHelper();
        printer.openCashDrawer();
    }

    public void prepareTicketCuisine() {
        printers.clear();
        productToSend.clear();
        for (TicketLineInfo line : ticket.getLines()) {
            if (!line.isDiver()) {
                if (!line.isNext()) {
                    if (line.isMenu()) {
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
                            ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                            if (productTmp.getPrinterID() != -1) {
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
                            ProductInfoExt productTmp = dlSales.getProductInfoById(line.getProductID());
                            if (productTmp.getPrinterID() != -1) {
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
    }
}
