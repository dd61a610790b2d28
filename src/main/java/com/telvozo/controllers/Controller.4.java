package com.telvozo.controllers;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.format.Formats;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.printer.DisplayCustomer;
import com.telvozo.pos.ticket.CarteOrderInfo;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.SupplementItemInfo;
import com.telvozo.pos.ticket.SupplementProduct;
import com.telvozo.pos.ticket.TaxInfo;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.AppVarUtils;
import com.telvozo.pos.util.ColorUtils;
import com.telvozo.pos.util.LogToFile;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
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
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class Controller {

    private AppView m_App;
    private int quantity;
    private TicketInfo ticket; // ticket courant
    private DataLogicSales dlSales;
    private List<OptionItemOrder> listChoiceSupplement;
    private List<ItemOrderInfo> listChoiceIngredient;
    private List<ProductTicket> listProducts;
    private String typeOrder;
    private Scene scene;
    private boolean mode_edition;
    private double discountSp;
    private double discountEmp;
    private double discountLv;
    private double discountBar;
    private double discountTerasse;
  private double discountHH;
    @FXML Button btn_customer;
    @FXML GridPane pane_product;

    @FXML Button button_plan;

    protected String typeDisplay;
    protected DisplayCustomer displyCustomer;   // l'afficheur client

    //pagination product
    private int widthProduct;
    private int heightProduct;
    private int supportProduct;
    private int itemsSize;

    private CategoryInfo currentCategory;
    private boolean isSeparate;
    private GridPane[] panesProduct;

    private int pageProduct;
    private int indexProduct;
    private int column;
    private int row;
    private static int numberColumnProduct = 5;
    private static int numberRowProduct = 5;
    private int numberPage;

    private boolean has_discount_permission;

    // buton products
    public void loadProduct(int idCategory) throws BasicException {
        widthProduct = (int)((AppVarUtils.getScreenDimension().getWidth()*0.6)/numberColumnProduct);
        heightProduct = (int)((AppVarUtils.getScreenDimension().getHeight()*0.4)/numberRowProduct);
        supportProduct = numberColumnProduct * numberRowProduct;
        pane_product.getChildren().clear();
        List<ProductInfoExt> products = new ArrayList<>();


        if(AppLocal.isVersionRetailSale()){
             products = dlSales.getProductCatalog(idCategory);

            }else{

            switch (this.typeOrder) {
                case "Sur Place":
                   products = dlSales.getProductCatalogType(idCategory,"sp");
                    break;
                case "A Emporter":

                    products = dlSales.getProductCatalogType(idCategory,"emp");
                    break;
                case "En Livraison":
                    products = dlSales.getProductCatalogType(idCategory,"lv");
                    break;
                case "BAR":
                    products = dlSales.getProductCatalogType(idCategory,"bar");
                    break;
                case "Terasse":
                    products = dlSales.getProductCatalogType(idCategory,"terasse");
                    break;
                    case "Happy Hour":
                        products = dlSales.getProductCatalogType(idCategory,"happy_hour");
                        break;
                default:
                    products = dlSales.getProductCatalogType(idCategory,"sp");
                    break;
            }




        }
        int sizeProducts = products.size();
        itemsSize = products.size();
        if(!"2".equals(m_App.getAppUserView().getUser().getRole())){
            sizeProducts++;
        }

        numberPage = (int) Math.ceil((double)sizeProducts/(double)supportProduct);

        panesProduct = new GridPane[numberPage];
        indexProduct = 0;
        row = 0;
        column = 0;
     
        for (int i=0;i<numberPage;i++) {

            panesProduct[i] = new GridPane();
            panesProduct[i].setHgap(5);
            panesProduct[i].setVgap(5);
        }

        for (ProductInfoExt product : products) {
            
            Button btnProduct = new Button();

            if(product.isDifferent_price()) {
                switch (this.typeOrder) {
                    case "Sur Place":
                        product.setPriceSell(product.getPrice_sp());
                        break;
                    case "A Emporter":

                        product.setPriceSell(product.getPrice_emp());
                        break;
                    case "En Livraison":
                        product.setPriceSell(product.getPrice_lv());
                        break;
                    case "BAR":
                        product.setPriceSell(product.getPrice_bar());
                        break;
                    case "Terasse":
                        product.setPriceSell(product.getPrice_terasse());
                        break;
                    case "Happy Hour":
                        product.setPriceSell(product.getPrice_happy_hour());
                        break;
                    default:
                        product.setPriceSell(product.getPrice_sp());
                        break;
                }
            }
            btnProduct.setPrefWidth(widthProduct);
            btnProduct.setPrefHeight(heightProduct);

            //set color btn when is set in bdd

            String color = "#f5a623";//default
            if(product.getColor()!=null){
                color = ColorUtils.getColor(product.getColor());
            }
            btnProduct.setStyle("-fx-background-color: "+color+";");
            GridPane paneName = new GridPane();
            paneName.setPrefHeight(btnProduct.getPrefHeight());
            paneName.setPrefWidth(btnProduct.getPrefWidth());

            String name = product.getName()+"\n"+Formats.CURRENCY.formatValue(product.getPriceSell());
            Label nameProduct = new Label(name);
            nameProduct.setAlignment(Pos.CENTER);
            nameProduct.getStyleClass().add("text-white");
            nameProduct.setStyle("-fx-background-color: "+color+";");
            nameProduct.setWrapText(true); // permet de case à la ligne si le text depasse la largeur de la case

            nameProduct.setPrefHeight(paneName.getPrefHeight());
            if("venteDetail".equals(AppLocal.licence) && (m_App.getProperties().getProperty("gestion.stock") == null || "yes".equals(m_App.getProperties().getProperty("gestion.stock")))){
                Label m_labelStockQty = new Label(Formats.INT.formatValue(product.getQuantity()));
                m_labelStockQty.getStyleClass().add("m-badge-stock");

                m_labelStockQty.setPrefWidth(paneName.getPrefWidth() * 0.3);
                nameProduct.setPrefWidth(paneName.getPrefWidth() * 0.7);

                paneName.add(nameProduct,0,0);
                paneName.add(m_labelStockQty, 1, 0);
            }else{
                nameProduct.setPrefWidth(paneName.getPrefWidth());
                paneName.add(nameProduct,0,0);
            }
            btnProduct.setGraphic(paneName);
          
            btnProduct.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    if(mode_edition){
                        loadEditProduct(product);
                    }else{
                        System.out.println("_____________________product " + product.getIngredients());
                        addProductToCommande(product);
                    }
                }
            });


            panesProduct[indexProduct].add(btnProduct, column, row);

            nextStep_Product(sizeProducts);
        }
       // add btn for new product

        if(!"2".equals(m_App.getAppUserView().getUser().getRole())){
            Button newProduct = new Button();
            newProduct.setWrapText(true);
            newProduct.setText("Nouveau Produit");
            newProduct.setPrefWidth(widthProduct);
            newProduct.setPrefHeight(heightProduct);
            newProduct.getStyleClass().add("bg-turquoise");

            panesProduct[indexProduct].add(newProduct, column, row);

            nextStep_Product(sizeProducts);

            newProduct.setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent e) {
                    loadNewProduct();
                }
            });
        }

        //add empty button
        if(indexProduct < numberPage) {
            while (row < numberRowProduct && column < numberColumnProduct){
                Button btnProduct = new Button();
                btnProduct.setPrefWidth(widthProduct);
                btnProduct.setPrefHeight(heightProduct);
                btnProduct.getStyleClass().add("btn_product_empty");
                panesProduct[indexProduct].add(btnProduct,column,row);

                if(column < numberColumnProduct-1){
                    column ++;
                    if (column == numberColumnProduct-1 && row == numberRowProduct-1 && sizeProducts >supportProduct){
                        addBtnNextPrevious();
                        column ++;
                    }
                }else{
                    row ++;
                    column = 0;
                }
            }
        }

        pageProduct = 0;
        pane_product.add(panesProduct[pageProduct],0,0);

    }


    private void addProductToCommande(ProductInfoExt product){

        if("venteDetail".equals(AppLocal.licence)) {
           // non edition cas licence vent au detail
            listChoiceIngredient = new ArrayList<>();
            listChoiceSupplement = new ArrayList<>();
            listProducts  = new ArrayList<>();
            try {
                buttonTransition(product,getPorValue(product.getUnit()),product.getM_dPriceSell(),listChoiceIngredient,listChoiceSupplement,false,listProducts,null,null,0,null,null);
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }

        } else {
            // pas en mode edition: pour tenir compte des tailles
             laodPopUpSizeProduct(product);
        }
    }
    private void loadNewProduct(){
        try {
            String fxmlFile = "/fxml/popUp_newProduct.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            newProductController controller = (newProductController)loader.getController();
            Scene scenePop = new Scene(rootNode, 600, 350);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);

            modalStage.setAlwaysOnTop(true);

            List<TaxInfo> taxes = dlSales.getTax();

            controller.init(modalStage,taxes);

            modalStage.show();

            AppLocal.listPopUp.add(modalStage);

            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();
                    String nameProdut = (String) result[0];
                    double priceProduct = (Double) result[1];
                    double quantity = (Double) result[2];
                    if (quantity==0){
                        quantity=1;
                    }
                    TaxInfo taxe = (TaxInfo) result[3];
                    String barCode = (String) result[4];
                    boolean ajouter = (Boolean)result[5];


                    if(ajouter){
                        try {
                            if (currentCategory!=null){
                                ProductInfoExt productToAdd = new ProductInfoExt();
                                productToAdd.setName(nameProdut);
                                productToAdd.setCode(barCode);
                                switch (typeOrder) {
                                    case "Sur Place":
                                        productToAdd.setSp(true);
                                        productToAdd.setEmp(false);
                                        productToAdd.setLv(false);
                                        productToAdd.setBar(false);
                                        productToAdd.setTerasse(false);
                                        productToAdd.setHappy_hour(false);
                                        break;
                                    case "A Emporter":
                                        productToAdd.setEmp(true);
                                        productToAdd.setSp(false);
                                        productToAdd.setLv(false);
                                        productToAdd.setBar(false);
                                        productToAdd.setTerasse(false);
                                        productToAdd.setHappy_hour(false);
                                        break;
                                    case "En Livraison":
                                        productToAdd.setEmp(false);
                                        productToAdd.setSp(false);
                                        productToAdd.setLv(true);
                                        productToAdd.setBar(false);
                                        productToAdd.setTerasse(false);
                                        productToAdd.setHappy_hour(false);
                                        break;
                                    case "BAR":
                                        productToAdd.setEmp(false);
                                        productToAdd.setSp(false);
                                        productToAdd.setLv(false);
                                        productToAdd.setBar(true);
                                        productToAdd.setTerasse(false);
                                        productToAdd.setHappy_hour(false);
                                        break;
                                    case "Terasse":
                                        productToAdd.setEmp(false);
                                        productToAdd.setSp(false);
                                        productToAdd.setLv(false);
                                        productToAdd.setBar(false);
                                        productToAdd.setTerasse(true);
                                        productToAdd.setHappy_hour(false);
                                        break;
                                        case "Happy Hour":
                                            productToAdd.setEmp(false);
                                            productToAdd.setSp(false);
                                            productToAdd.setLv(false);
                                            productToAdd.setBar(false);
                                            productToAdd.setTerasse(false);
                                            productToAdd.setHappy_hour(true);
                                            break;
                                }

                                productToAdd.setTaxCategoryID(taxe.getId());
                                productToAdd.setCategoryid(currentCategory.getID());
                                productToAdd.setPriceSell(priceProduct);
                                productToAdd.setOrder_item(itemsSize);
                                productToAdd.setQuantity(quantity);
                                ProductInfoExt productResult = dlSales.addProduct(productToAdd);
                                listChoiceIngredient  = new ArrayList<>();
                                listChoiceSupplement = new ArrayList<>();
                                listProducts = new ArrayList<>();
                                buttonTransition(productResult,1,productResult.getM_dPriceSell(),listChoiceIngredient,listChoiceSupplement,false,listProducts,null,null,0,null,null);
                                loadProduct(currentCategory.getID());
                            }
                        } catch (BasicException | SQLException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }
                }
            });
        } catch (IOException | BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    // load option for products:
    public void loadPopOptions(ProductInfoExt product,double priceProduct,String sizeProduct,String name_sizeProduct) throws BasicException, IOException {


        listChoiceSupplement = new ArrayList<>();
        listChoiceIngredient = new ArrayList<>();
        listProducts = new ArrayList<>();
        List<SupplementProduct> options = dlSales.getSupplementsByProduct(product.getID());
        List<SupplementItemInfo> ingredients = dlSales.getIngredientsByProducts(product.getID());
        List<CarteOrderInfo> plats = dlSales.getCartesByItem(product.getID());
        System.out.println("____________________ingredients  "+ingredients);

        if(options.size()<=0 && ingredients.size() <=0 && plats.size() <= 0){
            buttonTransition(product, getPorValue(product.getUnit()),priceProduct,listChoiceIngredient, listChoiceSupplement, product.isMenu(),listProducts,sizeProduct,name_sizeProduct,0,null,null);
        }else {
            String fxmlFile = "/fxml/popUp_options.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent rootNode = (Parent) loader.load();
            popUpOptionController controller = (popUpOptionController)loader.getController();

            Scene scenePop = new Scene(rootNode, AppVarUtils.getScreenDimension().getWidth()*0.9, AppVarUtils.getScreenDimension().getHeight()-100);
            scenePop.getStylesheets().add("/styles/styles.css");
            final Stage modalStage = new Stage();
            modalStage.setResizable(false);
            modalStage.setScene(scenePop);
            modalStage.setX(AppVarUtils.getScreenDimension().getWidth()*0.05);
            modalStage.setY(70);
            modalStage.initOwner(scene.getWindow());
            modalStage.initModality(Modality.APPLICATION_MODAL);
            modalStage.initStyle(StageStyle.UTILITY);

            modalStage.setAlwaysOnTop(true);

            List<TicketLineInfo> listToSend = new ArrayList<>();

            listToSend.addAll(ticket.getLines());

            controller.init(getPorValue(product.getUnit()),product.getID(),priceProduct,product.getName(),modalStage,m_App,AppVarUtils.getScreenDimension().getWidth()*0.9,listChoiceSupplement, listChoiceIngredient,listProducts,0,null,null,sizeProduct,name_sizeProduct,listToSend,ticket.getDiscount(),ticket.getTypeDiscount(),displyCustomer,typeDisplay,ticket.getLines().size(),has_discount_permission);

            AppLocal.listPopUp.add(modalStage);

            modalStage.show();
            modalStage.setOnHidden(new EventHandler<WindowEvent>() {
                @Override
                public void handle(WindowEvent event) {
                    AppLocal.listPopUp.remove(modalStage);
                    Object[] result = controller.getResult();

                    boolean ajouter = (Boolean)result[7];

                    if(ajouter) {
                        listChoiceIngredient = (List<ItemOrderInfo>) result[0];
                        listChoiceSupplement  = (List<OptionItemOrder>) result[1];

                        double quantity = (Double) result[2];
                        double price = (Double)result[3];
                        listProducts = (List<ProductTicket>)result[4];
                        double discountVal = (Double)result[5];
                        String note = (String)result[6];
                        String  labelDiscount = (String)result[8];

                        List<OptionItemOrder> optionNoMultiple = new ArrayList<>();
                        List<OptionItemOrder> optionsMultiple = new ArrayList<>();
                        for (OptionItemOrder optionItemOrder:listChoiceSupplement
                        ) {
                            if(optionItemOrder.isMultiple()){
                                optionsMultiple.add(optionItemOrder);
                            }else{
                                optionNoMultiple.add(optionItemOrder);
                            }
                        }
                        //traitement des options multiples:
                        if(optionsMultiple.size()>0){


                            for (OptionItemOrder optionMultiple:optionsMultiple
                                 ) {

                                if(optionMultiple.getNumberOption() > 1){
                                    for (int i = 0; i< optionMultiple.getNumberOption(); i++){

                                        List<OptionItemOrder> optionToAdd = new ArrayList<>();
                                        optionToAdd.addAll(optionNoMultiple);
                                        OptionItemOrder supplementMulltiple = new OptionItemOrder(optionMultiple.getIdCarte(), optionMultiple.getIdProduct(), optionMultiple.getSupplement(), optionMultiple.getNameSupplement(), optionMultiple.getNameProduct(), optionMultiple.getNameCarte(), 1, optionMultiple.getIsBold(), optionMultiple.getPrice(), optionMultiple.getIndex_carte(), optionMultiple.getNumber_free(), optionMultiple.isSeparate(), optionMultiple.getWeight(),optionMultiple.isMultiple());
                                        optionToAdd.add(supplementMulltiple);

                                        try {
                                            buttonTransition(product,quantity, price, listChoiceIngredient, optionToAdd, product.isMenu(),listProducts,sizeProduct,name_sizeProduct,(int) discountVal,note,labelDiscount);
                                        } catch (BasicException ex) {
                                            LogToFile.log("sever", null, ex);
                                        }
                                    }
                                }else{
                                    List<OptionItemOrder> optionToAdd = new ArrayList<>();
                                    optionToAdd.addAll(optionNoMultiple);
                                    optionToAdd.add(optionMultiple);

                                    try {
                                        buttonTransition(product,quantity, price, listChoiceIngredient, optionToAdd, product.isMenu(),listProducts,sizeProduct,name_sizeProduct,(int) discountVal,note,labelDiscount);
                                    } catch (BasicException ex) {
                                        LogToFile.log("sever", null, ex);
                                    }
                                }
                            }


                        }else{
                            try {
                                buttonTransition(product,quantity, price, listChoiceIngredient, listChoiceSupplement, product.isMenu(),listProducts,sizeProduct,name_sizeProduct,(int) discountVal,note,labelDiscount);
                            } catch (BasicException ex) {
                                LogToFile.log("sever", null, ex);
                            }
                        }

                    }
                }
            });
        }

    }

    private void addDiscountSp() {
        if(discountSp!=0) {
            ticket.setDiscount(discountSp);
            ticket.setTypeDiscount("pourcentage");
        }
    }
    private void addDiscountEmp() {
        if(discountEmp!=0) {
            ticket.setDiscount(discountEmp);
            ticket.setTypeDiscount("pourcentage");
        }
    }
    private void addDiscountLv() {
        if(discountLv!=0) {
            ticket.setDiscount(discountLv);
            ticket.setTypeDiscount("pourcentage");
        }
    }

    private void addDiscountBar() {
        if(discountBar!=0) {
            ticket.setDiscount(discountBar);
            ticket.setTypeDiscount("pourcentage");
        }
    }

    private void addDiscountTerasse() {
        if(discountTerasse!=0) {
            ticket.setDiscount(discountTerasse);
            ticket.setTypeDiscount("pourcentage");
        }
    }

    private void addDiscountHH() {
        if(discountHH!=0) {
            ticket.setDiscount(discountHH);
            ticket.setTypeDiscount("pourcentage");
        }
    }
    public void initTicket() {

        ticket = new TicketInfo();
        ticket.setUser(m_App.getAppUserView().getUser().getUserInfo());
        ticket.setActiveCash(m_App.getActiveCashIndex());

        // on reinitialise la table et le client
        AppLocal.table = null;
        AppLocal.chooseCustomer =false;
        button_plan.setText("  Plan \n Table");
        btn_customer.setText("S\u00e9l\u00e9ctionner client");


        switch (typeOrder) {
            case "Sur Place":
                addDiscountSp();
                break;
            case "A Emporter":
                addDiscountEmp();
                break;
            case "En Livraison":
                addDiscountLv();
                break;
            case "BAR":
                addDiscountBar();
                break;
            case "Terasse":
                addDiscountTerasse();
                break;
            case "Happy Hour":
                addDiscountHH();
                break;
        }

    }

}
