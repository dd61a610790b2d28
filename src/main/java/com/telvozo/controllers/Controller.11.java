package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.controllers.displayKitchen.AddOrderInterface;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.BalanceListener;
import com.telvozo.pos.util.LogToFile;
import java.io.IOException;
import java.net.URISyntaxException;
import java.rmi.Naming;
import java.rmi.Remote;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class Controller {
    private AppView m_App;
    private TicketInfo ticket;
    private DataLogicSales dlSales;
    private DataLogicOrder dlOrders;
    protected List<CategoryInfo> categories;
    private Scene scene;
    private BalanceListener balanceListener;
    @FXML
    GridPane pane_product;
    @FXML
    GridPane pane_categories;
    @FXML
    Button text_weight;
    private Double weight;

    private int widthCategory;
    private int heightCategory;
    private int supportCategory;

    private int widthProduct;
    private int heightProduct;
    private int supportProduct;

    private GridPane[] panesProduct;
    private int pageProduct;
    private int indexProduct;
    private int column;
    private int row;
    private static int numberColumnProduct = 5;
    private static int numberRowProduct = 5;
    private int numberPage;

    private GridPane[] panesCategory;
    private int pageCategory;
    private int indexCategory;
    private int columnCategory;
    private int rowCategory;
    private static int numberColumnCategory = 4;
    private static int numberRowCategory = 4;
    private int numberPageCategory;

    private Image imageNext;
    private Image imagePrevious;

    private String portBalance;

    private void addBtnNextPrevious() {
        GridPane paneBtn = new GridPane();
        paneBtn.setPrefHeight(heightProduct);
        paneBtn.setPrefWidth(widthProduct);

        Button btnNext = new Button();
        Button btnPrevious = new Button();

        btnNext.getStyleClass().add("btn_product_empty");
        btnPrevious.getStyleClass().add("btn_product_empty");

        btnNext.setGraphic(new ImageView(imageNext));

        btnNext.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (pageProduct < numberPage - 1) {
                    pageProduct++;
                    pane_product.getChildren().clear();
                    pane_product.add(panesProduct[pageProduct], 0, 0);
                }
            }
        });

        btnPrevious.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (pageProduct > 0) {
                    pageProduct--;
                    pane_product.getChildren().clear();
                    pane_product.add(panesProduct[pageProduct], 0, 0);
                }
            }
        });

        btnPrevious.setGraphic(new ImageView(imagePrevious));

        btnNext.setPrefWidth(paneBtn.getPrefWidth() / 2);
        btnPrevious.setPrefWidth(paneBtn.getPrefWidth() / 2);

        btnNext.setPrefHeight(paneBtn.getPrefHeight());
        btnPrevious.setPrefHeight(paneBtn.getPrefHeight());

        paneBtn.add(btnPrevious, 0, 0);
        paneBtn.add(btnNext, 1, 0);

        panesProduct[indexProduct].add(paneBtn, column, row);
    }

    private void addBtnNextPreviousCatgory() {
        GridPane paneBtn = new GridPane();
        paneBtn.setPrefHeight(heightCategory);
        paneBtn.setPrefWidth(widthCategory);

        Button btnNext = new Button();
        Button btnPrevious = new Button();

        btnNext.getStyleClass().add("btn_product_empty");
        btnPrevious.getStyleClass().add("btn_product_empty");

        btnNext.setGraphic(new ImageView(imageNext));

        btnNext.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (pageCategory < numberPageCategory - 1) {
                    pageCategory++;
                    pane_categories.getChildren().clear();
                    pane_categories.add(panesCategory[pageCategory], 0, 0);
                }
            }
        });

        btnPrevious.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                if (pageCategory > 0) {
                    pageCategory--;
                    pane_categories.getChildren().clear();
                    pane_categories.add(panesCategory[pageCategory], 0, 0);
                }
            }
        });

        btnPrevious.setGraphic(new ImageView(imagePrevious));

        btnNext.setPrefWidth(paneBtn.getPrefWidth() / 2);
        btnPrevious.setPrefWidth(paneBtn.getPrefWidth() / 2);

        btnNext.setPrefHeight(paneBtn.getPrefHeight());
        btnPrevious.setPrefHeight(paneBtn.getPrefHeight());

        paneBtn.add(btnPrevious, 0, 0);
        paneBtn.add(btnNext, 1, 0);

        panesCategory[indexCategory].add(paneBtn, columnCategory, rowCategory);
    }

    private void nextStep_Product(int sizeProducts) {
        if (column == numberColumnProduct - 1 && row == numberRowProduct - 1) {
            indexProduct++;
            row = 0;
            column = 0;
        } else if (column < numberColumnProduct - 1) {
            column++;
            if (column == numberColumnProduct - 1 && row == numberRowProduct - 1 && sizeProducts > supportProduct) {
                addBtnNextPrevious();
                indexProduct++;
                row = 0;
                column = 0;
            }
        } else {
            row++;
            column = 0;
        }
    }

    private void nextStep_Category(int sizeCategory) {
        if (columnCategory == numberColumnCategory - 1 && rowCategory == numberRowCategory - 1) {
            indexCategory++;
            rowCategory = 0;
            columnCategory = 0;
        } else if (columnCategory < numberColumnCategory - 1) {
            columnCategory++;
            if (columnCategory == numberColumnCategory - 1 && rowCategory == numberRowCategory - 1 && sizeCategory > supportCategory) {
                addBtnNextPreviousCatgory();
                indexCategory++;
                rowCategory = 0;
                columnCategory = 0;
            }
        } else {
            rowCategory++;
            columnCategory = 0;
        }
    }

    private void loadNewCategory() {
        try {
            String fxmlFile = "/fxml/popUp_newCategory.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = loader.load();
            newCategoryController controller = (newCategoryController) loader.getController();

            Scene scenePop = new Scene(rootNode, 500, 200);
            scenePop.getStylesheets().add("/styles/styles.css");

            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);

            controller.init(modalStage);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    String nameCategory = (String) result[0];
                    boolean isValid = (boolean) result[1];
                    if (isValid) {
                        try {
                            CategoryInfo category = new CategoryInfo();
                            category.setName(nameCategory);
                            category.setOrdercategory(categories.size());
                            dlSales.addCategory(category);
                            reloadCategories();
                        } catch (BasicException | SQLException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }
                }
            });

        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public List<PaymentInfo> getPaymentToSave(List<PaymentInfo> m_aPaymentInfo,Map<Integer, TicketAvoir> ticketAvoirs) {
        List<PaymentInfo> paymentsToSave = new ArrayList<>();
        List<PaymentInfo> paymentsToRemove = new ArrayList<>();
        PaymentInfo paymentCash = new PaymentInfo();
        paymentCash.setNamePayment("Espece");
        for (PaymentInfo paymentInfo : m_aPaymentInfo) {
            if (paymentInfo.getName().equals("Espece")) {
                paymentCash.setTotal(paymentCash.getTotal() + paymentInfo.getTotal());
                paymentCash.setPaid(paymentCash.getPaid() + paymentInfo.getPaid());
                paymentsToRemove.add(paymentInfo);
            }
        }
        //cash 
        m_aPaymentInfo.removeAll(paymentsToRemove);

        for (PaymentInfo paymentInfo : m_aPaymentInfo) {
            if ((paymentInfo.getName().equals("Ticket Resto") || paymentInfo.getName().equalsIgnoreCase("avoir")) && paymentInfo.getPaid() > paymentInfo.getTotal()) {
                double totalPayment = paymentInfo.getTotal();
                double paidAvoir = paymentInfo.getPaid() - totalPayment;
                paymentInfo.setTotal(paymentInfo.getPaid());
                if (paymentCash.getPaid() > paidAvoir) {//assez d'espece
                    paymentCash.setTotal(paymentCash.getTotal() - paidAvoir);
                } else {//on cree un entailleur avoir
                    paymentsToSave.add(new PaymentInfo("Avoir", -paidAvoir, -paidAvoir));
                }
                paymentsToSave.add(paymentInfo);
            } else {
                paymentsToSave.add(paymentInfo);
            }

        }

        if (paymentCash.getTotal() > 0) {
            paymentsToSave.add(paymentCash);
        }
        
        if (ticketAvoirs!=null) {
            for (Map.Entry<Integer, TicketAvoir> entry : ticketAvoirs.entrySet()) {
             Integer key = entry.getKey();
            TicketAvoir value = entry.getValue();
            value.setUsed(true);
            try {
                dlOrders.updateTicketAvoir(value);
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        }
        }
        

        return paymentsToSave;
    }

    public void encaissement(boolean separe, int bipp, String typeBipp) throws IOException, BasicException, URISyntaxException {

        String fxmlFile = "/fxml/popUp_payment.fxml";
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource(fxmlFile));
        Parent rootNode = loader.load();
        popUpPaymentController controller = (popUpPaymentController) loader.getController();

        double widthPayment = separe ? AppVarUtils.getScreenDimension().getWidth() * 0.9 : AppVarUtils.getScreenDimension().getWidth() * 0.6;
        Scene scenePop = new Scene(rootNode, widthPayment, 500);
        scenePop.getStylesheets().add("/styles/styles.css");

        final Stage modalStage = new Stage();
        modalStage.setResizable(false);
        modalStage.setScene(scenePop);
        modalStage.initOwner(scene.getWindow());
        modalStage.initModality(Modality.APPLICATION_MODAL);
        modalStage.initStyle(StageStyle.UTILITY);
        modalStage.setAlwaysOnTop(true);

        //we load the table if tm is for paying
        if (ticket.getTable() == null) {
            ticket.setTable(AppLocal.table);
        }

        ticket.setBipper(bipp);
        ticket.setType(typeBipp);

        for (TicketLineInfo line : ticket.getLines()) {
            ProductInfoExt product = dlSales.getProductInfoById(line.getProductID());
            if (product != null) {
                line.setUnitProduct(product.getUnit());
            } else {
                line.setUnitProduct("piece");
            }
        }

        controller.init(m_App, separe, ticket.getTotal(), modalStage, null, dlSales, scene, false, this.ticket, true, false, this.dlOrders);

        modalStage.show();
        AppLocal.listPopUp.add(modalStage);

        modalStage.setOnHidden(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent event) {
                AppLocal.listPopUp.remove(modalStage);

                Object[] result = controller.getResult();
                Boolean isPaid = (Boolean) result[1];
                if (isPaid) {
                    List<PaymentInfo> m_aPaymentInfo = (List<PaymentInfo>) result[0];
                    Map<Integer, TicketAvoir> ticketsAvoirs = (Map<Integer, TicketAvoir>) result[5];
                    Boolean isTotalDiscount = (Boolean) result[2];
                    if (!isTotalDiscount) {
                        Double discountEncaissement = (Double) result[4];
                        ticket.setLines((List<TicketLineInfo>) result[3]);
                        ticket.setDiscount(discountEncaissement);
                        ticket.setTypeDiscount("pourcentage");
                    }
                    boolean printKitchen = (boolean) result[6];
                    // encaisser le commmande
                    encaisserOrder(AppLocal.table, bipp, typeBipp, m_aPaymentInfo, ticketsAvoirs, printKitchen, true);

                } else {
                    Boolean isTotalDiscount = (Boolean) result[2];
                    if (!isTotalDiscount) {
                        Double discountEncaissement = (Double) result[4];
                        ticket.setLines((List<TicketLineInfo>) result[3]);
                        ticket.setDiscount(discountEncaissement);
                        ticket.setTypeDiscount("pourcentage");
                        for (TicketLineInfo line : ticket.getLines()) {
                            line.setUnits_paid(0.0);
                        }
                        loadPanier();
                    }

                }

            }
        });
    }

    private void changeEtatTicket() throws BasicException {
        List<TicketLineInfo> lines = dlSales.loadLines(ticket.getId());
        List<TicketLineInfo> linesExterne = dlSales.getTicketLineExterne(ticket.getId());
        lines.addAll(linesExterne);
        ticket.setLines(lines);
        if (ticket.getLinesNotPaidCount() == 0) {
            dlSales.paidTicketAttente(ticket, m_App.getInventoryLocation());
        }
    }

    private void changeTypeAfterOrder() {
        String typeOrderTmp = AppLocal.modeOrder == null ? "Sur Place" : AppLocal.modeOrder;
        if (typeOrderTmp != null) {
            switch (typeOrderTmp) {
                case "Sur Place":
                    loadSP();
                    break;
                case "A Emporter":
                    loadEMP();
                    break;
                default:
                    loadSP();
                    break;
            }
        }
    }

    public void listenToBalance() {
        balanceListener = new BalanceListener(portBalance, text_weight, weight);
        balanceListener.start();
    }

    public void loadPopUpWeight() {
        try {
            String fxmlFile = "/fxml/popUp_weight.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = loader.load();
            WeightController controller = (WeightController) loader.getController();

            Scene scenePop = new Scene(rootNode, 400, 400);
            scenePop.getStylesheets().add("/styles/styles.css");

            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);

            controller.init(modalStage);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    Boolean isValid = (Boolean) result[1];
                    if (isValid) {
                        Double weightResult = (Double) result[0];
                        text_weight.setText(weightResult + " Kg");
                        weight = weightResult;
                    }
                }
            });

        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public AddOrderInterface getRemoteAddOrder() {
        try {
            PrinterInfo ecran = dlSales.getPrinterByType("ecranSuivi");
            if (ecran != null && ecran.getIp() != null && !ecran.getIp().isEmpty()) {
                String ip = ecran.getIp();

                Remote r = Naming.lookup("rmi://" + ip + "/TestRMI");

                System.out.println(r);
                if (r instanceof AddOrderInterface) {
                    return (AddOrderInterface) r;
                } else {
                    return null;
                }

            } else {
                return null;
            }

        } catch (Exception ex) {
            LogToFile.log("sever", null, ex);
            return null;
        }
    }

}
