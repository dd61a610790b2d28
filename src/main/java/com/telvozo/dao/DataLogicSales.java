package com.telvozo.dao;

import com.telvozo.basic.BasicException;
import com.telvozo.data.loader.PreparedSentence;
import com.telvozo.data.loader.SerializerWriteInteger;
import com.telvozo.data.loader.SerializerWriteString;
import com.telvozo.data.loader.Session;
import com.telvozo.pos.forms.BeanFactoryDataSingle;
import com.telvozo.pos.ticket.CarteOrderInfo;
import com.telvozo.pos.ticket.CategoryInfo;
import com.telvozo.pos.ticket.LivreurInfo;
import com.telvozo.pos.ticket.MarqueNFC;
import com.telvozo.pos.ticket.PhotoDispaly;
import com.telvozo.pos.ticket.PrinterInfo;
import com.telvozo.pos.ticket.ProductInfoExt;
import com.telvozo.pos.ticket.ProductSizeInfo;
import com.telvozo.pos.ticket.SALLEINFO;
import com.telvozo.pos.ticket.SupplementItemInfo;
import com.telvozo.pos.ticket.SupplementProduct;
import com.telvozo.pos.ticket.TableInfo;
import com.telvozo.pos.ticket.TaxInfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

/**
 *
 * The sales: catalogue, tables, tickets and payments
 */
public class DataLogicSales extends BeanFactoryDataSingle {

    protected Session s;
    private DataLogicItems m_dlItems;

    private static final String SELECT_PRODUCT = "SELECT P.ID, P.CODE, P.NAME, P.CATEGORY, P.PRICESELL, P.TAXCAT, P.COLOR, P.IMAGE, P.ORDER_ITEM, "
            + "P.UNIT, P.QUANTITY, COALESCE(P.PRINTER, -1), COALESCE(P.PRINTER_LABEL, -1), P.OPTION_FREE, P.MENU, P.MANY_SIZE, P.DIFFERENT_PRICE, "
            + "P.SP, P.EMP, P.LV, P.BAR, P.TERASSE, P.HAPPY_HOUR, P.PRICE_SP, P.PRICE_EMP, P.PRICE_LV, P.PRICE_BAR, P.PRICE_TERASSE, "
            + "P.PRICE_HAPPY_HOUR, P.REF_WEB, P.INGREDIENTS ";
    private static final String SELECT_SUPPLEMENT = "SELECT S.ID, S.NAME, S.IMAGE, S.HAS_OPTIONS, S.MIN_OPTIONS, S.MAX_OPTIONS, S.FREE_ABLE, S.IS_BOLD, S.SEPARATE ";
    private static final String SELECT_ITEM = "SELECT ID, SUPPLEMENT, NAME, PRICE, IMAGE, REF_WEB FROM SUPPLEMENT_ITEMS ";
    private static final String SELECT_INGREDIENT = "SELECT I.ID, -1, I.NAME, 0, I.IMAGE, I.REF_WEB FROM INGREDIENTS I "
            + "JOIN PRODUCT_INGREDIENTS PI ON PI.INGREDIENT = I.ID WHERE PI.PRODUCT = ? ";
    private static final String SELECT_TABLE = "SELECT ID, SALLE, NUMBER, TYPE, X, Y, AVAILABLE FROM TABLES_SALLE ";

    @Override
    public void init(Session s) {
        this.s = s;
    }

    public void setDlItems(DataLogicItems dlItems) {
        m_dlItems = dlItems;
    }

    // Catalogue

    public List<CategoryInfo> getRootCategories() throws BasicException {
        return new PreparedSentence(s, "SELECT ID, NAME, COLOR, IMAGE, ORDERCATEGORY FROM CATEGORIES WHERE PARENTID IS NULL ORDER BY ORDERCATEGORY, NAME",
                null, CategoryInfo.getSerializerRead()).list();
    }

