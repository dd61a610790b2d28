package com.telvozo.controllers;
import com.telvozo.basic.BasicException;
import com.telvozo.components.HBoxCell;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.format.Formats;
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
import com.telvozo.pos.util.LogToFile;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;

public class Controller {

    private AppView m_App;
    private TicketInfo ticket;
    private DataLogicSales dlSales;
    protected List<CategoryInfo> categories;
    private List<ProductTicket> listProducts;
    private String typeOrder;
    @FXML
    ListView listView;
    @FXML
    Button label_qte;
    @FXML
    Label text_total;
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
    Button text_weight;
    private Double weight;
    private ObservableList observableList;
    private List<HBoxCell> m_listItems;
    protected DisplayCustomer displyCustomer;
    private boolean mode_balance;

    protected void buttonTransition(ProductInfoExt prod, double quantity, double price, List<ItemOrderInfo> listIngredients, List<OptionItemOrder> listSupplements, Boolean menu, List<ProductTicket> listProducts, String sizeProduct, String name_sizeProduct, int discount, String note, String labelDiscount) throws BasicException {
        int exist = 0;
        int index = -1;
        int j = 0;
        if (((m_App.getProperties().getProperty("deactive.quantity") != null)
                && "yes".equals(m_App.getProperties().getProperty("deactive.quantity")))) {
            // only plain lines (no ingredients, supplements or products) are merged
            for (TicketLineInfo line : ticket.getLines()) {
                if (line.isPaid()) {
                    j++;
                    continue;
                }
                if (prod.getID() == line.getProductID()) {
                    exist = 1;
                }
                if (exist == 1 && line.getListIngredients().size() == 0 && line.getListIngredients().size() == listIngredients.size()
                        && line.getListSupplements().size() == 0 && line.getListSupplements().size() == listSupplements.size()
                        && line.getListProducts().size() == 0 && line.getListProducts().size() == listProducts.size() && line.getSizeProduct() == sizeProduct) {
                    index = j;
                    break;
                } else {
                    j++;
                }
            }
            // check if there are supplment or ingredient and add product in ticket if exist
            if (index == -1) {
                addTicketLine(prod, quantity, price, listIngredients, listSupplements,
                        menu, listProducts, sizeProduct, name_sizeProduct, discount, note, labelDiscount);
            } else {
                if (ticket.getLine(index).getProductID() != -1) {
                    dlSales.getProductInfoById(ticket.getLine(index).getProductID());
                }
                ticket.getLine(index).setMultiply(ticket.getLine(index).getMultiply() + quantity);
            }
        } else {
            for (TicketLineInfo line : ticket.getLines()) {
                if (!line.isPaid() && !line.isNext()) {
                    // check if exist product in ticket where same products ref
                    if (prod.getID() == line.getProductID()) {
                        int sameOption = 0;
                        int sameIngredient = 0;
                        int sameProduct = 0;
                        exist = 1;
                        for (ItemOrderInfo ingredientTicket : line.getListIngredients()) {
                            for (ItemOrderInfo ingredientNew : listIngredients) {
                                if (ingredientNew.getIdCarte() == ingredientTicket.getIdCarte()
                                        && ingredientTicket.getIdProduct() == ingredientNew.getIdProduct()
                                        && ingredientTicket.getSupplement() == ingredientNew.getSupplement()) {
                                    sameIngredient++;
                                }
                            }
                        }

                        for (OptionItemOrder optionTicket : line.getListSupplements()) {
                            for (OptionItemOrder optionNew : listSupplements) {
                                if (optionNew.getIdCarte() == optionTicket.getIdCarte() && optionTicket.getIdProduct() == optionNew.getIdProduct()
                                        && optionTicket.getSupplement() == optionNew.getSupplement()
                                        && optionTicket.getNumberOption() == optionNew.getNumberOption() && !optionTicket.isMultiple() && !optionNew.isMultiple()) {
                                    sameOption++;
                                }
                            }
                        }

                        for (ProductTicket product : line.getListProducts()) {
                            for (ProductTicket productNew : listProducts) {
                                if (product.getIdCarte() == productNew.getIdCarte() && product.getIdProduct() == productNew.getIdProduct()
                                        && product.getNumberProduct() == productNew.getNumberProduct()) {
                                    sameProduct++;
                                }
                            }
                        }
                        if (sameOption == line.getListSupplements().size() && sameOption == listSupplements.size()
                                && sameIngredient == line.getListIngredients().size() && sameIngredient == listIngredients.size()
                                && sameProduct == line.getListProducts().size() && sameProduct == listProducts.size()) {
                            exist = 1;
                        } else {
                            exist = 0;
                        }
                        if (exist == 1 && line.getListIngredients().size() == listIngredients.size() && line.getListSupplements().size() == listSupplements.size()
                                && line.getListProducts().size() == listProducts.size() && line.getSizeProduct() == sizeProduct) {
                            index = j;
                        }
                    }
                }
                j++;
            }
            // check if there are supplment or ingredient and add product in ticket if exist
            if (index != -1) {
                boolean existNext = false;
                for (int k = index; k < ticket.getLines().size(); k++) {
                    if (ticket.getLine(k).isNext()) {
                        existNext = true;
                        break;

                    }
                }
                if (existNext) {
                    addTicketLine(prod, quantity, price, listIngredients, listSupplements,
                            menu, listProducts, sizeProduct, name_sizeProduct, discount, note, labelDiscount);
                } else {
                    if (ticket.getLine(index).getProductID() != -1) {
                        dlSales.getProductInfoById(ticket.getLine(index).getProductID());
                    }
                    ticket.getLine(index).setMultiply(ticket.getLine(index).getMultiply() + quantity);
                }
            } else {
                addTicketLine(prod, quantity, price, listIngredients, listSupplements,
                        menu, listProducts, sizeProduct, name_sizeProduct, discount, note, labelDiscount);
            }
        }
        weight = 0.00;
        promptButtonWeight();
        loadPanier();
    }

