package com.telvozo.controllers;

import com.google.maps.model.LatLng;
import com.telvozo.basic.BasicException;
import com.telvozo.components.ButtonCategory;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.format.Formats;
import com.telvozo.pos.customers.CustomerInfoExt;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.notify.NPosition;
import com.telvozo.pos.notify.NotifyType;
import com.telvozo.pos.notify.NotifyWindow;
import com.telvozo.pos.printer.Decreaser;
import com.telvozo.pos.printer.PrinterHelper;
import com.telvozo.pos.ticket.AddressInfo;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.LivreurInfo;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.ticket.Point;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.LogToFile;
import java.awt.Toolkit;
import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.GridPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.JFrame;

import se.walkercrou.places.AddressFinderHelper;
import se.walkercrou.places.GoogleServices;

public class Controller {

    private AppView m_App;

    private TicketInfo ticket;
    private DataLogicSales dlSales;
    protected List<CategoryInfo> categories;

    private Scene scene;
    private List<LivreurInfo> listLivreurs;
    private TicketInfo lastOrder;
    @FXML
    GridPane gridPane;

    @FXML
    GridPane button_caisse;


    protected List<PrinterInfo> printers;

   
    private CustomerInfoExt customer;
    private AddressInfo address;
    private double lat;
    private double lon;

    private GoogleServices client;

    private CategoryInfo currentCategory;