    public void addCategory(CategoryInfo category) throws BasicException, SQLException {
        try (PreparedStatement pstmt = s.getConnection().prepareStatement("INSERT INTO CATEGORIES (NAME, COLOR, ORDERCATEGORY) VALUES (?, ?, ?)")) {
            pstmt.setString(1, category.getName());
            pstmt.setString(2, category.getColor());
            pstmt.setInt(3, category.getOrdercategory());
            pstmt.executeUpdate();
        }
    }

    private List<ProductInfoExt> withSizes(List<ProductInfoExt> products) throws BasicException {
        for (ProductInfoExt product : products) {
            product.setListSizes(new PreparedSentence(s, "SELECT NAME, LABEL_SIZE, PRICE, PRICE_SP, PRICE_EMP, PRICE_LV, PRICE_BAR, PRICE_TERASSE, "
                    + "PRICE_HAPPY_HOUR, PRODUCT FROM PRODUCT_SIZES WHERE PRODUCT = ? ORDER BY ID", SerializerWriteInteger.INSTANCE,
                    ProductSizeInfo.getSerializerRead()).list(product.getID()));
        }
        return products;
    }

    public List<ProductInfoExt> getProductCatalog(int category) throws BasicException {
        return withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.CATEGORY = ? ORDER BY P.ORDER_ITEM, P.NAME",
                SerializerWriteInteger.INSTANCE, ProductInfoExt.getSerializerRead()).list(category));
    }

    /** The products of the category sold for the order type: "sp", "emp", "lv", "bar", "terasse" or "happy_hour" */
    public List<ProductInfoExt> getProductCatalogType(int category, String type) throws BasicException {
        String flag;
        switch (type) {
            case "emp":
                flag = "EMP";
                break;
            case "lv":
                flag = "LV";
                break;
            case "bar":
                flag = "BAR";
                break;
            case "terasse":
                flag = "TERASSE";
                break;
            case "happy_hour":
                flag = "HAPPY_HOUR";
                break;
            default:
                flag = "SP";
        }
        return withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.CATEGORY = ? AND P." + flag + " = 1 ORDER BY P.ORDER_ITEM, P.NAME",
                SerializerWriteInteger.INSTANCE, ProductInfoExt.getSerializerRead()).list(category));
    }

    public ProductInfoExt getProductInfoById(int id) throws BasicException {
        List<ProductInfoExt> products = withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.ID = ?",
                SerializerWriteInteger.INSTANCE, ProductInfoExt.getSerializerRead()).list(id));
        return products.isEmpty() ? null : products.get(0);
    }

    public ProductInfoExt getProductInfoByCode(String code) throws BasicException {
        List<ProductInfoExt> products = withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.CODE = ?",
                SerializerWriteString.INSTANCE, ProductInfoExt.getSerializerRead()).list(code));
        return products.isEmpty() ? null : products.get(0);
    }

    public List<ProductInfoExt> getMomentProducts() throws BasicException {
        return withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.MOMENT = 1 ORDER BY P.ORDER_ITEM, P.NAME",
                null, ProductInfoExt.getSerializerRead()).list());
    }

    public List<ProductInfoExt> getAdditionnalProducts() throws BasicException {
        return withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.ADDITIONNAL = 1 ORDER BY P.ORDER_ITEM, P.NAME",
                null, ProductInfoExt.getSerializerRead()).list());
    }

    /** The stored product, with its id */
    public ProductInfoExt addProduct(ProductInfoExt product) throws BasicException, SQLException {
        String SQL = "INSERT INTO PRODUCTS (CODE, NAME, CATEGORY, PRICESELL, TAXCAT, ORDER_ITEM, QUANTITY, SP, EMP, LV, BAR, TERASSE, HAPPY_HOUR) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        int id = -1;
        try (PreparedStatement pstmt = s.getConnection().prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setString(1, product.getCode());
            pstmt.setString(2, product.getName());
            pstmt.setInt(3, product.getCategoryid());
            pstmt.setDouble(4, product.getPriceSell());
            pstmt.setInt(5, product.getTaxCategoryID());
            pstmt.setInt(6, product.getOrder_item());
            pstmt.setDouble(7, product.getQuantity());
            pstmt.setBoolean(8, product.isSp());
            pstmt.setBoolean(9, product.isEmp());
            pstmt.setBoolean(10, product.isLv());
            pstmt.setBoolean(11, product.isBar());
            pstmt.setBoolean(12, product.isTerasse());
            pstmt.setBoolean(13, product.isHappy_hour());
            pstmt.executeUpdate();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    id = rs.getInt(1);
                }
            }
        }
        return getProductInfoById(id);
    }

    public List<TaxInfo> getTax() throws BasicException {
        return new PreparedSentence(s, "SELECT ID, NAME, RATE FROM TAXES ORDER BY RATE", null, TaxInfo.getSerializerRead()).list();
    }

    public TaxInfo getTaxById(int id) throws BasicException {
        return (TaxInfo) new PreparedSentence(s, "SELECT ID, NAME, RATE FROM TAXES WHERE ID = ?",
                SerializerWriteInteger.INSTANCE, TaxInfo.getSerializerRead()).find(id);
    }

    // Options, ingredients and menus

    /** The option groups of the product */
    public List<SupplementProduct> getSupplementsByProduct(int product) throws BasicException {
        return new PreparedSentence(s, SELECT_SUPPLEMENT + "FROM SUPPLEMENTS S JOIN PRODUCT_SUPPLEMENTS PS ON PS.SUPPLEMENT = S.ID "
                + "WHERE PS.PRODUCT = ? ORDER BY PS.ORDERSUPPLEMENT, S.ID", SerializerWriteInteger.INSTANCE, SupplementProduct.getSerializerRead()).list(product);
    }

    /** The items of an option group */
    public List<SupplementItemInfo> getSuppelementsItem(int supplement) throws BasicException {
        return new PreparedSentence(s, SELECT_ITEM + "WHERE SUPPLEMENT = ? ORDER BY ID",
                SerializerWriteInteger.INSTANCE, SupplementItemInfo.getSerializerRead()).list(supplement);
    }

    public List<SupplementItemInfo> getSuppelementsItemOrderAlpha(int supplement) throws BasicException {
        return new PreparedSentence(s, SELECT_ITEM + "WHERE SUPPLEMENT = ? ORDER BY NAME",
                SerializerWriteInteger.INSTANCE, SupplementItemInfo.getSerializerRead()).list(supplement);
    }

    public SupplementItemInfo getSuppelementById(int id) throws BasicException {
        return (SupplementItemInfo) new PreparedSentence(s, SELECT_ITEM + "WHERE ID = ?",
                SerializerWriteInteger.INSTANCE, SupplementItemInfo.getSerializerRead()).find(id);
    }

    /** All the ingredients of the product */
    public List<SupplementItemInfo> getIngredientsByProducts(int product) throws BasicException {
        return new PreparedSentence(s, SELECT_INGREDIENT + "ORDER BY I.NAME",
                SerializerWriteInteger.INSTANCE, SupplementItemInfo.getSerializerRead()).list(product);
    }

    /** The ingredients that the customer may remove */
    public List<SupplementItemInfo> getIngredientsByProductsPop(int product) throws BasicException {
        return new PreparedSentence(s, SELECT_INGREDIENT + "AND PI.REMOVABLE = 1 ORDER BY I.NAME",
                SerializerWriteInteger.INSTANCE, SupplementItemInfo.getSerializerRead()).list(product);
    }

    /** The courses of a menu */
    public List<CarteOrderInfo> getCartesByItem(int product) throws BasicException {
        return new PreparedSentence(s, "SELECT ID, NAME, INDEX_CARTE, REF_WEB FROM MENU_CARTES WHERE PRODUCT = ? ORDER BY INDEX_CARTE",
                SerializerWriteInteger.INSTANCE, CarteOrderInfo.getSerializerRead()).list(product);
    }

    /** The dishes of a course, their price being the extra charge */
    public List<ProductInfoExt> getProductsByPlat(int carte) throws BasicException {
        return new PreparedSentence(s, SELECT_PRODUCT.replace("P.PRICESELL", "CP.PRICE")
                + "FROM PRODUCTS P JOIN CARTE_PRODUCTS CP ON CP.PRODUCT = P.ID WHERE CP.CARTE = ? ORDER BY P.ORDER_ITEM, P.NAME",
                SerializerWriteInteger.INSTANCE, ProductInfoExt.getSerializerRead()).list(carte);
    }

    // Kiosk photos

    public List<PhotoDispaly> getHomeBornePhoto() throws BasicException {
        return new PreparedSentence(s, "SELECT ID, PATH FROM PHOTOS WHERE TYPE = 'home' ORDER BY ID", null, PhotoDispaly.getSerializerRead()).list();
    }

    public List<PhotoDispaly> getPubPhoto() throws BasicException {
        return new PreparedSentence(s, "SELECT ID, PATH FROM PHOTOS WHERE TYPE = 'pub' ORDER BY ID", null, PhotoDispaly.getSerializerRead()).list();
    }

    // Printers

    public PrinterInfo getPrinterByID(int id) throws BasicException {
        return (PrinterInfo) new PreparedSentence(s, "SELECT ID, NAME, IP, TYPE FROM PRINTERS WHERE ID = ?",
                SerializerWriteInteger.INSTANCE, PrinterInfo.getSerializerRead()).find(id);
    }

    /** The first printer of the type, null when there is none */
    public PrinterInfo getPrinterByType(String type) throws BasicException {
        return (PrinterInfo) new PreparedSentence(s, "SELECT ID, NAME, IP, TYPE FROM PRINTERS WHERE TYPE = ? ORDER BY ID",
                SerializerWriteString.INSTANCE, PrinterInfo.getSerializerRead()).find(type);
    }

    // Rooms and tables

    public List<SALLEINFO> getSalles() throws BasicException {
        return new PreparedSentence(s, "SELECT ID, NAME FROM SALLES ORDER BY ORDERSALLE, ID", null, SALLEINFO.getSerializerRead()).list();
    }

    public List<TableInfo> getTablesBySalle(int salle) throws BasicException {
        return new PreparedSentence(s, SELECT_TABLE + "WHERE SALLE = ? ORDER BY NUMBER",
                SerializerWriteInteger.INSTANCE, TableInfo.getSerializerRead()).list(salle);
    }

    public List<TableInfo> getunavailableTables() throws BasicException {
        return new PreparedSentence(s, SELECT_TABLE + "WHERE AVAILABLE = 0 ORDER BY NUMBER", null, TableInfo.getSerializerRead()).list();
    }

    public void setAvailableTable(final int id) throws BasicException {
        new PreparedSentence(s, "UPDATE TABLES_SALLE SET AVAILABLE = 1 WHERE ID = ?", SerializerWriteInteger.INSTANCE).exec(id);
    }

    // Drivers and company

    public List<LivreurInfo> getLivreurs() throws BasicException {
        return new PreparedSentence(s, "SELECT ID, NAME, PHONE FROM LIVREURS ORDER BY NAME", null, LivreurInfo.getSerializerRead()).list();
    }

    public MarqueNFC getMarqueNF() throws BasicException {
        return (MarqueNFC) new PreparedSentence(s, "SELECT COMPANY, ADRESSE1, ZIPCODE, CITY, COUNTRY, SIRET, CODENAF, INTRATVA FROM COMPANY",
                null, MarqueNFC.getSerializerRead()).find();
    }
}