    private void promptButtonWeight() {
        text_weight.setText("0.00 Kg");
    }

    public void loadPanier() {
        for (TicketLineInfo line : ticket.getLines()) {
            try {
                ProductInfoExt product = dlSales.getProductInfoById(line.getProductID());
                if (product != null) {
                    line.setUnitProduct(product.getUnit());
                } else {
                    line.setUnitProduct("piece");
                }
            } catch (BasicException ex) {
                LogToFile.log("sever", null, ex);
            }
        }

        double widthList = (AppVarUtils.getScreenDimension().getWidth() * 0.3) - 30;
        if (listView.getItems().isEmpty()) {
            listView.getItems().clear();
        }
        if (!m_listItems.isEmpty()) {
            m_listItems.clear();
        }

        if (!observableList.isEmpty()) {
            observableList.clear();
        }

        int index = 0;
        boolean displayQuantity = true;
        if (((m_App.getProperties().getProperty("deactive.quantity") != null)
                && "yes".equals(m_App.getProperties().getProperty("deactive.quantity")))) {
            displayQuantity = false;
        }
        for (final TicketLineInfo line : ticket.getLines()) {
            final HBoxCell componentLine = new HBoxCell(line, index, displayQuantity, widthList);
            componentLine.getButton().setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    ticket.getLines().remove(line);
                    m_listItems.remove(componentLine);
                    observableList.remove(componentLine);
                    listView.getItems().remove(componentLine);
                    if (line.isNext()) {
                        ticket.setHasNext(false);
                    }
                    loadPanier();
                }
            });
            componentLine.setOnMouseClicked(new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    if (event.getClickCount() == 2 && !componentLine.getLine().isPaid()) {
                        try {
                            openModalEdition(componentLine);
                        } catch (BasicException ex) {
                            LogToFile.log("sever", null, ex);
                        }
                    }
                }
            });
            m_listItems.add(componentLine);
            if (line.getValueDiscount() > 0) {
                final HBoxCell componentLineDiscount = new HBoxCell(line, index, widthList);
                componentLineDiscount.getButton().setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        componentLineDiscount.getLine().setDiscount(0.0);
                        ticket.setLine(componentLineDiscount.getIndex(), componentLineDiscount.getLine());
                        m_listItems.remove(componentLineDiscount);
                        observableList.remove(componentLineDiscount);
                        listView.getItems().remove(componentLineDiscount);
                        loadPanier();
                    }
                });

                m_listItems.add(componentLineDiscount);
            }
            index++;
        }
        if (ticket.getLinesCount() > 0 && ticket.getDiscount() > 0) {
            String text = "";
            if ("pourcentage".equals(ticket.getTypeDiscount())) {
                text = "Promotion globale " + (int) ticket.getDiscount() + "%";
            } else {
                text = "Promotion globale";
            }
            final HBoxCell componentOrderDiscount = new HBoxCell(text, ticket.printDiscount(), widthList);
            componentOrderDiscount.getButton().setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    ticket.setDiscount(0.0);
                    m_listItems.remove(componentOrderDiscount);
                    observableList.remove(componentOrderDiscount);
                    listView.getItems().remove(componentOrderDiscount);
                    loadPanier();
                }
            });
            m_listItems.add(componentOrderDiscount);
        }
        observableList.setAll(m_listItems);
        listView.setItems(observableList);
        if (ticket.getLinesCount() > 0) {
            text_total.setText("Total : " + ticket.printTotal());
            displyCustomer.display("Total : " + ticket.printTotal(), "Merci", ticket, null);
        } else {
            text_total.setText("Total : " + printPrice(0.00));
            displyCustomer.display("Total : " + printPrice(0.00), "Merci", ticket, null);
        }
        label_qte.setText("");
    }

    public String printMultiply(double quantity) {
        if (quantity == Math.round(quantity)) {
            return Formats.INT.formatValue(quantity);
        } else {
            return Formats.DOUBLE.formatValue(quantity);
        }
    }

    private void addTicketLine(ProductInfoExt oProduct, double dMul, double dPrice, List<ItemOrderInfo> listIngredients,
            List<OptionItemOrder> listSupplements, Boolean menu, List<ProductTicket> listProducts,
            String sizeProduct, String name_sizeProduct, double discount, String note, String labelDiscount) {
        try {

            TaxInfo tax = dlSales.getTaxById(oProduct.getTaxCategoryID());

            if (((m_App.getProperties().getProperty("deactive.quantity") != null)
                    && "yes".equals(m_App.getProperties().getProperty("deactive.quantity")))) {
                if (listIngredients.size() == 0 && listSupplements.size() == 0 && listProducts.size() == 0) {
                    TicketLineInfo line = new TicketLineInfo(oProduct, dMul, dPrice, tax, listIngredients,
                            listSupplements, menu, tax.getRate(), listProducts, sizeProduct, name_sizeProduct,
                            discount, note, false, labelDiscount);
                    ticket.addLine(line);
                } else {
                    // one separate line per unit, each with its own copy of the options
                    for (int i = 0; i < dMul; i++) {
                        List<ItemOrderInfo> ingredientsNew = new ArrayList<>();
                        List<OptionItemOrder> supplementsNew = new ArrayList<>();
                        List<ProductTicket> productsNew = new ArrayList<>();
                        ingredientsNew.addAll(listIngredients);
                        for (OptionItemOrder supplement : listSupplements) {
                            OptionItemOrder supplementTmp = new OptionItemOrder(supplement.getIdCarte(), supplement.getIdProduct(),
                                    supplement.getSupplement(), supplement.getNameSupplement(), supplement.getNameProduct(), supplement.getNameCarte(), supplement.getNumberOption(),
                                    supplement.getIsBold(), supplement.getPrice(), supplement.getIndex_carte(), supplement.getNumber_free(), supplement.isSeparate(), supplement.getWeight(), supplement.isMultiple());
                            supplementsNew.add(supplementTmp);
                        }
                        productsNew.addAll(listProducts);
                        TicketLineInfo line = new TicketLineInfo(oProduct, 1.0, dPrice, tax, ingredientsNew,
                                supplementsNew, menu, tax.getRate(), productsNew, sizeProduct, name_sizeProduct,
                                discount, note, false, labelDiscount);
                        ticket.addLine(line);
                    }
                }
            } else {
                TicketLineInfo line = new TicketLineInfo(oProduct, dMul, dPrice, tax, listIngredients,
                        listSupplements, menu, tax.getRate(), listProducts, sizeProduct, name_sizeProduct,
                        discount, note, false, labelDiscount);
                ticket.addLine(line);
            }
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
    }

    private double getPorValue(String unit) {
        double Qtt = 1.0;
        if ("poids".equals(unit) && !text_weight.getText().equals("0.00 Kg")) {
            mode_balance = true;
            Qtt = Double.valueOf(text_weight.getText().substring(0, text_weight.getText().length() - 2).trim());
        } else {
            mode_balance = false;
            Qtt = Double.parseDouble(label_qte.getText().isEmpty() ? "1.0" : label_qte.getText());
        }

        // without scale, weighted quantities are typed in grams
        if (unit != null && unit.equals("poids") && mode_balance == false) {
            if (label_qte.getText().isEmpty()) {
                Qtt = 1000.0;
            }
            Qtt = Qtt / 1000.0;
        }

        return Qtt;
    }

    public void loadSP() {
        try {
            categories = dlSales.getRootCategories();
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        if (button_sp.getStyleClass().contains("type_order")) {
            button_sp.getStyleClass().remove("type_order");
        }
        if (!button_sp.getStyleClass().contains("type_order_selected")) {
            button_sp.getStyleClass().add("type_order_selected");
        }

        if (button_emp.getStyleClass().contains("type_order_selected")) {
            button_emp.getStyleClass().remove("type_order_selected");
        }
        if (!button_emp.getStyleClass().contains("type_order")) {
            button_emp.getStyleClass().add("type_order");
        }

        if (button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().remove("type_order_selected");
        }
        if (!button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().add("type_order");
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
        cancelOrderLV();
        typeOrder = "Sur Place";
        if (ticket.getDiscount() == 0) {
            addDiscountSp();
            loadPanier();
        }

        loadCategories();
    }

    public void loadEMP() {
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

        if (button_emp.getStyleClass().contains("type_order")) {
            button_emp.getStyleClass().remove("type_order");
        }
        if (!button_emp.getStyleClass().contains("type_order_selected")) {
            button_emp.getStyleClass().add("type_order_selected");
        }

        if (button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().remove("type_order_selected");
        }
        if (!button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().add("type_order");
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
        cancelOrderLV();
        typeOrder = "A Emporter";
        if (ticket.getDiscount() == 0) {
            addDiscountEmp();
            loadPanier();
        }
        loadCategories();
    }

    public void loadBar() {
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

        if (button_happy.getStyleClass().contains("type_order_selected")) {
            button_happy.getStyleClass().remove("type_order_selected");
        }
        if (!button_happy.getStyleClass().contains("type_order")) {
            button_happy.getStyleClass().add("type_order");
        }

        if (button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().remove("type_order_selected");
        }
        if (!button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().add("type_order");
        }

        if (button_bar.getStyleClass().contains("type_order")) {
            button_bar.getStyleClass().remove("type_order");
        }
        if (!button_bar.getStyleClass().contains("type_order_selected")) {
            button_bar.getStyleClass().add("type_order_selected");
        }
        cancelOrderLV();
        typeOrder = "BAR";
        if (ticket.getDiscount() == 0) {
            addDiscountBar();
            loadPanier();
        }
        loadCategories();
    }

    public void loadTerasse() {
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

        if (button_bar.getStyleClass().contains("type_order_selected")) {
            button_bar.getStyleClass().remove("type_order_selected");
        }
        if (!button_bar.getStyleClass().contains("type_order")) {
            button_bar.getStyleClass().add("type_order");
        }

        if (button_happy.getStyleClass().contains("type_order_selected")) {
            button_happy.getStyleClass().remove("type_order_selected");
        }
        if (!button_happy.getStyleClass().contains("type_order")) {
            button_happy.getStyleClass().add("type_order");
        }

        if (button_lv.getStyleClass().contains("type_order_selected")) {
            button_lv.getStyleClass().remove("type_order_selected");
        }
        if (!button_lv.getStyleClass().contains("type_order")) {
            button_lv.getStyleClass().add("type_order");
        }

        if (button_terasse.getStyleClass().contains("type_order")) {
            button_terasse.getStyleClass().remove("type_order");
        }
        if (!button_terasse.getStyleClass().contains("type_order_selected")) {
            button_terasse.getStyleClass().add("type_order_selected");
        }

        cancelOrderLV();
        typeOrder = "Terasse";
        if (ticket.getDiscount() == 0) {
            addDiscountTerasse();
            loadPanier();
        }
        loadCategories();
    }
}
