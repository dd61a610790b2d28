package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.components.ButtonCategory;
import com.telvozo.components.HBoxCell;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.printer.DisplayCustomer;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TaxInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.ColorUtils;
import com.telvozo.pos.util.FilerUtils;
import com.telvozo.pos.util.LogToFile;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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
    private int quantity;
    private TicketInfo ticket;

    private DataLogicSales dlSales;
    protected List<CategoryInfo> categories;

    private List<OptionItemOrder> listChoiceSupplement;
    private List<ItemOrderInfo> listChoiceIngredient;
    private List<ProductTicket> listProducts;
    private Scene scene;
    private boolean mode_edition;

    @FXML
    GridPane pane_product;
    @FXML
    GridPane pane_categories;
    protected String typeDisplay;
    protected DisplayCustomer displyCustomer;

    private int widthCategory; // largeur boutton categorie
    private int heightCategory; // hauteur boutton categorie

    private int supportCategory; // support categorie
    private int itemsSize;
    private CategoryInfo currentCategory;
    private HashMap<Integer, ButtonCategory> btnsCategory;

    private boolean isSeparate;

    private GridPane[] panesCategory;
    private int pageCategory;
    private int indexCategory;
    private int columnCategory;
    private int rowCategory;
    private static int numberColumnCategory = 4; // nombre de collonnes CATEGORIE
    private static int numberRowCategory = 4; // nombre de rows CATEGORIE

    private int numberPageCategory;
    private boolean showImageCategoy;

    private FilerUtils m_FilerUtils = null;

    private boolean has_discount_permission;

    /**
     * Opens the options pop-up for an existing ticket line and applies the result.
     *
     * @param newValue
     * @throws com.telvozo.basic.BasicException
     */
    public void openModalEdition(HBoxCell newValue) throws BasicException {
        double qtt = 0;
        try {
            listChoiceSupplement = new ArrayList<>();
            listChoiceIngredient = new ArrayList<>();
            String fxmlFile = "/fxml/popUp_options.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));

            Parent rootNode = loader.load();
            popUpOptionController controller = loader.getController();

            Scene scenePop = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth() * 0.90,
                    AppVarUtils.getScreenDimension().getHeight() - 100);
            scenePop.getStylesheets().add("/styles/styles.css");
            Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setX(AppVarUtils.getScreenDimension().getWidth() * 0.05);
            modalStage.setY(70);
            modalStage.setScene(scenePop);
            modalStage.initOwner(this.scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);
            modalStage.setAlwaysOnTop(true);

            //old data
            List<ItemOrderInfo> ingredientsOld = new ArrayList<>();
            ingredientsOld.addAll(newValue.getLine().getListIngredients());

            List<OptionItemOrder> optionsOld = new ArrayList<>();

            for (OptionItemOrder supplement : newValue.getLine().getListSupplements()) {
                OptionItemOrder supplementTmp = new OptionItemOrder(supplement.getIdCarte(), supplement.getIdProduct(), supplement.getSupplement(), supplement.getNameSupplement(), supplement.getNameProduct(), supplement.getNameCarte(), supplement.getNumberOption(), supplement.getIsBold(), supplement.getPrice(), supplement.getIndex_carte(), supplement.getNumber_free(), supplement.isSeparate(), supplement.getWeight(), supplement.isMultiple());
                optionsOld.add(supplementTmp);
            }

            List<ProductTicket> productsOld = new ArrayList<>();
            productsOld.addAll(newValue.getLine().getListProducts());

            List<TicketLineInfo> listToSend = new ArrayList<>();
            listToSend.addAll(ticket.getLines());

            dlSales.getProductInfoById(newValue.getLine().getProductID());
            double multiply = newValue.getLine().getMultiply();
            controller.init(multiply, newValue.getLine().getProductID(), newValue.getLine().getPrice()
                    , newValue.getLine().getNameProduct(), modalStage, m_App,
                    AppVarUtils.getScreenDimension().getWidth() * 0.9,
                    newValue.getLine().getListSupplements(),
                    newValue.getLine().getListIngredients(),
                    newValue.getLine().getListProducts(),
                    newValue.getLine().getValueDiscount(),
                    newValue.getLine().getNote(),
                    newValue.getLine().getLabelDiscount(),
                    newValue.getLine().getSizeProduct(),
                    newValue.getLine().getName_sizeProduct(),
                    listToSend, ticket.getDiscount(), ticket.getTypeDiscount(), displyCustomer, typeDisplay,
                    newValue.getIndex(), has_discount_permission);

            modalStage.show();

            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(
                    new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event
                ) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();

                    if ((boolean) result[7]) {
                        listChoiceIngredient = (List<ItemOrderInfo>) result[0];
                        listChoiceSupplement = (List<OptionItemOrder>) result[1];
                        double quantity = (double) result[2];
                        double price = (double) result[3];
                        listProducts = (List<ProductTicket>) result[4];
                        double discount = (double) result[5];
                        String note = (String) result[6];
                        String labelDiscount = (String) result[8];

                        newValue.getLine().setPrice(price);
                        newValue.getLine().setNote(note);
                        newValue.getLine().setDiscount(discount);
                        newValue.getLine().setLabelDiscount(labelDiscount);

                        List<OptionItemOrder> optionsMultiple = new ArrayList<>();
                        List<OptionItemOrder> optionsNoMultiple = new ArrayList<>();
                        List<OptionItemOrder> optionsOldMultiple = new ArrayList<>();
                        for (OptionItemOrder optionItemOrder : listChoiceSupplement) {
                            if (!existOption(optionsOld, optionItemOrder)) {
                                if (optionItemOrder.isMultiple()) {
                                    if (existAtListOneOption(optionsOld, optionItemOrder) && optionItemOrder.getNumberOption() > 1) {

                                        OptionItemOrder supplementTmp = new OptionItemOrder(optionItemOrder.getIdCarte(), optionItemOrder.getIdProduct(), optionItemOrder.getSupplement(), optionItemOrder.getNameSupplement(), optionItemOrder.getNameProduct(), optionItemOrder.getNameCarte(), optionItemOrder.getNumberOption() - 1, optionItemOrder.getIsBold(), optionItemOrder.getPrice(), optionItemOrder.getIndex_carte(), optionItemOrder.getNumber_free(), optionItemOrder.isSeparate(), optionItemOrder.getWeight(), optionItemOrder.isMultiple());
                                        optionsMultiple.add(supplementTmp);
                                        optionItemOrder.setNumberOption(1);
                                        optionsOldMultiple.add(optionItemOrder);
                                    } else {

                                        optionsMultiple.add(optionItemOrder);
                                    }
                                } else {
                                    optionsOldMultiple.add(optionItemOrder);
                                }

                            } else {
                                if (optionItemOrder.isMultiple()) {
                                    optionItemOrder.setNumberOption(1);
                                }
                                optionsOldMultiple.add(optionItemOrder);
                            }
                             if (!optionItemOrder.isMultiple()) {
                            optionsNoMultiple.add(optionItemOrder);
                        }

                        }

                        int foundMultiple = -1;
                        for (OptionItemOrder optionItemOrder : optionsOldMultiple) {
                            if (optionItemOrder.isMultiple()) {
                                foundMultiple = 1;
                            }

                        }
                        if (foundMultiple == -1 && optionsMultiple.size() > 0) {
                            optionsOldMultiple.add(optionsMultiple.get(0));
                            optionsMultiple.remove(0);
                        }

                      
                        
                        if (m_App.getProperties().getProperty("deactive.quantity") != null
                                    &&  "yes".equals(m_App.getProperties().getProperty("deactive.quantity"))) {

                            if (listChoiceIngredient.size() == 0 && listChoiceSupplement.size() == 0 && listProducts.size() == 0) {
                                newValue.getLine().setMultiply(quantity);

                            } else { 
                                newValue.getLine().setMultiply(1);
                                
                                try{
                                    ProductInfoExt prod = dlSales.getProductInfoById(newValue.getLine().getProductID());
                                    addTicketLine(prod, quantity - 1, price, ingredientsOld, optionsOld,
                                            newValue.getLine().isMenu(), productsOld,
                                            newValue.getLine().getSizeProduct(),
                                            newValue.getLine().getName_sizeProduct(),
                                            discount, note, labelDiscount);
                                    
                                }catch (BasicException ex) {
                                LogToFile.log("sever", null,ex);
                                }
                            }

                        } else {
                            newValue.getLine().setMultiply(quantity);
                        }
                        newValue.getLine().setListIngredients(listChoiceIngredient);
                        newValue.getLine().setListProducts(listProducts);
                        
                            newValue.getLine().setListSupplements(optionsOldMultiple);
                        
                        
                        if (optionsMultiple.size() > 0) {
                            for (OptionItemOrder optionMultiple : optionsMultiple) {
                                if (optionMultiple.getNumberOption() > 1) {
                                    for (int i = 0; i < optionMultiple.getNumberOption(); i++) {
                                        List<OptionItemOrder> optionToAdd = new ArrayList<>();

                                        optionToAdd.addAll(optionsNoMultiple);
                                        OptionItemOrder supplementMulltiple = new OptionItemOrder(optionMultiple.getIdCarte(), optionMultiple.getIdProduct(), optionMultiple.getSupplement(), optionMultiple.getNameSupplement(), optionMultiple.getNameProduct(), optionMultiple.getNameCarte(), 1, optionMultiple.getIsBold(), optionMultiple.getPrice(), optionMultiple.getIndex_carte(), optionMultiple.getNumber_free(), optionMultiple.isSeparate(), optionMultiple.getWeight(), optionMultiple.isMultiple());

                                        optionToAdd.add(supplementMulltiple);
                                        
                                        try{
                                        ProductInfoExt prod = dlSales.getProductInfoById(newValue.getLine().getProductID());
                                        addTicketLine(prod, newValue.getLine().getMultiply(), newValue.getLine().getPrice(),
                                                newValue.getLine().getListIngredients(), optionToAdd,
                                                newValue.getLine().isMenu(), newValue.getLine().getListProducts(),
                                                newValue.getLine().getSizeProduct(),
                                                newValue.getLine().getName_sizeProduct(),
                                                 newValue.getLine().getDiscount(),
                                                newValue.getLine().getNote(),
                                                newValue.getLine().getLabelDiscount());
                                        
                                        }catch (BasicException ex) {
                                LogToFile.log("sever", null,ex);
                                }

                                    }

                                } else {
                                    List<OptionItemOrder> optionToAdd = new ArrayList<>();

                                    optionToAdd.addAll(optionsNoMultiple);
                                    optionToAdd.add(optionMultiple);

                                    
                                    try{
                                     ProductInfoExt prod = dlSales.getProductInfoById(newValue.getLine().getProductID());
                                        addTicketLine(prod, newValue.getLine().getMultiply(), newValue.getLine().getPrice(),
                                                newValue.getLine().getListIngredients(), optionToAdd,
                                                newValue.getLine().isMenu(), newValue.getLine().getListProducts(),
                                                newValue.getLine().getSizeProduct(),
                                                newValue.getLine().getName_sizeProduct(),
                                                 newValue.getLine().getDiscount(),
                                                newValue.getLine().getNote(),
                                                newValue.getLine().getLabelDiscount());
                                    }catch (BasicException ex) {
                                LogToFile.log("sever", null,ex);
                                }
                                }
                            }

                        }
                        ticket.setLine(newValue.getIndex(), newValue.getLine());
                        loadPanier();
                    }

                }
            }
            );

        } catch (IOException ex) {
            LogToFile.log("sever", null,ex);
        }
    }

    /**
     * Checks whether the option exists in the list with the same number of options.
     *
     * @param options
     * @param option
     * @return
     */
    public boolean existOption(List<OptionItemOrder> options, OptionItemOrder option) {
        boolean found = false;

        for (OptionItemOrder optionTmp : options) {
            if (option.getIdCarte() == optionTmp.getIdCarte() && option.getIdProduct() == optionTmp.getIdProduct()
                    && option.getSupplement() == optionTmp.getSupplement() && option.getNumberOption() == optionTmp.getNumberOption()) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Checks whether the option exists in the list, whatever its number of options.
     *
     * @param options
     * @param option
     * @return
     */
    public boolean existAtListOneOption(List<OptionItemOrder> options, OptionItemOrder option) {
        boolean found = false;

        for (OptionItemOrder optionTmp : options) {
            if (option.getIdCarte() == optionTmp.getIdCarte() && option.getIdProduct() == optionTmp.getIdProduct()
                    && option.getSupplement() == optionTmp.getSupplement()) {
                found = true;
            }
        }

        return found;
    }

    /**
     * Load categories.
     */
    @SuppressWarnings("ConvertToTryWithResources")
    public void loadCategories() {

        if (AppLocal.licence.equals("venteDetail")) {
            widthCategory = ((int) (AppVarUtils.getScreenDimension().getWidth() * 0.60) / numberColumnCategory);

        } else {
            widthCategory = ((int) (AppVarUtils.getScreenDimension().getWidth() * 0.48) / numberColumnCategory);

        }
        heightCategory = (int) (AppVarUtils.getScreenDimension().getHeight() * 0.40) / numberRowCategory;
        supportCategory = numberColumnCategory * numberRowCategory;
        // add categories
        int sizeCategory = categories.size() + 1;
        pane_categories.getChildren().clear();
        pane_product.getChildren().clear();
        btnsCategory.clear();
        itemsSize = categories.size();
        int numberPageCategoryTmp = (int) Math.ceil((double) sizeCategory / supportCategory);
        if (!"2".equals(m_App.getAppUserView().getUser().getRole())) {
            sizeCategory += 1;
        }
        // bouton next - previous
        sizeCategory += numberPageCategoryTmp;
        numberPageCategory = (int) Math.ceil((double) sizeCategory / supportCategory);

        panesCategory = new GridPane[numberPageCategory];
        indexCategory = 0;
        rowCategory = 0;
        columnCategory = 0;
        for (int i = 0; i < numberPageCategory; i++) {
            panesCategory[i] = new GridPane();
            panesCategory[i].setHgap(5);
            panesCategory[i].setVgap(5);
        }
        for (CategoryInfo category : categories) {
            Button btnCategory = new Button(category.getName());

            btnCategory.setPrefWidth(widthCategory);
            btnCategory.setPrefHeight(heightCategory);
            btnCategory.setWrapText(true);
            String color_hex = "#f5a623";
            if (category.getColor() != null) {

                color_hex = ColorUtils.getColor(category.getColor());

            }

            btnCategory.setStyle(
                    "-fx-background-color: " + color_hex + ";");

            if (showImageCategoy) {

                if (category.getPath() != null) {
                    File image = m_FilerUtils.getFileFullPath("images/catagories/" + category.getPath());
                    if (image.exists()) {
                        Image imageFX = new Image(image.toURI().toString(), 30, 30, false, false);
                        btnCategory.setGraphic(new ImageView(imageFX));
                    }
                }

            }

            btnsCategory.put(category.getID(), new ButtonCategory(btnCategory, color_hex));

            btnCategory.setOnAction(
                    new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    if (mode_edition) {
                        loadEditCategory(category);
                    } else {

                        try {
                            currentCategory = category;
                            loadProduct(category.getID());
                            btnsCategory.values().forEach((btn) -> {
                                btn.getBouton().setStyle(
                                        "-fx-background-color: "+btn.getColor()+ ";");
                            });
                            btnCategory.setStyle(
                                    "-fx-background-color: #6597d1;");

                        } catch (BasicException ex) {
                            LogToFile.log("sever", null,ex);
                        }

                    }

                }
            }
            );
            
            panesCategory[indexCategory].add(btnCategory, columnCategory, rowCategory);
            nextStep_Category(sizeCategory);

        }

        if (!"2".equals(m_App.getAppUserView().getUser().getRole())) {
            Button newCategory = new Button();
            newCategory.setWrapText(true);
            newCategory.setText("Nouvelle Catégorie");
            newCategory.setPrefWidth(widthCategory);
            newCategory.setPrefHeight(heightCategory);
            newCategory.getStyleClass()
                    .add("bg-turquoise");

            panesCategory[indexCategory].add(newCategory, columnCategory, rowCategory);

            nextStep_Category(sizeCategory);

            newCategory.setOnAction(
                    new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    loadNewCategory();
                }
            }
            );

        }

        // EXTRA BOUTTON
        //ADD product divers
        Button btnDivers = new Button("Produit Divers");
        btnDivers.setPrefWidth(widthCategory);
        btnDivers.setPrefHeight(heightCategory);
        btnDivers.getStyleClass()
                .add("btn-divers");
        panesCategory[indexCategory].add(btnDivers, columnCategory, rowCategory);
        nextStep_Category(sizeCategory);
        btnDivers.setOnAction(
                new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {

                try {
                    String fxmlFile = "/fxml/popUp_Divers.fxml";
                    FXMLLoader loader;

                    loader = new FXMLLoader(getClass().getResource(fxmlFile));

                    Parent rootNode = loader.load();
                    diversController controller = loader.getController();
                    Scene scenePop = new Scene(rootNode, 500, 350);
                    scenePop.getStylesheets().add("/styles/styles.css");
                    Stage modalStage = new Stage();
                    modalStage.setResizable(false);

                    modalStage.setScene(scenePop);
                    modalStage.initOwner(scene.getWindow());
                    modalStage.initModality(Modality.APPLICATION_MODAL);
                    modalStage.initStyle(StageStyle.UTILITY);
                    modalStage.setAlwaysOnTop(true);
                    List<TaxInfo> taxes = dlSales.getTax();

                    controller.init(modalStage, taxes, categories);

                    AppLocal.listPopUp.add(modalStage);
                    modalStage.show();

                    modalStage.setOnHidden(
                            new EventHandler<WindowEvent>() {
                        @Override
                        public void handle(WindowEvent event
                        ) {
                            AppLocal.listPopUp.remove(modalStage);
                            Object[] result = controller.getResult();
                            TaxInfo taxe = (TaxInfo) result[0];
                            double priceProduct = (double) result[1];
                            double quantity = (double) result[3];
                            String nameProdut = (String) result[2];
                            if ((boolean) result[4]) {
                                listChoiceSupplement = new ArrayList<>();
                                listChoiceIngredient = new ArrayList<>();
                                listProducts = new ArrayList<>();
                                TicketLineInfo line = new TicketLineInfo(nameProdut, quantity, priceProduct, taxe, taxe.getRate(), true, listChoiceIngredient, listChoiceSupplement, listProducts);

                                ticket.addLine(line);
                                loadPanier();
                            }

                        }
                    }
                    );
                } catch (IOException | BasicException ex) {
                    LogToFile.log("sever", null,ex);
                }

            }
        }
        );

        // fill the rest of the page with empty buttons
        if (indexCategory < numberPageCategory) {

            while (rowCategory < numberRowCategory && columnCategory < numberColumnCategory) {

                Button btnProduct = new Button();

                btnProduct.setPrefWidth(widthCategory);
                btnProduct.setPrefHeight(heightCategory);
                btnProduct.getStyleClass()
                        .add("btn_product_empty");
                panesCategory[indexCategory].add(btnProduct, columnCategory, rowCategory);

                if (columnCategory < (numberColumnCategory - 1)) {

                    columnCategory++;
                    if (columnCategory == (numberColumnCategory - 1) && rowCategory == (numberRowCategory - 1)) {
                        if (sizeCategory > supportCategory) {

                            addBtnNextPreviousCatgory();
                            columnCategory++;

                        }

                    }
                } else {

                    rowCategory++;
                    columnCategory = 0;
                }

            }
        }
        pageCategory = 0;
        pane_categories.add(panesCategory[pageCategory], 0, 0);

    }

}
