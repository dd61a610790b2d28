package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicCustomers;
import com.telvozo.dao.DataLogicItems;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.format.Formats;
import com.telvozo.pos.customers.CustomerInfoExt;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.ticket.AddressInfo;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.LivreurInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.LogToFile;
import java.awt.Toolkit;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import se.walkercrou.places.GoogleServices;

/**
 * Cash register controller: pop-up editors for products, categories and
 * barcodes, and the loading and refreshing of the table, address and
 * delivery views.
 */
public class Controller {

    private AppView m_App;

    private TicketInfo ticket;

    private DataLogicSales dlSales;
    private DataLogicItems dlItems;

    protected List<CategoryInfo> categories;

    private String typeOrder;
    private Scene scene;

    private List<LivreurInfo> listLivreurs;

    private TicketInfo lastOrder;

    @FXML
    Button btn_customer_update;

    @FXML
    Label btn_ca;

    @FXML
    Button btn_lastOrder;

    @FXML
    GridPane gridPane;
    @FXML
    Button button_sp;
    @FXML
    Button button_emp;
    @FXML
    Button button_lv;

    @FXML
    Button button_bar;

    @FXML
    Button button_terasse;

    @FXML
    Button button_happy;

    @FXML
    Button button_plan;

    @FXML
    GridPane button_update;

    @FXML
    GridPane button_updateLV;

    @FXML
    Label btn_address_clientlv;

    @FXML
    Button btn_trajetlv;

    @FXML
    Label btn_calv;

    @FXML
    GridPane button_livraison;

    @FXML
    Button button_plan_update;

    @FXML
    Button btn_address_client;
    @FXML
    Button btn_trajet;

    private CustomerInfoExt customer;
    private AddressInfo address;

    private DataLogicCustomers dlCustomers;

    private double lat;
    private double lon;

    private GoogleServices client;

    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yyyy");

