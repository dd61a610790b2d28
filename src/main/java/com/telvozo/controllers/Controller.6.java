package com.telvozo.controllers;
import com.telvozo.basic.BasicException;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.payment.TPE;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.printer.DisplayCustomer;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.TableInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.LogToFile;
import com.telvozo.service.AvoirService;
import java.awt.Toolkit;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class Controller {

    private AppView m_App;
    private TicketInfo ticket;
    TicketInfo tikcetToSendToPrinter;
    private DataLogicSales dlSales;
    protected List<CategoryInfo> categories;

    private List<TableInfo> unavailableTables;

    private String typeOrder;
    private Scene scene;
    private AvoirService avoirService;
    @FXML
    Button label_qte, button_sp, button_emp, button_lv, button_bar, button_terasse, button_happy,
            button_plan, button_plan_update;

    protected String typeDisplay;
    protected DisplayCustomer displyCustomer;
    private CategoryInfo currentCategory;
    private boolean printFond, isSeparate,displayQuantity;

    public void loadHappyHour() {
        try {
            categories = dlSales.getRootCategories();
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        if (button_sp.getStyleClass().contains("type_order_selected")) {
            button_sp.getStyleClass().remove("type_order_selected");
        }
        if (!button_sp.getStyleClass().contains("type_order")) {
            button_sp.getStyleClass().add("type_order");
        }
        if (button_emp.getStyleClass().contains("type_order_selected")) {
            button_emp.getStyleClass().remove("type_order_selected");
        }
        if (!button_emp.getStyleClass().contains("type_order")) {
            button_emp.getStyleClass().add("type_order");
        }
        if (button_terasse.getStyleClass().contains("type_order_selected")) {
            button_terasse.getStyleClass().remove("type_order_selected");
        }
        if (!button_terasse.getStyleClass().contains("type_order")) {
            button_terasse.getStyleClass().add("type_order");
        }
        if (button_bar.getStyleClass().contains("type_order_selected")) {
            button_bar.getStyleClass().remove("type_order_selected");
        }
        if (!button_bar.getStyleClass().contains("type_order")) {
            button_bar.getStyleClass().add("type_order");
        }
        if (button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().remove("type_order_selected");
        }
        if (!button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().add("type_order");
        }
        if (button_happy.getStyleClass().contains("type_order")) {
            button_happy.getStyleClass().remove("type_order");
        }
        if (!button_happy.getStyleClass().contains("type_order_selected")) {
            button_happy.getStyleClass().add("type_order_selected");
        }
        cancelOrderLV();
        typeOrder = "Happy Hour";

        if (ticket.getDiscount() == 0) {
            addDiscountHH();
            loadPanier();
        }
        loadCategories();
    }

    public void next() {

        TicketLineInfo ticketNext = new TicketLineInfo();
        ticketNext.setNext(true);
        if (m_App.getProperties().getProperty("commande.plustard") != null && "yes".equals(m_App.getProperties().getProperty("commande.plustard"))) {
            if (!ticket.isHasNext()) {

                ticketNext.setNextRetourn("-------Plus tard à emporter-------");
                ticket.addLine(ticketNext);
                loadPanier();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }

        } else {
            ticketNext.setNextRetourn("---------Faire Suivre-------------");
            ticket.addLine(ticketNext);

            loadPanier();

        }
    }

    public void showPlan() {
        if (m_App.getProperties().getProperty("deactive.plan") != null && "yes".equals(m_App.getProperties().getProperty("deactive.plan"))) {
            try {
                unavailableTables = dlSales.getunavailableTables();
                final String fxmlFile = "/fxml/popUp_Table.fxml";
                final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                final Parent rootNode = (Parent) loader.load();
                final TableController controller = (TableController) loader.getController();

                final Scene scenePop = new Scene(rootNode, 500, 400);
                scenePop.getStylesheets().add("/styles/styles.css");
                Stage modalStage = new Stage();
                modalStage.setResizable(false);
                modalStage.setScene(scenePop);
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);
                controller.init(modalStage,m_App);

                modalStage.show();

                AppLocal.listPopUp.add(modalStage);

                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {

                        AppLocal.listPopUp.remove(modalStage);
                        Object[] result = controller.getResult();

                        if ((boolean) result[2]) {

                            final TableInfo table = (TableInfo) result[0];
                            int couvert = (int) result[1];

                            ticket.setCouverts(couvert);

                            AppLocal.table = table;
                            button_plan.setText("Table \n " + table.getNumber());
                            button_plan_update.setText("Table \n " + table.getNumber());
                        }

                    }
                });
            } catch (IOException | BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        } else {
            AppLocal.chooseTable = true;
            m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelPlanTable");
            AppLocal.view_back = "com.telvozo.pos.config.JCaissePanel";
            AppLocal.view_current = "com.telvozo.pos.sales.JPanelPlanTable";
        }
    }

    public void showAttente() {

        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelOrderSuivi");
        AppLocal.view_back = "com.telvozo.pos.config.JCaissePanel";
        AppLocal.view_current = "com.telvozo.pos.sales.JPanelOrderSuivi";
    }

    public void initOrder() {
        try {
            final String fxmlFile = "/fxml/popUp_initOrder.fxml";
            final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            final Parent rootNode = (Parent) loader.load();
            final InitOrderController controller = (InitOrderController) loader.getController();

            final Scene scenePop = new Scene(rootNode, 400, 150);
            scenePop.getStylesheets().add("/styles/styles.css");

            Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.setTitle("Nouvelle Commande");
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);

            controller.init(modalStage, "Êtes-vous sûr ?");

            modalStage.show();

            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    boolean result = controller.getResult();

                    if (result) {
                        initTicket();
                        loadPanier();
                    }
                }
            });
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void selectPoint() {
        if (label_qte.getText().length() >= 1) {
            label_qte.setText(label_qte.getText() + ".");
        }
    }

    public void qtt1() {
        label_qte.setText(label_qte.getText() + "1");
    }

    public void qtt00() {
        label_qte.setText(label_qte.getText() + "00");
    }

    public void qtt0() {
        label_qte.setText(label_qte.getText() + "0");
    }

    public void qtt2() {
        label_qte.setText(label_qte.getText() + "2");
    }

    public void qtt3() {
        label_qte.setText(label_qte.getText() + "3");
    }

    public void qtt4() {
        label_qte.setText(label_qte.getText() + "4");
    }

    public void qtt5() {
        label_qte.setText(label_qte.getText() + "5");
    }

    public void qtt6() {
        label_qte.setText(label_qte.getText() + "6");
    }

    public void qtt7() {
        label_qte.setText(label_qte.getText() + "7");
    }

    public void qtt8() {
        label_qte.setText(label_qte.getText() + "8");
    }

    public void qtt9() {
        label_qte.setText(label_qte.getText() + "9");
    }

    public void cleanQtt() {
        if (label_qte.getText().length() >= 1) {
            label_qte.setText(label_qte.getText().substring(0, label_qte.getText().length() - 1));
        }
    }

    public void paymentCach() {
        try {
            if (ticket.getLinesCount() > 0) {

                if ("yes".equals(m_App.getProperties().getProperty("mandatory.table")) && AppLocal.table == null) {
                    if (m_App.getProperties().getProperty("deactive.plan") != null && "yes".equals(m_App.getProperties().getProperty("deactive.plan"))) {
                        unavailableTables = dlSales.getunavailableTables();
                        final String fxmlFile = "/fxml/popUp_Table.fxml";
                        final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                        final Parent rootNode = (Parent) loader.load();
                        final TableController controller = (TableController) loader.getController();

                        final Scene scenePop = new Scene(rootNode, 500, 400);
                        scenePop.getStylesheets().add("/styles/styles.css");
                        Stage modalStage = new Stage();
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

                                    final TableInfo table = (TableInfo) result[0];
                                    int couvert = (int) result[1];

                                    ticket.setCouverts(couvert);

                                    AppLocal.table = table;
                                    button_plan.setText("Table \n " + table.getNumber());
                                    button_plan_update.setText("Table \n " + table.getNumber());
                                    try {
                                        paymentCachPart2();
                                    } catch (IOException ex) {
                                        LogToFile.log("sever", null, ex);
                                    }
                                }

                            }
                        });
                    } else {
                        AppLocal.chooseTable = true;
                        AppLocal.ticketSP = ticket;
                        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelPlanTable");
                        AppLocal.view_back = AppLocal.view_current;
                        AppLocal.view_current = "com.telvozo.pos.sales.JPanelPlanTable";
                    }
                } else {
                    paymentCachPart2();
                }

            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void paymentCachPart2() throws IOException {

        List<PaymentInfo> m_aPaymentInfo = new ArrayList<>();
        m_aPaymentInfo.add(new PaymentInfo("Espece", ticket.getTotal(), ticket.getTotal()));
        encaisserOrder(AppLocal.table, 0, typeOrder, m_aPaymentInfo, null, true, true);
    }

    public void paymentCB() {
        try {

            if (ticket.getLinesCount() > 0) {

                if ("yes".equals(m_App.getProperties().getProperty("mandatory.table")) && AppLocal.table == null) {
                    if (m_App.getProperties().getProperty("deactive.plan") != null && "yes".equals(m_App.getProperties().getProperty("deactive.plan"))) {
                        unavailableTables = dlSales.getunavailableTables();
                        final String fxmlFile = "/fxml/popUp_Table.fxml";
                        final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                        final Parent rootNode = (Parent) loader.load();
                        final TableController controller = (TableController) loader.getController();

                        final Scene scenePop = new Scene(rootNode, 500, 400);
                        scenePop.getStylesheets().add("/styles/styles.css");
                        Stage modalStage = new Stage();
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

                                    final TableInfo table = (TableInfo) result[0];
                                    int couvert = (int) result[1];

                                    ticket.setCouverts(couvert);

                                    AppLocal.table = table;
                                    button_plan.setText("Table \n " + table.getNumber());
                                    button_plan_update.setText("Table \n " + table.getNumber());
                                    try {
                                        paymentCBPart2();
                                    } catch (IOException ex) {
                                        LogToFile.log("sever", null, ex);
                                    }
                                }

                            }
                        });
                    } else {
                        AppLocal.chooseTable = true;
                        AppLocal.ticketSP = ticket;
                        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelPlanTable");
                        AppLocal.view_back = AppLocal.view_current;
                        AppLocal.view_current = "com.telvozo.pos.sales.JPanelPlanTable";
                    }
                } else {
                    paymentCBPart2();
                }

            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (IOException | BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void paymentCBPart2() throws IOException {
        List<PaymentInfo> m_aPaymentInfo = new ArrayList<>();

        m_aPaymentInfo.add(new PaymentInfo("CB", ticket.getTotal(), ticket.getTotal()));
        if (m_App.getProperties().getProperty("payment.cb.tpe") != null && "yes".equals(m_App.getProperties().getProperty("payment.cb.tpe")) && m_App.getProperties().getProperty("payment.cb.tpe.port") != null) {
            String portTpe = m_App.getProperties().getProperty("payment.cb.tpe.port");

            if (portTpe != null) {
                TPE tpe = new TPE(portTpe);
                tpe.initAndSend(ticket.getTotal());
            }
        }
        encaisserOrder(AppLocal.table, 0, typeOrder, m_aPaymentInfo, null, true, false);

    }

    public void encaisserOrder(TableInfo table, int bipper, String type, List<PaymentInfo> payments, Map<Integer, TicketAvoir> ticketsAvoirs, boolean printKitchen, boolean openDrawer) {

        if (ticket.getLinesCount() > 0) {

            double totalAvoir = 0;
            double change = 0;
            ticket.setTable(table);
            ticket.setBipper(bipper);
            ticket.setType(type);
            try {

                // split each line's amount into net and tax parts
                for (TicketLineInfo line : ticket.getLines()) {
                    if (!line.isNext()) {

                        Double ht = (line.getPrice() * line.getMultiply() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht);
                        line.setTaxAmount(line.getPrice() * line.getMultiply() - line.getDiscount() - ht);

                    }
                }
                if (ticket.getTotal() >= 0.0) {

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
                    String haut = "Total : " + ticket.printTotal();
                    String bas = "Merci";
                    displyCustomer.display(haut, bas, ticket, null);
                }
                if ((m_App.getProperties().getProperty("print.avoir") == null) || (("yes").equals(m_App.getProperties().getProperty("print.avoir")))) {

                    for (PaymentInfo paymentInfo : payments) {
                        change += paymentInfo.getChange();
                        if ("Ticket Resto".equals(paymentInfo.getName())) {
                            totalAvoir += paymentInfo.getTotal();
                        }
                    }

                }
                ticket.setPayments(this.getPaymentToSave(payments, ticketsAvoirs));
                ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
                ticket.setActiveCash(m_App.getActiveCashIndex());
                ticket.setDate(new Date());

                boolean serveur = false;

                if (m_App.getProperties().getProperty("call.center") != null && "yes".equals(m_App.getProperties().getProperty("call.center")) && "client".equals(m_App.getProperties().getProperty("type.caisse"))) {
                    serveur = false;

                } else {
                    serveur = true;
                }
                ticket.setStatus("paid");

                dlSales.saveTicket(ticket, m_App.getInventoryLocation(), 0, serveur);

                if (("venteDetail").equals(AppLocal.licence) && (m_App.getProperties().getProperty("gestion.stock") == null || m_App.getProperties().getProperty("gestion.stock").equals("yes")) && currentCategory != null) {
                    loadProduct(currentCategory.getID());
                }

                final EnteteInfo enteteTicket = dlSales.getEnteteByTicket(ticket.getId());

                tikcetToSendToPrinter = (TicketInfo) ticket.clone();

                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            System.out.println("____tikcetToSendToPrinter.getDate()____" + tikcetToSendToPrinter.getDate());
                            getRemoteAddOrder().addOrderKitchen(tikcetToSendToPrinter);
                        } catch (RemoteException ex) {
                            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
                        }
                    }
                });

                final PrinterHelper printer = new PrinterHelper();
                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        Decreaser.getInstance(dlSales, tikcetToSendToPrinter.getId(), "TICKET", tikcetToSendToPrinter.getNumero_order());
                        printer.printCaisseTickets(tikcetToSendToPrinter.getNumero_order(), tikcetToSendToPrinter, enteteTicket, openDrawer);

                        printLabel(tikcetToSendToPrinter);

                        if (m_App.getProperties().getProperty("print.ticketCuisine") != null && "yes".equals(m_App.getProperties().getProperty("print.ticketCuisine"))) {
                            try {
                                if (printAllproduct(tikcetToSendToPrinter)) {
                                    Decreaser.getInstance(dlSales, tikcetToSendToPrinter.getId(), "Ticket cuisine", tikcetToSendToPrinter.getNumero_order());
                                    printer.printKitchenTicketsAllProduct(tikcetToSendToPrinter,displayQuantity, printFond, isSeparate);
                                }
                            } catch (BasicException ex) {
                                LogToFile.log("sever", null, ex);
                            }
                        }
                        if (printKitchen) {
                            printKitchen(type, tikcetToSendToPrinter);
                        }
                    }
                });
                dlSales.saveNbrLines(ticket.getId(), printer.getNombreLignesInCammande());

                if ((m_App.getProperties().getProperty("print.avoir") == null) || (("yes").equals(m_App.getProperties().getProperty("print.avoir")))) {
                    for (final PaymentInfo paymentInfo : ticket.getPayments()) {

                        if (paymentInfo.getName().equals("Avoir") && paymentInfo.getTotal() < 0) {
                            Executors.newSingleThreadExecutor().execute(new Runnable() {
                                @Override
                                public void run() {
                                    Decreaser.getInstance(dlSales, ticket.getId(), "Ticket Avoir", ticket.getNumero_order());
                                    printer.printAvoir(-1 * paymentInfo.getTotal(), enteteTicket, avoirService.addTicketAvoir(paymentInfo.getTotal(), avoirService.getDateExpire()));
                                }
                            });
                        }

                    }
                }
                loadAfterAddOrder();
                if (!AppLocal.licence.equals("venteDetail")) {
                    changeTypeAfterOrder();
                }
                System.out.println("____tikcetToSendToPrinter.getNumero_order()____" + tikcetToSendToPrinter.getNumero_order());
            } catch (SQLException | BasicException ex) {
                LogToFile.log("sever", null, ex);
            }

        } else {
            Toolkit.getDefaultToolkit().beep();
        }
    }

}
