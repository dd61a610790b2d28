/*
 * Reads and writes the point-of-sale data: catalogue, options and menus, printers, rooms and
 * tables, and tickets with their lines, payments and receipt headers. Most methods build a
 * PreparedSentence from three parts: SQL text, a writer for its parameters (a single int or
 * string, or an anonymous DataParams that sets numbered values), and a reader that maps row
 * columns by position onto an info object. init must run first, because every query uses the
 * Session it stores. insertTicket writes a ticket, then its lines with their dishes, options and
 * ingredients, then a header row. updateTicket, paidLines, paidTicketAttente and
 * cancelOrderPending later change those same rows and the availability of the tables.
 */
package com.telvozo.dao;

import com.telvozo.basic.BasicException;
import com.telvozo.data.loader.PreparedSentence;
import com.telvozo.data.loader.DataParams;
import com.telvozo.data.loader.SerializerRead;
import com.telvozo.data.loader.SerializerWriteParams;
import com.telvozo.pos.customers.CustomerInfoExt;
import com.telvozo.pos.forms.AppUser;
import com.telvozo.pos.payment.PaymentInfo;
import com.telvozo.pos.ticket.EnteteInfo;
import com.telvozo.pos.ticket.ItemOrderInfo;
import com.telvozo.pos.ticket.OptionItemOrder;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.ticket.UserInfo;
import com.telvozo.pos.forms.AppLocal;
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

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *
 * The sales: catalogue, tables, tickets and payments
 */
public class DataLogicSales extends BeanFactoryDataSingle {

    /**
     * Set by init and used by every query here, so no other method works until init has been
     * called.
     */
    protected Session s;
    private DataLogicItems m_dlItems;