    private HashMap<Integer, ButtonCategory> btnsCategory;

    
    public void validLV() {
        if (ticket.getLinesCount() > 0) {
            try {
                listLivreurs = dlSales.getLivreurs();
                final String fxmlFile = "/fxml/popUp_livraison.fxml";
                final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                final Parent rootNode = (Parent) loader.load();
                final popLivraisonController controller = (popLivraisonController) loader.getController();
                final Scene scenePop = new Scene(rootNode, 500, 300);
                scenePop.getStylesheets().add("/styles/styles.css");
                final Stage modalStage = new Stage();
                modalStage.setScene(scenePop);
                modalStage.setTitle("Livraison");
                modalStage.setResizable(false);
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);
                controller.init(m_App, modalStage, listLivreurs, null, null, null, false);

                modalStage.show();
                AppLocal.listPopUp.add(modalStage);
                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        AppLocal.listPopUp.remove(modalStage);
                        Object[] result = controller.getResult();
                        if ((Boolean) result[3]) {
                            String typePayment = (String) result[1];
                            LivreurInfo livreur = (LivreurInfo) result[0];
                            String time = (String) result[2];
                            ticket.setCustomer(customer);
                            saveOrderLivraison(ticket, livreur, time, typePayment, address);
                        }
                    }
                });
            } catch (IOException | BasicException ex) {
                LogToFile.log("sever", null, ex);
            }

        }

    }

    public void validUpdateLV() {
        if (ticket.getLinesCount() > 0) {
            try {
                listLivreurs = dlSales.getLivreurs();
                final String fxmlFile = "/fxml/popUp_livraison.fxml";
                final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                final Parent rootNode = (Parent) loader.load();
                final popLivraisonController controller = (popLivraisonController) loader.getController();
                final Scene scenePop = new Scene(rootNode, 500, 300);
                scenePop.getStylesheets().add("/styles/styles.css");
                final Stage modalStage = new Stage();
                modalStage.setScene(scenePop);
                modalStage.setTitle("Livraison");
                modalStage.setResizable(false);
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);
                controller.init(m_App, modalStage, listLivreurs, ticket.getLivreur(), ticket.getTempsLv(), ticket.getModePayment(), true);
                modalStage.show();
                AppLocal.listPopUp.add(modalStage);
                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        AppLocal.listPopUp.remove(modalStage);
                        Object[] result = controller.getResult();
                        if ((Boolean) result[3]) {
                            String typePayment = (String) result[1];
                            LivreurInfo livreur = (LivreurInfo) result[0];
                            String time = (String) result[2];
                            updateOrderLivraison(ticket, livreur, time, typePayment);
                        }
                    }
                });
            } catch (IOException | BasicException ex) {
                LogToFile.log("sever", null, ex);
            }

        }

    }

    public void saveOrderLivraison(TicketInfo ticket, final LivreurInfo livreur, String temps, String modePayment, AddressInfo address) {

        int numberOrder = 0;
        try {
            if (ticket.getLinesCount() > 0) {
                Double ht;
                for (TicketLineInfo line : ticket.getLines()) {

                    if (!line.isNext()) {
                        ht = (line.getPrice() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht * line.getMultiply());
                        line.setTaxAmount((line.getPrice() - line.getDiscount() - ht) * line.getMultiply());
                    }

                }
                numberOrder = dlSales.getumberOrder();
                ticket.setNumero_order(numberOrder);
                ticket.setNumero_order(numberOrder);
                dlSales.incrementNumber(numberOrder + 1);
                prepareTicketCuisine();

                ticket.setLivreur(livreur);
                System.out.println("++++++++++++++++++++++++ address lv : " + address);
                ticket.setAddress(address.getId());
                ticket.setTempsLv(temps);
                ticket.setModePayment(modePayment);
                ticket.setType("En Livraison");
                boolean serveur = false;
                if (m_App.getProperties().getProperty("call.center") != null && "yes".equals(m_App.getProperties().getProperty("call.center")) && "client".equals(m_App.getProperties().getProperty("type.caisse").toLowerCase())) {
                    serveur = false;
                } else {
                    serveur = true;
                }

                dlSales.saveTicketAttente(ticket, m_App.getInventoryLocation(), serveur);
                MarqueNFC marqueNF = dlSales.getMarqueNF();
                final EnteteInfo entetTicket = new EnteteInfo("", "0", "4.1.20", 0,
                        marqueNF.getCompany(),
                        marqueNF.getAdresse1(),
                        marqueNF.getZipCode(),
                        marqueNF.getCity(),
                        marqueNF.getCountry(),
                        marqueNF.getSiret(),
                        marqueNF.getCodeNAF(),
                        marqueNF.getIntraTVA(),
                        ticket.getDate(), "Commande", ticket.getLinesCount(), ticket.getId(), AppLocal.header, AppLocal.footer, "pending", "");

                ticket.setType("En Livraison");
                ticket.setModePayment(modePayment);

                final TicketInfo ticketToPrinter = (TicketInfo) ticket.clone();

                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            getRemoteAddOrder().addOrderKitchen(ticketToPrinter);

                        } catch (RemoteException ex) {
                            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                });
                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        PrinterHelper printer = new PrinterHelper();
                        Decreaser.getInstance(dlSales, ticketToPrinter.getId(), "Ticket Livraison", ticketToPrinter.getNumero_order());
                        printer.printLivraisonTickets(ticketToPrinter.getNumero_order(), ticketToPrinter, address, livreur, "", entetTicket);
                        printKitchen("En livraison", ticketToPrinter);
                    }
                });

                initTicket();
                loadPanier();
                loadAfterLV();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (BasicException | SQLException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    public void updateOrderLivraison(TicketInfo ticket, final LivreurInfo livreur, String temps, String modePayment) {

        try {
            if (ticket.getLinesCount() > 0) {
                Double ht;
                for (TicketLineInfo line : ticket.getLines()) {

                    if (!line.isNext()) {
                        ht = (line.getPrice() - line.getDiscount()) / (1 + line.getTaxRate());
                        line.setHtAmount(ht * line.getMultiply());
                        line.setTaxAmount((line.getPrice() - line.getDiscount() - ht) * line.getMultiply());
                    }

                }
                prepareTicketCuisine();
                ticket.setTempsLv(temps);
                ticket.setModePayment(modePayment);
                ticket.setBipper(0);
                ticket.setLastUpdate(new Date());
                dlSales.updateTicket(ticket, m_App.getInventoryLocation(), livreur.getId(), m_App.getAppUserView().getUser());

                final EnteteInfo enteteTicket = dlSales.getEnteteByTicket(ticket.getId());
                ticket.setType("En Livraison");
                ticket.setModePayment(modePayment);

                final TicketInfo ticketToPrinter = (TicketInfo) ticket.clone();

                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            getRemoteAddOrder().updateOrderKitchen(ticketToPrinter);

                        } catch (RemoteException ex) {
                            Logger.getLogger(Controller.class.getName()).log(Level.SEVERE, null, ex);
                        }

                    }
                });
                Executors.newSingleThreadExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        PrinterHelper printer = new PrinterHelper();
                        Decreaser.getInstance(dlSales, ticketToPrinter.getId(), "Ticket Livraison", ticketToPrinter.getNumero_order());
                        printer.printLivraisonTickets(ticketToPrinter.getNumero_order(), ticketToPrinter, address, livreur, "", enteteTicket);
                        printKitchen("En livraison", ticketToPrinter);
                    }
                });

                initTicket();
                loadPanier();
                loadAfterLV();
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    
    public void loadAfterLV() {
        gridPane.getChildren().clear();
        gridPane.add(button_caisse, 0, 0);
        loadPaneGridTotal();
        AppLocal.Client_ID = -1;
        AppLocal.Address_ID = -1;
        AppLocal.demandeLivraison = false;
        AppLocal.ticketLivraison = null;
        AppLocal.ticketLV = null;
        customer = null;
        address = null;
        lastOrder = null;
        changeTypeAfterOrder();
    }

    public void cancelOrderLV() {
        gridPane.getChildren().clear();
        gridPane.add(button_caisse, 0, 0);
        loadPaneGridTotal();
        AppLocal.Client_ID = -1;
        AppLocal.Address_ID = -1;
        AppLocal.demandeLivraison = false;
        AppLocal.ticketLivraison = null;
        customer = null;
        address = null;
        lastOrder = null;
    }
    public void showMap() {
        if (AppLocal.addressResto != null
                && (AppLocal.lat == null || AppLocal.lon == null)) {
            LatLng m_latlng = AddressFinderHelper.localizationAddressResto(AppLocal.addressResto);
            if (m_latlng == null) {
                new NotifyWindow(new JFrame(), NotifyType.WARNING_NOTIFICATION, "Votre adresse ne peut pas être géolocaliser. ", 1500, NPosition.CENTER);
            }
        } else if (AppLocal.addressResto == null || AppLocal.addressResto.isEmpty()) {
            new NotifyWindow(new JFrame(), NotifyType.WARNING_NOTIFICATION, "Merci de configurer votre adresse de restaurant dans paramètres.", 1500, NPosition.CENTER);
        }

        if (lat != 0.0 && lon != 0.0 && AppLocal.lat != null && AppLocal.lon != null
                && address.getAddress() != null && !address.getAddress().isEmpty() 
                && AppLocal.addressResto!=null) {
           
            List<Point> points = client.getDirectionLatLon(Double.parseDouble(AppLocal.lat), Double.parseDouble(AppLocal.lon), address.getLat(), address.getLon());

            if (points != null) {
                double latSrc = points.get(points.size() - 1).getLat();
                double lonSrc = points.get(points.size() - 1).getLon();
                double latDest = points.get(0).getLat();
                double lonDest = points.get(0).getLon();
                final Group group = new Group();
                final Scene sceneMap = new Scene(group, 600, 500);
                final WebView webView = new WebView();
                group.getChildren().add(webView);

                webView.setMinSize(600, 500);
                webView.setMaxSize(600, 500);
                final WebEngine webEngine = webView.getEngine();

                String webMapHTML = "<!DOCTYPE html>"
                        + "<html><head>"
                        + "<meta name=\"viewport\" content=\"initial-scale=1.0, user-scalable=no\">"
                        + "    <meta charset=\"utf-8\">"
                        + "    <style>"
                        + "html, body {"
                        + "height: 100%;"
                        + " width: 100%;"
                        + " margin: 0;"
                        + "padding: 0;"
                        + "};"
                        + "  #map {"
                        + "height: 100%;"
                        + " width: 100%;"
                        + " overflow:visible"
                        + "}"
                        + "</style>"
                        + "  </head>"
                        + "  <body>"
                        + "<div id=\"map\" style=\"width:100%;height:100%\"></div>"
                        + "<script>"
                        + "var map;"
                        + "function initMap() {"
                        + "  map = new google.maps.Map(document.getElementById('map'), {"
                        + " zoom: 4,"
                        + " mapTypeId: google.maps.MapTypeId.ROADMAP,"
                        + " mapTypeControl: false,"
                        + "streetViewControl: false,"
                        + "zoomControlOptions: {"
                        + "style: google.maps.ZoomControlStyle.LARGE,"
                        + "position: google.maps.ControlPosition.RIGHT_BOTTOM"
                        + "},"
                        + "    center: {lat: 48.8588589, lng: 2.3470599}"
                        + "  });"
                        + "  var itinerary = [";

                for (Point point : points) {
                    webMapHTML = webMapHTML + "{lat: " + point.getLat() + ", lng: " + point.getLon() + "},";
                }

                webMapHTML = webMapHTML + "];"
                        + "var fromPin = new google.maps.MarkerImage("
                        + "\"http://chart.apis.google.com/chart?chst=d_map_pin_letter&chld=%E2%80%A2|4AA3CF\","
                        + "        new google.maps.Size(21, 34),"
                        + "        new google.maps.Point(0,0),"
                        + "        new google.maps.Point(10, 34));";

                webMapHTML = webMapHTML + "var toPin = new google.maps.MarkerImage("
                        + "\"http://chart.apis.google.com/chart?chst=d_map_pin_letter&chld=%E2%80%A2|E67E22\","
                        + "        new google.maps.Size(21, 34),"
                        + "        new google.maps.Point(0,0),"
                        + "        new google.maps.Point(10, 34));";

                webMapHTML = webMapHTML + "new google.maps.Marker({position: {lat: " + latSrc + ", lng: " + lonSrc + "},map: map, icon: fromPin});";
                webMapHTML = webMapHTML + "new google.maps.Marker({position: {lat: " + latDest + ", lng: " + lonDest + "},map: map, icon: toPin});";

                webMapHTML = webMapHTML + "var bounds = new google.maps.LatLngBounds();"
                        + "bounds.extend(new google.maps.LatLng(" + latSrc + "," + lonSrc + "));"
                        + "bounds.extend(new google.maps.LatLng(" + latDest + "," + lonDest + "));"
                        + "map.fitBounds(bounds);";

                webMapHTML = webMapHTML + "  var path = new google.maps.Polyline({"
                        + "    path: itinerary,"
                        + "    geodesic: true,"
                        + "    strokeColor: '#00B3FD',"
                        + "    strokeWeight: 4.2"
                        + "  });"
                        + "  path.setMap(map); "
                        + "setTimeout(function(){google.maps.event.trigger(map, 'resize');}, 500); "
                        + "\tgoogle.maps.event.addDomListener(window, 'resize', function() {"
                        + "\t\tgoogle.maps.event.trigger(map, 'resize');"
                        + "\t});"
                        + "}"
                        + "</script>"
                        + "<script async defer src=\"https://maps.googleapis.com/maps/api/js?callback=initMap\"></script>"
                        + "</body></html>";

                webEngine.loadContent(webMapHTML);
                final Stage modalStage = new Stage();

                modalStage.setScene(sceneMap);
                modalStage.setTitle("Map");
                modalStage.setResizable(false);
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);
                modalStage.show();
                AppLocal.listPopUp.add(modalStage);
                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        AppLocal.listPopUp.remove(modalStage);
                    }
                });

            }

        }
    }

    public void loadLastOrder() {
        if (lastOrder != null) {
            try {
                final String fxmlFile = "/fxml/popUp_initOrder.fxml";
                final FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
                final Parent rootNode = (Parent) loader.load();
                final InitOrderController controller = (InitOrderController) loader.getController();
                final Scene scenePop = new Scene(rootNode, 400, 150);
                scenePop.getStylesheets().add("/styles/styles.css");
                final Stage modalStage = new Stage();
                modalStage.setResizable(false);
                modalStage.setScene(scenePop);
                modalStage.setTitle("Dupliquer commande");
                modalStage.initOwner(scene.getWindow());
                modalStage.initModality(Modality.APPLICATION_MODAL);
                modalStage.initStyle(StageStyle.UTILITY);
                modalStage.setAlwaysOnTop(true);

                controller.init(modalStage, "Voulez-vous dupliquer votre derniere commande?");
                modalStage.show();
                AppLocal.listPopUp.add(modalStage);
                modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                    @Override
                    public void handle(WindowEvent event) {
                        AppLocal.listPopUp.remove(modalStage);
                        boolean result = controller.getResult();

                        if (result) {
                            initTicket();
                            ticket.setLines(lastOrder.getLines());
                            ticket.setDiscount(lastOrder.getDiscount());
                            for (TicketLineInfo line : ticket.getLines()) {
                                line.setPaid(false);
                                line.setUnits_paid(0.0);

                            }
                            loadPanier();
                        }
                    }
                });

            } catch (IOException ex) {
                LogToFile.log("sever", null, ex);
            }

        }

    }

    public String printPrice(final double price) {
        if (price > 0) {
            return Formats.CURRENCY.formatValue(price);
        } else {
            return "";
        }

    }

    public String printQuantity(final double multiply) {
        if (multiply == Math.round(multiply)) {
            return Formats.INT.formatValue(multiply);
        } else {
            return Formats.DOUBLE.formatValue(multiply);
        }

    }

    private boolean printAllproduct(TicketInfo ticket) throws BasicException {
        boolean printAll = false;
        ProductInfoExt productDB;
        for (TicketLineInfo product : ticket.getLines()) {
            if (product.isDiver()) {
                product.setPrinterID(-1);
            } else {
                productDB = dlSales.getProductInfoById(product.getProductID());
                product.setPrinterID(productDB.getPrinterID());
            }

        }
        for (TicketLineInfo product : ticket.getLines()) {
            if (product.getPrinterID() != -1) {
                printAll = true;
                break;
            } else {
                for (ProductTicket item : product.getListProducts()) {
                    if (item.getPrinterID() != -1) {
                        printAll = true;
                        break;
                    }
                }
            }
        }
        return printAll;
    }

    private void addPrinter(PrinterInfo printerTmp) {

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

    public void reloadCategories() throws BasicException {
        categories = dlSales.getRootCategories();
        loadCategories();
        if (currentCategory != null) {
            btnsCategory.get(currentCategory.getID()).getBouton().setStyle("-fx-background-color: #6597d1;");
            loadProduct(currentCategory.getID());
        }
    }

}