    private void loadEditProduct(ProductInfoExt product) {
        try {
            String fxmlFile = "/fxml/popUp_editProduct.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            editProductController controller = (editProductController) loader.getController();
            Scene scenePop = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth() * 0.4, 500);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.setX(AppVarUtils.getScreenDimension().getWidth()*0.6);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);;
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, product);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    if ((Boolean)result[2]) {
                        ProductInfoExt productTmp = (ProductInfoExt) result[0];
                        int oldPosition =  (Integer)result[1];

                        try {
                            dlItems.updateProductCaisse(productTmp, oldPosition);
                            if (currentCategory != null) {
                                loadProduct(currentCategory.getID());
                            }
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }

                }
            });
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);

        }

    }

    private CategoryInfo currentCategory;

    private void loadEditCategory(CategoryInfo category) {
        try {
            String fxmlFile = "/fxml/popUp_editCategory.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            editCategoryController controller = (editCategoryController) loader.getController();
            Scene scenePop = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth() * 0.4, 500);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setX(AppVarUtils.getScreenDimension().getWidth() * 0.6);
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);;
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage, category);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    if ((Boolean)result[2]) {
                        CategoryInfo categoryTmp = (CategoryInfo) result[0];
                        int oldPosition =  (Integer)result[1];

                        try {
                            dlItems.updateCategoryCaisse(categoryTmp, oldPosition);
                            categories = dlSales.getRootCategories();
                            loadCategories();
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }

                }
            });
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);

        }

    }    

    public void loadPopUpBar() {
        try {
            String fxmlFile = "/fxml/popUp_barcode.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            barCodeController controller = (barCodeController) loader.getController();
            Scene scenePop = new Scene(rootNode, 400, 400);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);;
            modalStage.setAlwaysOnTop(true);
            controller.init(modalStage);
            modalStage.show();
            AppLocal.listPopUp.add(modalStage);
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {

                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    if ((Boolean)result[1]) {
                        String code = (String)result[0];
                        isBarCodeUpdated(code);
                    }

                }
            });
        } catch (IOException ex) {
            LogToFile.log("sever", null, ex);

        }

    }

    public void loadTable() {
        if (AppLocal.table != null) {
            AppLocal.chooseTable = false;
            button_plan.setText("Table \n " + AppLocal.table.getNumber());
        }
    }

    public void changeAddress() {
        if (address != null && customer != null) {
            AppLocal.oldAddress = address;
            AppLocal.customer_to_change = customer;
            AppLocal.changeAddress = true;
            AppLocal.ticketLivraison = ticket;
            m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelLVClient");
            AppLocal.view_back = "com.telvozo.pos.config.JCaissePanel";
            AppLocal.view_current = "com.telvozo.pos.sales.JPanelLVClient";
        }
    }

    public void gotoLV() {
        AppLocal.ticketLivraison = ticket;
        m_App.getAppUserView().showTask("com.telvozo.pos.sales.JPanelLVClient");
        AppLocal.view_back = "com.telvozo.pos.config.JCaissePanel";
        AppLocal.view_current = "com.telvozo.pos.sales.JPanelLVClient";
    }

    public void loadTableMAJ() {
        if (AppLocal.table != null) {
            button_plan_update.setText("Table \n " + AppLocal.table.getNumber());
        }
    }

    public void loadLV() {

        if (AppLocal.demandeLivraison) {

            try {
                listLivreurs = dlSales.getLivreurs();

                customer = dlCustomers.getCustomersID(AppLocal.Client_ID);
                address = dlCustomers.getAddressID(AppLocal.Address_ID);

                lastOrder = dlSales.loadTicketCustomer(customer.getId());
                 if (lastOrder != null) {
                    lastOrder.setLines(dlSales.loadLines(lastOrder.getId()));
                }                

                double caCustomer = dlSales.getCAByCustomer(customer.getId());
                btn_ca.setText("CA : " + Formats.CURRENCY.formatValue(caCustomer));
                if (lastOrder != null) {
                    btn_lastOrder.setWrapText(true);
                    btn_lastOrder.setText("dernière \n" + "commande\n" + dateFormatter.format(lastOrder.getDate()));
                } else {
                    btn_lastOrder.setWrapText(true);
                    btn_lastOrder.setText("dernière\n" + "commande");
                }

                categories = dlSales.getRootCategories();
                typeOrder = "En Livraison";

                if (ticket.getDiscount() == 0) {
                    addDiscountLv();
                    loadPanier();
                }

                loadCategories();

            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);

            }

            if (address != null) {
                lat = address.getLat();
            lon = address.getLon();
            }           

            loadPaneGridTotalLVMAJ();

            gridPane.getChildren().clear();
            gridPane.add(button_livraison, 0, 0);

            btn_address_client.setText(customer.getPhone() + "\n"
                            + customer.getName() + "\n"
                            + address.getAddress() + "\n"
                            + address.getZipCode() + " "
                            + address.getCity());  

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
            
            if (button_bar.getStyleClass().contains("type_order_selected")) {
                button_bar.getStyleClass().remove("type_order_selected");
            }
            if (!button_bar.getStyleClass().contains("type_order")) {
                button_bar.getStyleClass().add("type_order");
            }
            
            if (button_terasse.getStyleClass().contains("type_order_selected")) {
                button_terasse.getStyleClass().remove("type_order_selected");
            }
            if (!button_terasse.getStyleClass().contains("type_order")) {
                button_terasse.getStyleClass().add("type_order");
            }
            
            if (button_happy.getStyleClass().contains("type_order_selected")) {
                button_happy.getStyleClass().remove("type_order_selected");
            }
            if (!button_happy.getStyleClass().contains("type_order")) {
                button_happy.getStyleClass().add("type_order");
            }

            if (button_lv.getStyleClass().contains("type_order")) {
                button_lv.getStyleClass().remove("type_order");
            }

            if (!button_lv.getStyleClass().contains("type_order_selected")) {
                button_lv.getStyleClass().add("type_order_selected");
            }
            btn_trajet.setText("");

            new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Platform.runLater(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                String duration = null;
                                                                try {
                                                                if ( address != null && address.getAddress() != null && !address.getAddress().isEmpty()  && AppLocal.addressResto != null) {
                                                                    if (AppLocal.lat != null && !AppLocal.lat.equals("") && AppLocal.lon != null && !AppLocal.lon.equals("")) {
                                                                        duration = client.duration(Double.parseDouble(AppLocal.lat), Double.parseDouble(AppLocal.lon), address.getLat(), address.getLon());
                                                                    }
                                                                }
                                                                } catch (NumberFormatException e) {
                                                                
                                                                }

                                                                if (duration != null && !"error".equals(duration)) {
                                                                    btn_trajet.setText("Trajet " + duration);
                                                                }

                                                            }
                                                        });
                                                    }
                                                }).start();
                       
        }
    }

    public void loadTicketMAJ() {
        ticket = AppLocal.ticket;

        for (TicketLineInfo line : ticket.getLines()) {
            line.setOldMultiply(line.getMultiply());
            line.setOldPrice(line.getPrice());
            line.setOldDiscount(line.getValueDiscount());
            line.setOldLabelDiscount(line.getLabelDiscount());
        }
        if (ticket.getTable() != null && AppLocal.table == null) {
            button_plan_update.setText("Table \n " + ticket.getTable().getNumber());
        }

        if (ticket.getTable() == null && AppLocal.table == null) {
            button_plan_update.setText(" Plan \n Table");
        }

        if (ticket.getCustomer() != null) {
            btn_customer_update.setText(ticket.getCustomer().getName());
        } else {
            btn_customer_update.setText("Séléctionner client");
        }

        Toolkit.getDefaultToolkit().getScreenSize();
        loadPaneGridTotalLVMAJ();
        gridPane.getChildren().clear();
        gridPane.add(button_update, 0, 0);
        loadPanier();

    }

    public void loadTicketMAJLV() {
        ticket = AppLocal.ticketLV;

        for (TicketLineInfo line : ticket.getLines()) {
            line.setOldMultiply(line.getMultiply());
            line.setOldPrice(line.getPrice());
            line.setOldDiscount(line.getValueDiscount());
            line.setOldLabelDiscount(line.getLabelDiscount());

        }

        try {
            listLivreurs = dlSales.getLivreurs();

            customer = dlCustomers.getCustomersID(ticket.getCustomer().getId());
            address = dlCustomers.getAddressID(ticket.getAddress());

            double caCustomer = dlSales.getCAByCustomer(customer.getId());
            btn_calv.setText("CA : " + Formats.CURRENCY.formatValue(caCustomer));
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);

        }

        lat = address.getLat();
        lon = address.getLon();
        String duration = null;
        if (address.getAddress() != null && !address.getAddress().isEmpty() && AppLocal.addressResto != null
                && AppLocal.lat != null && !AppLocal.lat.equals("") && AppLocal.lon != null && !AppLocal.lon.equals("")) {
            try {
                duration = client.duration(Double.parseDouble(AppLocal.lat), Double.parseDouble(AppLocal.lon), address.getLat(), address.getLon());
            } catch (NumberFormatException e) {
            }
        }
        btn_address_clientlv.setText(customer.getName() + "\n"
                + address.getAddress() + "\n"
                + address.getZipCode() + " "
                + address.getCity());

        if (duration != null && !"error".equals(duration)) {
            btn_trajetlv.setText("Trajet " + duration);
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

        if (button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().remove("type_order");
        }

        if (!button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().add("type_order_selected");
        }

        loadPaneGridTotalLVMAJ();
        gridPane.getChildren().clear();
        gridPane.add(button_updateLV, 0, 0);
        loadPanier();

    }

}