    /**
     * Callers append their own FROM, JOIN and WHERE after this text. COALESCE turns a missing
     * printer or label printer into -1, so the reader gets -1 instead of NULL there.
     * getProductsByPlat rewrites this string by searching for "P.PRICESELL", so that column must
     * stay spelled exactly this way.
     */
    private static final String SELECT_PRODUCT = "SELECT P.ID, P.CODE, P.NAME, P.CATEGORY, P.PRICESELL, P.TAXCAT, P.COLOR, P.IMAGE, P.ORDER_ITEM, "
            + "P.UNIT, P.QUANTITY, COALESCE(P.PRINTER, -1), COALESCE(P.PRINTER_LABEL, -1), P.OPTION_FREE, P.MENU, P.MANY_SIZE, P.DIFFERENT_PRICE, "
            + "P.SP, P.EMP, P.LV, P.BAR, P.TERASSE, P.HAPPY_HOUR, P.PRICE_SP, P.PRICE_EMP, P.PRICE_LV, P.PRICE_BAR, P.PRICE_TERASSE, "
            + "P.PRICE_HAPPY_HOUR, P.REF_WEB, P.INGREDIENTS ";
    /**
     * No FROM clause: getSupplementsByProduct supplies the SUPPLEMENTS alias S and the join to the
     * product.
     */
    private static final String SELECT_SUPPLEMENT = "SELECT S.ID, S.NAME, S.IMAGE, S.HAS_OPTIONS, S.MIN_OPTIONS, S.MAX_OPTIONS, S.FREE_ABLE, S.IS_BOLD, S.SEPARATE ";
    /**
     * The trailing space lets callers append a WHERE clause directly; each of the three users adds
     * its own filter and order.
     */
    private static final String SELECT_ITEM = "SELECT ID, SUPPLEMENT, NAME, PRICE, IMAGE, REF_WEB FROM SUPPLEMENT_ITEMS ";
    /**
     * The constant -1 and 0 fill the SUPPLEMENT and PRICE positions, so ingredient rows have the
     * same six-column shape as SELECT_ITEM and can be read by the same SupplementItemInfo reader.
     * The text ends after the product parameter, so callers append either an ORDER BY or another
     * AND condition.
     */
    private static final String SELECT_INGREDIENT = "SELECT I.ID, -1, I.NAME, 0, I.IMAGE, I.REF_WEB FROM INGREDIENTS I "
            + "JOIN PRODUCT_INGREDIENTS PI ON PI.INGREDIENT = I.ID WHERE PI.PRODUCT = ? ";
    /**
     * Shared by the room listing and the unavailable-table listing, which differ only in the WHERE
     * clause appended.
     */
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
        // Only top-level categories, those with no PARENTID, are returned. Categories with the
        // same ORDERCATEGORY are listed alphabetically.
        return new PreparedSentence(s, "SELECT ID, NAME, COLOR, IMAGE, ORDERCATEGORY FROM CATEGORIES WHERE PARENTID IS NULL ORDER BY ORDERCATEGORY, NAME",
                null, CategoryInfo.getSerializerRead()).list();
    }

    public void addCategory(CategoryInfo category) throws BasicException, SQLException {
        // The id that s.insert returns is not kept, so the caller's CategoryInfo does not learn
        // its new id from this call.
        s.insert("INSERT INTO CATEGORIES (NAME, COLOR, ORDERCATEGORY) VALUES (?, ?, ?)", category.getName(), category.getColor(),
                category.getOrdercategory());
    }

    /**
     * Runs one PRODUCT_SIZES query per product and stores each result on that product. The same
     * list is returned with its products changed, so a list of 20 products costs 21 queries in
     * all. An empty list makes no extra query.
     */
    private List<ProductInfoExt> withSizes(List<ProductInfoExt> products) throws BasicException {
        for (ProductInfoExt product : products) {
            product.setListSizes(new PreparedSentence(s, "SELECT NAME, LABEL_SIZE, PRICE, PRICE_SP, PRICE_EMP, PRICE_LV, PRICE_BAR, PRICE_TERASSE, "
                    + "PRICE_HAPPY_HOUR, PRODUCT FROM PRODUCT_SIZES WHERE PRODUCT = ? ORDER BY ID", SerializerWriteInteger.INSTANCE,
                    ProductSizeInfo.getSerializerRead()).list(product.getID()));
        }
        return products;
    }

    public List<ProductInfoExt> getProductCatalog(int category) throws BasicException {
        // Products of one category with their sizes. Equal ORDER_ITEM values fall back to
        // alphabetical order.
        return withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.CATEGORY = ? ORDER BY P.ORDER_ITEM, P.NAME",
                SerializerWriteInteger.INSTANCE, ProductInfoExt.getSerializerRead()).list(category));
    }

    /** The products of the category sold for the order type: "sp", "emp", "lv", "bar", "terasse" or "happy_hour" */
    public List<ProductInfoExt> getProductCatalogType(int category, String type) throws BasicException {
        // The type chooses one of six fixed column names. Any other value, including a
        // misspelling, falls into default and filters on SP, so the text concatenated into the SQL
        // below is always one of those six names.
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
        // For example, type "lv" gives "... AND P.LV = 1 ...", so only products flagged for that
        // order type are listed.
        return withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.CATEGORY = ? AND P." + flag + " = 1 ORDER BY P.ORDER_ITEM, P.NAME",
                SerializerWriteInteger.INSTANCE, ProductInfoExt.getSerializerRead()).list(category));
    }

    public ProductInfoExt getProductInfoById(int id) throws BasicException {
        // The query is a list, not find, so that withSizes can fill the sizes. The product is null
        // when no row has the id.
        List<ProductInfoExt> products = withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.ID = ?",
                SerializerWriteInteger.INSTANCE, ProductInfoExt.getSerializerRead()).list(id));
        return products.isEmpty() ? null : products.get(0);
    }

    public ProductInfoExt getProductInfoByCode(String code) throws BasicException {
        // Same as the lookup by id but matched on CODE. When several products share a code, the
        // first row of the list is returned.
        List<ProductInfoExt> products = withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.CODE = ?",
                SerializerWriteString.INSTANCE, ProductInfoExt.getSerializerRead()).list(code));
        return products.isEmpty() ? null : products.get(0);
    }

    public List<ProductInfoExt> getMomentProducts() throws BasicException {
        // Only rows with the MOMENT flag set to 1, with their sizes.
        return withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.MOMENT = 1 ORDER BY P.ORDER_ITEM, P.NAME",
                null, ProductInfoExt.getSerializerRead()).list());
    }

    public List<ProductInfoExt> getAdditionnalProducts() throws BasicException {
        // Only rows with the ADDITIONNAL flag set to 1, with their sizes.
        return withSizes(new PreparedSentence(s, SELECT_PRODUCT + "FROM PRODUCTS P WHERE P.ADDITIONNAL = 1 ORDER BY P.ORDER_ITEM, P.NAME",
                null, ProductInfoExt.getSerializerRead()).list());
    }

    /** The stored product, with its id */
    public ProductInfoExt addProduct(ProductInfoExt product) throws BasicException, SQLException {
        // Only these thirteen columns are written. Every other column of PRODUCTS gets whatever
        // default the table defines.
        String SQL = "INSERT INTO PRODUCTS (CODE, NAME, CATEGORY, PRICESELL, TAXCAT, ORDER_ITEM, QUANTITY, SP, EMP, LV, BAR, TERASSE, HAPPY_HOUR) "
                + "VALUES (NULLIF(?, ''), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The value returned by s.insert is used as the new product's id in the lookup that
        // follows.
        int id = s.insert(SQL, product.getCode(), product.getName(), product.getCategoryid(), product.getPriceSell(), product.getTaxCategoryID(),
                product.getOrder_item(), product.getQuantity(), product.isSp(), product.isEmp(), product.isLv(), product.isBar(), product.isTerasse(),
                product.isHappy_hour());
        // Reading the row back gives the caller the product as stored, with its generated id and
        // size list, rather than the object it passed in.
        return getProductInfoById(id);
    }

    public List<TaxInfo> getTax() throws BasicException {
        // Taxes in order of rate, lowest first.
        return new PreparedSentence(s, "SELECT ID, NAME, RATE FROM TAXES ORDER BY RATE", null, TaxInfo.getSerializerRead()).list();
    }

    public TaxInfo getTaxById(int id) throws BasicException {
        // A single tax looked up by id through find.
        return (TaxInfo) new PreparedSentence(s, "SELECT ID, NAME, RATE FROM TAXES WHERE ID = ?",
                SerializerWriteInteger.INSTANCE, TaxInfo.getSerializerRead()).find(id);
    }

    // Options, ingredients and menus

    /** The option groups of the product */
    public List<SupplementProduct> getSupplementsByProduct(int product) throws BasicException {
        // Option groups are ordered by their position for this product (ORDERSUPPLEMENT), then by
        // id when positions tie.
        return new PreparedSentence(s, SELECT_SUPPLEMENT + "FROM SUPPLEMENTS S JOIN PRODUCT_SUPPLEMENTS PS ON PS.SUPPLEMENT = S.ID "
                + "WHERE PS.PRODUCT = ? ORDER BY PS.ORDERSUPPLEMENT, S.ID", SerializerWriteInteger.INSTANCE, SupplementProduct.getSerializerRead()).list(product);
    }

    /** The items of an option group */
    public List<SupplementItemInfo> getSuppelementsItem(int supplement) throws BasicException {
        // Items in insertion order (by ID). The next method returns the same rows in alphabetical
        // order.
        return new PreparedSentence(s, SELECT_ITEM + "WHERE SUPPLEMENT = ? ORDER BY ID",
                SerializerWriteInteger.INSTANCE, SupplementItemInfo.getSerializerRead()).list(supplement);
    }

    public List<SupplementItemInfo> getSuppelementsItemOrderAlpha(int supplement) throws BasicException {
        // The same rows as getSuppelementsItem, sorted by NAME.
        return new PreparedSentence(s, SELECT_ITEM + "WHERE SUPPLEMENT = ? ORDER BY NAME",
                SerializerWriteInteger.INSTANCE, SupplementItemInfo.getSerializerRead()).list(supplement);
    }

    public SupplementItemInfo getSuppelementById(int id) throws BasicException {
        // One item by its own id, read through the same reader as the lists.
        return (SupplementItemInfo) new PreparedSentence(s, SELECT_ITEM + "WHERE ID = ?",
                SerializerWriteInteger.INSTANCE, SupplementItemInfo.getSerializerRead()).find(id);
    }

    /** All the ingredients of the product */
    public List<SupplementItemInfo> getIngredientsByProducts(int product) throws BasicException {
        // Every linked ingredient of the product, whether removable or not, alphabetical.
        return new PreparedSentence(s, SELECT_INGREDIENT + "ORDER BY I.NAME",
                SerializerWriteInteger.INSTANCE, SupplementItemInfo.getSerializerRead()).list(product);
    }

    /** The ingredients that the customer may remove */
    public List<SupplementItemInfo> getIngredientsByProductsPop(int product) throws BasicException {
        // The extra condition keeps only ingredient links marked REMOVABLE = 1.
        return new PreparedSentence(s, SELECT_INGREDIENT + "AND PI.REMOVABLE = 1 ORDER BY I.NAME",
                SerializerWriteInteger.INSTANCE, SupplementItemInfo.getSerializerRead()).list(product);
    }

    /** The courses of a menu */
    public List<CarteOrderInfo> getCartesByItem(int product) throws BasicException {
        // Courses in INDEX_CARTE order, the order in which they are offered.
        return new PreparedSentence(s, "SELECT ID, NAME, INDEX_CARTE, REF_WEB FROM MENU_CARTES WHERE PRODUCT = ? ORDER BY INDEX_CARTE",
                SerializerWriteInteger.INSTANCE, CarteOrderInfo.getSerializerRead()).list(product);
    }

    /** The dishes of a course, their price being the extra charge */
    public List<ProductInfoExt> getProductsByPlat(int carte) throws BasicException {
        // Replacing the column makes the price slot of each ProductInfoExt hold CP.PRICE from
        // CARTE_PRODUCTS, so the standard product reader can be reused. withSizes is not called
        // here, so these products carry no size list.
        return new PreparedSentence(s, SELECT_PRODUCT.replace("P.PRICESELL", "CP.PRICE")
                + "FROM PRODUCTS P JOIN CARTE_PRODUCTS CP ON CP.PRODUCT = P.ID WHERE CP.CARTE = ? ORDER BY P.ORDER_ITEM, P.NAME",
                SerializerWriteInteger.INSTANCE, ProductInfoExt.getSerializerRead()).list(carte);
    }

    // Kiosk photos

    public List<PhotoDispaly> getHomeBornePhoto() throws BasicException {
        // Both photo lists read the same table and differ only in the TYPE value, 'home' or 'pub'.
        return new PreparedSentence(s, "SELECT ID, PATH FROM PHOTOS WHERE TYPE = 'home' ORDER BY ID", null, PhotoDispaly.getSerializerRead()).list();
    }

    public List<PhotoDispaly> getPubPhoto() throws BasicException {
        return new PreparedSentence(s, "SELECT ID, PATH FROM PHOTOS WHERE TYPE = 'pub' ORDER BY ID", null, PhotoDispaly.getSerializerRead()).list();
    }

    // Printers

    public PrinterInfo getPrinterByID(int id) throws BasicException {
        // The printer with this id, or whatever find yields when none matches.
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
        // Rooms ordered by ORDERSALLE, with id breaking ties.
        return new PreparedSentence(s, "SELECT ID, NAME FROM SALLES ORDER BY ORDERSALLE, ID", null, SALLEINFO.getSerializerRead()).list();
    }

    public List<TableInfo> getTablesBySalle(int salle) throws BasicException {
        // The tables of one room, by table number.
        return new PreparedSentence(s, SELECT_TABLE + "WHERE SALLE = ? ORDER BY NUMBER",
                SerializerWriteInteger.INSTANCE, TableInfo.getSerializerRead()).list(salle);
    }

    public List<TableInfo> getunavailableTables() throws BasicException {
        // Tables across all rooms whose AVAILABLE flag is 0, meaning they are held by a pending
        // order.
        return new PreparedSentence(s, SELECT_TABLE + "WHERE AVAILABLE = 0 ORDER BY NUMBER", null, TableInfo.getSerializerRead()).list();
    }

    public void setAvailableTable(int id) throws BasicException {
        // Public wrapper that frees a table. Only the private method below can mark a table as
        // taken.
        setTableAvailable(id, true);
    }

    private void setTableAvailable(final int id, final boolean available) throws BasicException {
        // Parameters are numbered from 1 in the order of the question marks: AVAILABLE first, then
        // the id.
        new PreparedSentence(s, "UPDATE TABLES_SALLE SET AVAILABLE = ? WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setBoolean(1, available);
                setInt(2, id);
            }});
    }

    // Drivers and company

    public List<LivreurInfo> getLivreurs() throws BasicException {
        // Drivers sorted by name.
        return new PreparedSentence(s, "SELECT ID, NAME, PHONE FROM LIVREURS ORDER BY NAME", null, LivreurInfo.getSerializerRead()).list();
    }

    public MarqueNFC getMarqueNF() throws BasicException {
        // No WHERE clause: the reader is given whatever row find takes from COMPANY. insertTicket
        // copies these fields into every receipt header.
        return (MarqueNFC) new PreparedSentence(s, "SELECT COMPANY, ADRESSE1, ZIPCODE, CITY, COUNTRY, SIRET, CODENAF, INTRATVA FROM COMPANY",
                null, MarqueNFC.getSerializerRead()).find();
    }

    // Tickets

    static final String SELECT_TICKET = "SELECT T.ID, T.NUMERO_ORDER, T.TYPE, T.STATUS, T.BIPPER, T.COUVERTS, T.ADDRESS, T.TEMPS_LV, "
            + "T.MODE_PAYMENT, T.DISCOUNT, T.TYPE_DISCOUNT, T.CAISSE, T.DATE_TICKET, T.LAST_UPDATE, T.TOTAL, TB.ID, TB.NUMBER, "
            + "P.ID, P.NAME, C.ID, C.NAME, C.PHONE, L.ID, L.NAME, L.PHONE FROM TICKETS T LEFT JOIN TABLES_SALLE TB ON TB.ID = T.TABLE_ID "
            + "LEFT JOIN PEOPLE P ON P.ID = T.USER_ID LEFT JOIN CUSTOMERS C ON C.ID = T.CUSTOMER LEFT JOIN LIVREURS L ON L.ID = T.LIVREUR ";
    /**
     * The column order matches getLineRead by position. Columns such as LINE_ORDER, EXTERNE and
     * the amounts are written but not read back here.
     */
    private static final String SELECT_LINE = "SELECT ID, PRODUCT, NAME, MULTIPLY, PRICE, TAX, TAX_RATE, MENU, SIZE_PRODUCT, NAME_SIZE, DISCOUNT, "
            + "LABEL_DISCOUNT, NOTE, DIVER, NEXT, NEXT_RETOURN, PAID, UNITS_PAID, PRINTER, PRINTER_LABEL FROM TICKETLINES ";

    /** Reads a ticket without its lines */
    static SerializerRead getTicketRead() {
        // Column positions follow SELECT_TICKET: 1 to 15 come from TICKETS, 16 and 17 from the
        // table, 18 and 19 from the user, 20 to 22 from the customer, and 23 to 25 from the
        // driver.
        return dr -> {
            TicketInfo ticket = new TicketInfo();
            ticket.setId(dr.getString(1));
            ticket.setNumero_order(dr.getInt(2));
            ticket.setType(dr.getString(3));
            ticket.setStatus(dr.getString(4));
            ticket.setBipper(dr.getInt(5));
            ticket.setCouverts(dr.getInt(6));
            ticket.setAddress(dr.getInt(7));
            ticket.setTempsLv(dr.getString(8));
            ticket.setModePayment(dr.getString(9));
            ticket.setDiscount(dr.getDouble(10));
            ticket.setTypeDiscount(dr.getString(11));
            ticket.setActiveCash(dr.getString(12));
            ticket.setDate(dr.getTimestamp(13));
            ticket.setLastUpdate(dr.getTimestamp(14));
            ticket.setTotalOrder(dr.getDouble(15));
            // Because the joins are LEFT JOINs, a ticket without a table, user, customer or driver
            // yields NULL ids. The linked object is then left unset rather than built with empty
            // values.
            if (dr.getInt(16) != null) {
                ticket.setTable(new TableInfo(dr.getInt(16), dr.getInt(17)));
            }
            if (dr.getString(18) != null) {
                ticket.setUser(new UserInfo(dr.getString(18), dr.getString(19)));
            }
            if (dr.getInt(20) != null) {
                ticket.setCustomer(new CustomerInfoExt(dr.getInt(20), dr.getString(21), dr.getString(22)));
            }
            if (dr.getInt(23) != null) {
                ticket.setLivreur(new LivreurInfo(dr.getInt(23), dr.getString(24), dr.getString(25)));
            }
            return ticket;
        };
    }

    private static SerializerRead getLineRead() {
        // Reads a line without its dishes, options or ingredients. loadLines adds those;
        // getTicketLineById does not.
        return dr -> {
            TicketLineInfo line = new TicketLineInfo();
            line.setID(dr.getInt(1));
            line.setProductID(dr.getInt(2));
            line.setProductName(dr.getString(3));
            line.setMultiply(dr.getDouble(4));
            line.setPrice(dr.getDouble(5));
            line.setTaxID(dr.getInt(6));
            line.setTaxRate(dr.getDouble(7));
            // Flags are stored as numbers, and only the value 1 means true. Any other stored
            // number reads as false.
            line.setMenu(dr.getInt(8) == 1);
            line.setSizeProduct(dr.getString(9));
            line.setName_sizeProduct(dr.getString(10));
            line.setDiscount(dr.getDouble(11));
            line.setLabelDiscount(dr.getString(12));
            line.setNote(dr.getString(13));
            line.setDiver(dr.getInt(14) == 1);
            line.setNext(dr.getInt(15) == 1);
            line.setNextRetourn(dr.getString(16));
            line.setPaid(dr.getInt(17) == 1);
            line.setUnits_paid(dr.getDouble(18));
            line.setPrinterID(dr.getInt(19));
            line.setPrinterLabel(dr.getInt(20));
            return line;
        };
    }

    private List<TicketLineInfo> loadLines(String sentence, String ticket) throws BasicException {
        // The result is copied into a new ArrayList so callers get a list they can change. The
        // sentence supplied by the caller must start with a WHERE that binds the ticket id as a
        // string.
        List<TicketLineInfo> lines = new ArrayList<>(new PreparedSentence(s, SELECT_LINE + sentence, SerializerWriteString.INSTANCE, getLineRead()).list(ticket));
        // Each line costs three more queries, one per child table, so a ticket with 10 lines runs
        // 31 queries.
        for (TicketLineInfo line : lines) {
            line.setListProducts(getProductsTicket(line.getID()));
            line.setListSupplements(getOptionTicket(line.getID()));
            line.setListIngredients(getIngredientsTicket(line.getID()));
        }
        return lines;
    }

    /** The lines of the ticket taken at this point of sale, in their order */
    public List<TicketLineInfo> loadLines(String ticket) throws BasicException {
        // Only lines with EXTERNE = 0. Lines with the same LINE_ORDER are ordered by id.
        return loadLines("WHERE TICKET = ? AND EXTERNE = 0 ORDER BY LINE_ORDER, ID", ticket);
    }

    /** The lines of the ticket added from outside (web orders) */
    public List<TicketLineInfo> getTicketLineExterne(String ticket) throws BasicException {
        // Only lines with EXTERNE = 1, with their children, in the same order as loadLines.
        return loadLines("WHERE TICKET = ? AND EXTERNE = 1 ORDER BY LINE_ORDER, ID", ticket);
    }

    /** All the stored lines of the ticket */
    public List<TicketLineInfo> getTicketLine(String ticket) throws BasicException {
        // No EXTERNE filter. updateTicket uses this method to find the stored lines it must
        // remove.
        return loadLines("WHERE TICKET = ? ORDER BY LINE_ORDER, ID", ticket);
    }

    public TicketLineInfo getTicketLineById(int id) throws BasicException {
        // Returns the bare line from getLineRead, with none of its child lists filled, or null
        // when the id is unknown.
        List<TicketLineInfo> lines = new PreparedSentence(s, SELECT_LINE + "WHERE ID = ?", SerializerWriteInteger.INSTANCE, getLineRead()).list(id);
        return lines.isEmpty() ? null : lines.get(0);
    }

    public List<ProductTicket> getProductsTicket(int line) throws BasicException {
        // The dishes chosen for a menu line, grouped by course index and then in insertion order.
        return new PreparedSentence(s, "SELECT ID_CARTE, NAME_CARTE, ID_PRODUCT, NAME_PRODUCT, NUMBER_PRODUCT, PRICE, PRINTER, INDEX_CARTE, "
                + "REF_WEB_PRODUCT, REF_WEB_CARTE FROM TICKETLINE_PRODUCTS WHERE LINE = ? ORDER BY INDEX_CARTE, ID", SerializerWriteInteger.INSTANCE,
                dr -> new ProductTicket(dr.getInt(1), dr.getString(2), dr.getInt(3), dr.getString(4), dr.getInt(5), dr.getDouble(6), dr.getInt(7),
                        dr.getInt(8), dr.getString(9), dr.getString(10))).list(line);
    }

    public List<OptionItemOrder> getOptionTicket(int line) throws BasicException {
        // Column 13 (WEIGHT) picks the constructor. When it is 1, the literal true fills the
        // weight position and REF_WEB is not read. Otherwise MULTIPLE moves into that position and
        // REF_WEB is passed last. For example, a row with WEIGHT = 0 and MULTIPLE = 1 gets true
        // from column 14 and its reference from column 15.
        return new PreparedSentence(s, "SELECT ID_CARTE, ID_PRODUCT, SUPPLEMENT, NAME_SUPPLEMENT, NAME_PRODUCT, NAME_CARTE, NUMBER_OPTION, IS_BOLD, "
                + "PRICE, INDEX_CARTE, NUMBER_FREE, SEPARATE, WEIGHT, MULTIPLE, REF_WEB FROM TICKETLINE_OPTIONS WHERE LINE = ? ORDER BY ID",
                SerializerWriteInteger.INSTANCE, dr -> dr.getInt(13) == 1
                        ? new OptionItemOrder(dr.getInt(1), dr.getInt(2), dr.getInt(3), dr.getString(4), dr.getString(5), dr.getString(6),
                                dr.getInt(7), dr.getInt(8) == 1, dr.getDouble(9), dr.getInt(10), dr.getInt(11), dr.getInt(12) == 1, true, dr.getInt(14) == 1)
                        : new OptionItemOrder(dr.getInt(1), dr.getInt(2), dr.getInt(3), dr.getString(4), dr.getString(5), dr.getString(6),
                                dr.getInt(7), dr.getInt(8) == 1, dr.getDouble(9), dr.getInt(10), dr.getInt(11), dr.getInt(12) == 1, dr.getInt(14) == 1,
                                dr.getString(15))).list(line);
    }

    public List<ItemOrderInfo> getIngredientsTicket(int line) throws BasicException {
        // The ingredient rows recorded for a line, in insertion order. Each row is mapped
        // positionally onto an ItemOrderInfo.
        return new PreparedSentence(s, "SELECT ID_CARTE, ID_PRODUCT, SUPPLEMENT, NAME_SUPPLEMENT, NAME_PRODUCT, NAME_CARTE, INDEX_CARTE, REF_WEB "
                + "FROM TICKETLINE_INGREDIENTS WHERE LINE = ? ORDER BY ID", SerializerWriteInteger.INSTANCE,
                dr -> new ItemOrderInfo(dr.getInt(1), dr.getInt(2), dr.getInt(3), dr.getString(4), dr.getString(5), dr.getString(6),
                        dr.getInt(7), dr.getString(8))).list(line);
    }

    /** The pending orders of the tables, without their lines */
    public List<TicketInfo> loadTicketAttenteTable() throws BasicException {
        // Only pending tickets that have a table, listed by table number. Ordering by TB.NUMBER
        // relies on the LEFT JOIN alias from SELECT_TICKET.
        return new PreparedSentence(s, SELECT_TICKET + "WHERE T.STATUS = 'pending' AND T.TABLE_ID IS NOT NULL ORDER BY TB.NUMBER",
                null, getTicketRead()).list();
    }

    /** All the pending orders, without their lines */
    public List<TicketInfo> loadTicketsAttente() throws BasicException {
        // Pending tickets of every kind, oldest first.
        return new PreparedSentence(s, SELECT_TICKET + "WHERE T.STATUS = 'pending' ORDER BY T.DATE_TICKET", null, getTicketRead()).list();
    }

    /** The pending order on the table, without its lines, or null */
    public TicketInfo loadTicketByTable(int table) throws BasicException {
        // Newest first, so the most recent pending ticket on the table comes first if a table
        // holds more than one.
        return (TicketInfo) new PreparedSentence(s, SELECT_TICKET + "WHERE T.STATUS = 'pending' AND T.TABLE_ID = ? ORDER BY T.DATE_TICKET DESC",
                SerializerWriteInteger.INSTANCE, getTicketRead()).find(table);
    }

    /** The pending order of the user on the table, without its lines, or null */
    public TicketInfo loadTicketByTableUser(final int table, final String user) throws BasicException {
        // Two parameters need a DataParams: the table id is bound as an int and the user id as a
        // string, in that order.
        return (TicketInfo) new PreparedSentence(s, SELECT_TICKET + "WHERE T.STATUS = 'pending' AND T.TABLE_ID = ? AND T.USER_ID = ? "
                + "ORDER BY T.DATE_TICKET DESC", SerializerWriteParams.INSTANCE, getTicketRead()).find(new DataParams() { public void writeValues() throws BasicException {
                setInt(1, table);
                setString(2, user);
            }});
    }

    /** The last order of the customer, with its lines, or null */
    public TicketInfo loadTicketCustomer(int customer) throws BasicException {
        // Every status except 'canceled' qualifies, and the newest comes first. The lines are
        // loaded only when a ticket is found, and only the local ones (EXTERNE = 0).
        TicketInfo ticket = (TicketInfo) new PreparedSentence(s, SELECT_TICKET + "WHERE T.CUSTOMER = ? AND T.STATUS <> 'canceled' "
                + "ORDER BY T.DATE_TICKET DESC", SerializerWriteInteger.INSTANCE, getTicketRead()).find(customer);
        if (ticket != null) {
            ticket.setLines(loadLines(ticket.getId()));
        }
        return ticket;
    }

    /** What the customer paid in all */
    public double getCAByCustomer(int customer) throws BasicException {
        // Only tickets with status 'paid' are summed. SQL SUM over no rows gives NULL rather than
        // 0.
        Double ca = (Double) new PreparedSentence(s, "SELECT SUM(TOTAL) FROM TICKETS WHERE CUSTOMER = ? AND STATUS = 'paid'",
                SerializerWriteInteger.INSTANCE, dr -> dr.getDouble(1)).find(customer);
        // NULL from the sum, for a customer with no paid ticket, becomes 0.0.
        return ca == null ? 0.0 : ca;
    }

    public int getumberOrder() throws BasicException, SQLException {
        // The order counter is kept in a single row with ID 1 of NUMERO_ORDER.
        return (Integer) new PreparedSentence(s, "SELECT NUMERO FROM NUMERO_ORDER WHERE ID = 1", null, dr -> dr.getInt(1)).find();
    }

    public void incrementNumber(int next) throws BasicException {
        // Stores the value as given and adds nothing, so the caller passes the number it wants
        // next. For example, it reads 41 and passes 42.
        new PreparedSentence(s, "UPDATE NUMERO_ORDER SET NUMERO = ? WHERE ID = 1", SerializerWriteInteger.INSTANCE).exec(next);
    }

    /** A paid ticket, with its payments and its receipt header */
    public void saveTicket(TicketInfo ticket, String location, int version, boolean serveur) throws BasicException {
        // an order of the kiosk paid at the caisse replaces its pending ticket
        for (String sentence : new String[]{"DELETE FROM ENTETES WHERE TICKET IN (SELECT ID FROM TICKETS WHERE ID = ? AND STATUS = 'pending')",
            "DELETE FROM TICKETLINES WHERE TICKET IN (SELECT ID FROM TICKETS WHERE ID = ? AND STATUS = 'pending')",
            "DELETE FROM TICKETS WHERE ID = ? AND STATUS = 'pending'"}) {
            // The child rows are deleted before the ticket because both subqueries select the
            // ticket by its 'pending' status. If the TICKETS row went first, they would match
            // nothing and the old header and lines would stay. When no pending ticket has this id,
            // all three deletes affect no rows.
            new PreparedSentence(s, sentence, SerializerWriteString.INSTANCE).exec(ticket.getId());
        }
        // The lines are flagged paid in memory before insertTicket, so that insertLine stores PAID
        // = 1 for each of them.
        for (TicketLineInfo line : ticket.getLines()) {
            line.setPaid(true);
        }
        // Writes the ticket, its lines and a header whose document type is "TICKET". The payments
        // and the stock decrease follow in separate statements.
        insertTicket(ticket, "paid", serveur);
        addPaymentTicket(ticket, ticket.getPayments());
        takeStock(ticket.getLines());
    }

    /** A pending order: its table is taken; the lines get their ids */
    public void saveTicketAttente(TicketInfo ticket, String location, boolean serveur) throws BasicException, SQLException {
        // The lines get their ids from insertLine here, which later calls to updateTicket need in
        // order to match stored lines.
        insertTicket(ticket, "pending", serveur);
        // Only an order bound to a table marks that table as taken, so it appears in
        // getunavailableTables.
        if (ticket.getTable() != null) {
            setTableAvailable(ticket.getTable().getId(), false);
        }
    }

    private void insertTicket(final TicketInfo ticket, final String status, final boolean serveur) throws BasicException {
        // Nineteen parameters in column order. STATUS is supplied by the caller, and TOTAL is
        // computed by getFullTotal rather than read from a stored field.
        new PreparedSentence(s, "INSERT INTO TICKETS (ID, NUMERO_ORDER, TYPE, STATUS, TABLE_ID, BIPPER, COUVERTS, CUSTOMER, ADDRESS, LIVREUR, "
                + "TEMPS_LV, MODE_PAYMENT, DISCOUNT, TYPE_DISCOUNT, TOTAL, USER_ID, CAISSE, DATE_TICKET, SERVEUR) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setString(1, ticket.getId());
                setInt(2, ticket.getNumero_order());
                setString(3, ticket.getType());
                setString(4, status);
                // A ticket without a table, customer, driver or user stores NULL in that
                // foreign-key column, which the LEFT JOINs of SELECT_TICKET rely on.
                setInt(5, ticket.getTable() == null ? null : ticket.getTable().getId());
                setInt(6, ticket.getBipper());
                setInt(7, ticket.getCouverts());
                setInt(8, ticket.getCustomer() == null ? null : ticket.getCustomer().getId());
                setInt(9, ticket.getAddress());
                setInt(10, ticket.getLivreur() == null ? null : ticket.getLivreur().getId());
                setString(11, ticket.getTempsLv());
                setString(12, ticket.getModePayment());
                setDouble(13, ticket.getDiscount());
                setString(14, ticket.getTypeDiscount());
                setDouble(15, ticket.getFullTotal());
                setString(16, ticket.getUser() == null ? null : ticket.getUser().getId());
                setString(17, ticket.getActiveCash());
                setTimestamp(18, ticket.getDate());
                setBoolean(19, serveur);
            }});
        // The loop index becomes LINE_ORDER, so stored lines keep the order of the in-memory list:
        // the first line gets 0, the second 1, and so on.
        for (int i = 0; i < ticket.getLines().size(); i++) {
            insertLine(ticket.getId(), i, ticket.getLines().get(i));
        }
        // The header copies the company fields as they are at save time, so a later change to
        // COMPANY does not alter receipts already stored.
        MarqueNFC marque = getMarqueNF();
        // The document type is "TICKET" for a paid save and "Commande" for a pending one. The
        // header also takes the ticket date, line count, id and the global header and footer text
        // from AppLocal.
        final EnteteInfo entete = new EnteteInfo("", "0", "4.1.20", 0, marque.getCompany(), marque.getAdresse1(), marque.getZipCode(),
                marque.getCity(), marque.getCountry(), marque.getSiret(), marque.getCodeNAF(), marque.getIntraTVA(), ticket.getDate(),
                "paid".equals(status) ? "TICKET" : "Commande", ticket.getLinesCount(), ticket.getId(), AppLocal.header, AppLocal.footer, status, "");
        // One ENTETES row is written for each call. The saveTicket path deletes a pending one
        // first, and paidTicketAttente later changes only its STATUS.
        new PreparedSentence(s, "INSERT INTO ENTETES (TICKET, SIGNATURE, NUMERO_CAISSE, VERSION, NBR_REPRINT, COMPANY, ADRESSE1, ZIPCODE, CITY, "
                + "COUNTRY, SIRET, CODENAF, INTRATVA, DATE_TICKET, TYPE_DOCUMENT, NBR_LINES, HEADER, FOOTER, STATUS, COMMENT) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setString(1, entete.getIdTicket());
                setString(2, entete.getSignature());
                setString(3, entete.getNumeroCaisse());
                setString(4, entete.getVersion());
                setInt(5, entete.getNbrReprint());
                setString(6, entete.getCompany());
                setString(7, entete.getAdresse1());
                setString(8, entete.getZipCode());
                setString(9, entete.getCity());
                setString(10, entete.getCountry());
                setString(11, entete.getSiret());
                setString(12, entete.getCodeNAF());
                setString(13, entete.getIntraTVA());
                setTimestamp(14, entete.getDate());
                setString(15, entete.getTypeDocument());
                setInt(16, entete.getNbrLines());
                setString(17, entete.getHeader());
                setString(18, entete.getFooter());
                setString(19, entete.getStatus());
                setString(20, entete.getComment());
            }});
    }

    /** Stores the line with its dishes, options and removed ingredients, and gives it its id */
    private void insertLine(String ticket, int order, TicketLineInfo line) throws BasicException {
        // Besides the fields that getLineRead reads back, this stores LINE_ORDER and the HT and
        // tax amounts computed by the line.
        String SQL = "INSERT INTO TICKETLINES (TICKET, LINE_ORDER, PRODUCT, NAME, MULTIPLY, PRICE, TAX, TAX_RATE, MENU, SIZE_PRODUCT, NAME_SIZE, "
                + "DISCOUNT, LABEL_DISCOUNT, NOTE, DIVER, NEXT, NEXT_RETOURN, PAID, UNITS_PAID, PRINTER, PRINTER_LABEL, HT_AMOUNT, TAX_AMOUNT) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The generated id returned by s.insert replaces the line's id (-1 for a new line), which
        // is how updateTicket later tells stored lines from new ones.
        line.setID(s.insert(SQL, ticket, order, line.getProductID(), line.getProductName(), line.getMultiply(), line.getPrice(), line.getTaxID(),
                line.getTaxRate(), line.isMenu(), line.getSizeProduct(), line.getName_sizeProduct(), line.getValueDiscount(), line.getLabelDiscount(),
                line.getNote(), line.isDiver(), line.isNext(), line.getNextRetourn(), line.isPaid(), line.getUnits_paid(), line.getPrinterID(),
                line.getPrinterLabel(), line.getHtAmount(), line.getTaxAmount()));
        // Must run after setID, since every child row is keyed by line.getID(). Run earlier, the
        // rows would point at the old id.
        insertLineItems(line);
    }

    private void insertLineItems(final TicketLineInfo line) throws BasicException {
        // One INSERT per menu dish, keyed by the line id assigned just before. An empty list
        // writes nothing.
        for (final ProductTicket product : line.getListProducts()) {
            new PreparedSentence(s, "INSERT INTO TICKETLINE_PRODUCTS (LINE, ID_CARTE, NAME_CARTE, ID_PRODUCT, NAME_PRODUCT, NUMBER_PRODUCT, PRICE, "
                    + "PRINTER, INDEX_CARTE, REF_WEB_PRODUCT, REF_WEB_CARTE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                    setInt(1, line.getID());
                    setInt(2, product.getIdCarte());
                    setString(3, product.getNameCarte());
                    setInt(4, product.getIdProduct());
                    setString(5, product.getNameProduct());
                    setInt(6, product.getNumberProduct());
                    setDouble(7, product.getPriceProduct());
                    setInt(8, product.getPrinterID());
                    setInt(9, product.getIndex_carte());
                    setString(10, product.getRefWebProduct());
                    setString(11, product.getRefWebCarte());
                }});
        }
        // One INSERT per option. The booleans for bold, separate, weight and multiple are written
        // as flags that getOptionTicket reads back as "== 1".
        for (final OptionItemOrder option : line.getListSupplements()) {
            new PreparedSentence(s, "INSERT INTO TICKETLINE_OPTIONS (LINE, ID_CARTE, ID_PRODUCT, SUPPLEMENT, NAME_SUPPLEMENT, NAME_PRODUCT, NAME_CARTE, "
                    + "NUMBER_OPTION, IS_BOLD, PRICE, INDEX_CARTE, NUMBER_FREE, SEPARATE, WEIGHT, MULTIPLE, REF_WEB) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                    setInt(1, line.getID());
                    setInt(2, option.getIdCarte());
                    setInt(3, option.getIdProduct());
                    setInt(4, option.getSupplement());
                    setString(5, option.getNameSupplement());
                    setString(6, option.getNameProduct());
                    setString(7, option.getNameCarte());
                    setInt(8, option.getNumberOption());
                    setBoolean(9, option.getIsBold());
                    setDouble(10, option.getPrice());
                    setInt(11, option.getIndex_carte());
                    setInt(12, option.getNumber_free());
                    setBoolean(13, option.isSeparate());
                    setBoolean(14, option.getWeight());
                    setBoolean(15, option.isMultiple());
                    setString(16, option.getRef_web());
                }});
        }
        // One INSERT per ingredient row. The columns mirror the ones getIngredientsTicket reads.
        for (final ItemOrderInfo ingredient : line.getListIngredients()) {
            new PreparedSentence(s, "INSERT INTO TICKETLINE_INGREDIENTS (LINE, ID_CARTE, ID_PRODUCT, SUPPLEMENT, NAME_SUPPLEMENT, NAME_PRODUCT, "
                    + "NAME_CARTE, INDEX_CARTE, REF_WEB) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
                    SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                    setInt(1, line.getID());
                    setInt(2, ingredient.getIdCarte());
                    setInt(3, ingredient.getIdProduct());
                    setInt(4, ingredient.getSupplement());
                    setString(5, ingredient.getNameSupplement());
                    setString(6, ingredient.getNameProduct());
                    setString(7, ingredient.getNameCarte());
                    setInt(8, ingredient.getIndex_carte());
                    setString(9, ingredient.getRef_web());
                }});
        }
    }

    /**
     * The modified order: new lines stored (they get their ids), changed ones rewritten, removed ones deleted;
     * its table, driver, date and user of the change.
     */
    public void updateTicket(final TicketInfo ticket, String location, final Integer livreur, final AppUser user) throws BasicException {
        // The ticket columns are rewritten from the object. NUMERO_ORDER, STATUS, USER_ID, CAISSE
        // and DATE_TICKET are not part of this update.
        new PreparedSentence(s, "UPDATE TICKETS SET TYPE = ?, TABLE_ID = ?, BIPPER = ?, COUVERTS = ?, CUSTOMER = ?, ADDRESS = ?, LIVREUR = ?, "
                + "TEMPS_LV = ?, MODE_PAYMENT = ?, DISCOUNT = ?, TYPE_DISCOUNT = ?, TOTAL = ?, LAST_UPDATE = ?, USER_UPDATE = ? WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setString(1, ticket.getType());
                setInt(2, ticket.getTable() == null ? null : ticket.getTable().getId());
                setInt(3, ticket.getBipper());
                setInt(4, ticket.getCouverts());
                setInt(5, ticket.getCustomer() == null ? null : ticket.getCustomer().getId());
                setInt(6, ticket.getAddress());
                // A driver passed in wins over the one on the ticket. With neither, LIVREUR
                // becomes NULL.
                setInt(7, livreur != null ? livreur : ticket.getLivreur() == null ? null : ticket.getLivreur().getId());
                setString(8, ticket.getTempsLv());
                setString(9, ticket.getModePayment());
                setDouble(10, ticket.getDiscount());
                setString(11, ticket.getTypeDiscount());
                setDouble(12, ticket.getFullTotal());
                // Without a stored last-update time on the object, the current time is written.
                setTimestamp(13, ticket.getLastUpdate() == null ? new Date() : ticket.getLastUpdate());
                setString(14, user == null ? null : user.getId());
                setString(15, ticket.getId());
            }});

        // Ids of the lines already stored. A new line still has id -1 and is left out.
        List<Integer> kept = new ArrayList<>();
        for (TicketLineInfo line : ticket.getLines()) {
            if (line.getID() != -1) {
                kept.add(line.getID());
            }
        }
        // This must run before the loop that inserts new lines. Run after, those lines would
        // already have real ids that are missing from kept, and they would be deleted at once.
        // Every stored line of the ticket is compared, external ones included.
        for (TicketLineInfo stored : getTicketLine(ticket.getId())) {
            if (!kept.contains(stored.getID())) {
                new PreparedSentence(s, "DELETE FROM TICKETLINES WHERE ID = ?", SerializerWriteInteger.INSTANCE).exec(stored.getID());
            }
        }
        for (int i = 0; i < ticket.getLines().size(); i++) {
            final TicketLineInfo line = ticket.getLines().get(i);
            final int order = i;
            // A line whose id is -1 is inserted with all its children. Any other line is updated
            // in place.
            if (line.getID() == -1) {
                insertLine(ticket.getId(), i, line);
            } else {
                // Only order, quantity, price, discount, note and size are updated. The product,
                // tax and paid fields of a stored line keep their stored values.
                new PreparedSentence(s, "UPDATE TICKETLINES SET LINE_ORDER = ?, MULTIPLY = ?, PRICE = ?, DISCOUNT = ?, LABEL_DISCOUNT = ?, NOTE = ?, "
                        + "SIZE_PRODUCT = ?, NAME_SIZE = ? WHERE ID = ?",
                        SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                        setInt(1, order);
                        setDouble(2, line.getMultiply());
                        setDouble(3, line.getPrice());
                        setDouble(4, line.getValueDiscount());
                        setString(5, line.getLabelDiscount());
                        setString(6, line.getNote());
                        setString(7, line.getSizeProduct());
                        setString(8, line.getName_sizeProduct());
                        setInt(9, line.getID());
                    }});
                // The children of a kept line are replaced rather than compared: all three tables
                // are cleared for the line and then refilled from the object. The table names come
                // from this fixed array.
                for (String table : new String[]{"TICKETLINE_PRODUCTS", "TICKETLINE_OPTIONS", "TICKETLINE_INGREDIENTS"}) {
                    new PreparedSentence(s, "DELETE FROM " + table + " WHERE LINE = ?", SerializerWriteInteger.INSTANCE).exec(line.getID());
                }
                insertLineItems(line);
            }
        }

        // A table left behind is freed. getOldTable of -1 means the ticket had no table before.
        // For example, moving from table 4 to table 7 frees 4; staying on 7 frees nothing.
        if (ticket.getOldTable() != -1 && (ticket.getTable() == null || ticket.getOldTable() != ticket.getTable().getId())) {
            setAvailableTable(ticket.getOldTable());
        }
        // The current table is marked taken on every update, even when it has not changed.
        if (ticket.getTable() != null) {
            setTableAvailable(ticket.getTable().getId(), false);
        }
    }

    public void updateDiscountOrder(final TicketInfo ticket) throws BasicException {
        // Only the discount fields and the total are written. The total is recomputed by
        // getFullTotal, so it reflects the new discount.
        new PreparedSentence(s, "UPDATE TICKETS SET DISCOUNT = ?, TYPE_DISCOUNT = ?, TOTAL = ? WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setDouble(1, ticket.getDiscount());
                setString(2, ticket.getTypeDiscount());
                setDouble(3, ticket.getFullTotal());
                setString(4, ticket.getId());
            }});
    }

    /** Marks the lines paid: the units paid given, or all of them when none is given */
    public void paidLines(List<TicketLineInfo> lines) throws BasicException {
        for (final TicketLineInfo line : lines) {
            // A positive units-paid value is kept. Zero or less means all units. For example,
            // multiply 3 with units_paid 2 stores 2 and leaves the line unpaid, while units_paid 0
            // stores 3 and marks it paid.
            final double units = line.getUnits_paid() > 0 ? line.getUnits_paid() : line.getMultiply();
            line.setUnits_paid(units);
            // The object is updated before the write, so the caller's lines match what is stored.
            line.setPaid(units >= line.getMultiply());
            new PreparedSentence(s, "UPDATE TICKETLINES SET UNITS_PAID = ?, PAID = ? WHERE ID = ?",
                    SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                    setDouble(1, units);
                    setBoolean(2, line.isPaid());
                    setInt(3, line.getID());
                }});
        }
    }

    public void addPaymentTicket(final TicketInfo ticket, List<PaymentInfo> payments) throws BasicException {
        for (final PaymentInfo payment : payments) {
            // One PAYMENTS row per payment of the list. An empty list writes nothing.
            new PreparedSentence(s, "INSERT INTO PAYMENTS (TICKET, NAME, TOTAL, PAID, DATE_PAYMENT) VALUES (?, ?, ?, ?, ?)",
                    SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                    setString(1, ticket.getId());
                    setString(2, payment.getName());
                    setDouble(3, payment.getTotal());
                    setDouble(4, payment.getPaid());
                    // The payment is dated at the moment of writing, not with the ticket date.
                    setTimestamp(5, new Date());
                }});
        }
    }

    /** Closes the pending order once all its lines are paid: its table is freed and the stock taken */
    public void paidTicketAttente(final TicketInfo ticket, String location) throws BasicException {
        // The lines are read from the database rather than from the object, so payments stored by
        // paidLines are counted.
        List<TicketLineInfo> lines = getTicketLine(ticket.getId());
        for (TicketLineInfo line : lines) {
            // A single line that is neither paid nor flagged NEXT stops the method with nothing
            // changed. Lines flagged NEXT never block the close.
            if (!line.isNext() && !line.isPaid()) {
                return;
            }
        }
        // The ticket and its header both switch to 'paid', so the header's status follows the
        // ticket's.
        new PreparedSentence(s, "UPDATE TICKETS SET STATUS = 'paid' WHERE ID = ?", SerializerWriteString.INSTANCE).exec(ticket.getId());
        new PreparedSentence(s, "UPDATE ENTETES SET STATUS = 'paid' WHERE TICKET = ?", SerializerWriteString.INSTANCE).exec(ticket.getId());
        // The object's status is set too, so the caller sees the close without reloading the
        // ticket.
        ticket.setStatus("paid");
        if (ticket.getTable() != null) {
            setAvailableTable(ticket.getTable().getId());
        }
        // Stock is taken from the stored lines, including those flagged NEXT.
        takeStock(lines);
    }

    private void takeStock(List<TicketLineInfo> lines) throws BasicException {
        for (final TicketLineInfo line : lines) {
            // A line with product id -1 has no product row, so no stock is decreased for it.
            if (line.getProductID() != -1) {
                // The decrease is done in SQL against the current value. For example, quantity 10
                // with a line multiply of 2 becomes 8.
                new PreparedSentence(s, "UPDATE PRODUCTS SET QUANTITY = QUANTITY - ? WHERE ID = ?",
                        SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                        setDouble(1, line.getMultiply());
                        setInt(2, line.getProductID());
                    }});
            }
        }
    }

    /** Cancels the pending order with its reason and who cancelled it; its table is freed */
    public void cancelOrderPending(final TicketInfo ticket, final String reason, final String user) throws BasicException, SQLException {
        // The reason, the cancelling user and the time are all recorded on the ticket row. The
        // status is changed whatever it was before.
        new PreparedSentence(s, "UPDATE TICKETS SET STATUS = 'canceled', CANCEL_REASON = ?, CANCEL_USER = ?, LAST_UPDATE = ? WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setString(1, reason);
                setString(2, user);
                setTimestamp(3, new Date());
                setString(4, ticket.getId());
            }});
        // Only the table is freed. The lines, header and stock are left as they are.
        if (ticket.getTable() != null) {
            setAvailableTable(ticket.getTable().getId());
        }
    }

    public EnteteInfo getEnteteByTicket(String ticket) throws BasicException {
        // The header row for the ticket, read in the column order of EnteteInfo.getSerializerRead.
        return (EnteteInfo) new PreparedSentence(s, "SELECT SIGNATURE, NUMERO_CAISSE, VERSION, NBR_REPRINT, COMPANY, ADRESSE1, ZIPCODE, CITY, "
                + "COUNTRY, SIRET, CODENAF, INTRATVA, DATE_TICKET, TYPE_DOCUMENT, NBR_LINES, TICKET, HEADER, FOOTER, STATUS, COMMENT "
                + "FROM ENTETES WHERE TICKET = ?", SerializerWriteString.INSTANCE, EnteteInfo.getSerializerRead()).find(ticket);
    }

    /** The number of lines of the printed receipt */
    public void saveNbrLines(final String ticket, final int lines) throws BasicException {
        // Written to the TICKETS row, not to the NBR_LINES column of ENTETES that insertTicket
        // fills.
        new PreparedSentence(s, "UPDATE TICKETS SET NBR_LINES = ? WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setInt(1, lines);
                setString(2, ticket);
            }});
    }

    /** Records a print of a document of the ticket */
    public void addPrintJournal(final String ticket, final String document, final int numOrder) throws BasicException {
        // Each call adds a new row stamped with the current time, so reprints of the same document
        // are recorded separately.
        new PreparedSentence(s, "INSERT INTO PRINTS (TICKET, TYPE_DOCUMENT, NUMERO_ORDER, DATE_PRINT) VALUES (?, ?, ?, ?)",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setString(1, ticket);
                setString(2, document);
                setInt(3, numOrder);
                setTimestamp(4, new Date());
            }});
    }
}
