/*
 * Holds one order line together with its options, removed ingredients and menu dishes, and derives
 * the money values and the kitchen texts from them. The line amount is computed on demand from the
 * unit price, the quantity and a percentage discount, so changing any of those three through its
 * setter changes the value and the printed amount. The private helpers options and ingredients
 * share one matching rule, isOfItem: entries whose product id is -1 belong to the whole line, and
 * any other entry belongs to the menu dish with the same product, carte and carte index. The
 * whole-line getters and the per-dish getters are thin wrappers over those two helpers.
 */
package com.telvozo.pos.ticket;

import com.telvozo.format.Formats;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * A line of an order: a product with its options, removed ingredients and menu dishes,
 * a misc line (diver) or a course separator (next)
 */
public class TicketLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int m_iID = -1;
    /**
     * Stays -1 on lines built with the misc-item constructor, because only the product constructor
     * sets it.
     */
    private int productID = -1;
    private String productName;
    private double multiply;
    private double price;
    /**
     * Set to -1 when no tax object is given.
     */
    private int taxID = -1;
    private double taxRate;
    private boolean menu = false;
    private String sizeProduct;
    private String name_sizeProduct;
    private double valueDiscount;
    private String labelDiscount;
    private String note;
    private boolean diver = false;
    /**
     * Marks a course separator; QrCodeHelper writes such a line as a single N record carrying
     * nextRetourn and nothing else.
     */
    private boolean next = false;
    private String nextRetourn;
    private boolean paid = false;
    private double units_paid;
    private int printerID = -1;
    private int printerLabel = -1;
    private String unitProduct;
    private double htAmount;
    private double taxAmount;
    private String typeUpdate;
    private double oldMultiply;
    private double oldPrice;
    private double oldDiscount;
    private String oldLabelDiscount;
    private List<ItemOrderInfo> listIngredients = new ArrayList<>();
    private List<OptionItemOrder> listSupplements = new ArrayList<>();
    private List<ProductTicket> listProducts = new ArrayList<>();
    private List<SupplementItemInfo> listIngredientsIN = new ArrayList<>();
    /**
     * The three lists below have getters but no setters, so callers fill them through the returned
     * list objects.
     */
    private List<ProductTicket> listNew = new ArrayList<>();
    private List<ProductTicket> listUpdate = new ArrayList<>();
    private List<ProductTicket> listDelete = new ArrayList<>();

    public TicketLineInfo() {
    }

    /** A product line; discount is the line discount in percent */
    public TicketLineInfo(ProductInfoExt product, double multiply, double price, TaxInfo tax, List<ItemOrderInfo> listIngredients,
            List<OptionItemOrder> listSupplements, Boolean menu, double taxRate, List<ProductTicket> listProducts, String sizeProduct,
            String name_sizeProduct, double discount, String note, boolean diver, String labelDiscount) {
        // Chains to the misc-item constructor first, so the name, quantity, price, tax and lists
        // are set there, and the product-specific fields are filled in afterwards.
        this(product.getName(), multiply, price, tax, taxRate, diver, listIngredients, listSupplements, listProducts);
        this.productID = product.getID();
        this.printerID = product.getPrinterID();
        this.printerLabel = product.getPrinterLabel();
        this.unitProduct = product.getUnit();
        // A null Boolean counts as false, so the line is a menu only when the argument is exactly
        // true.
        this.menu = menu != null && menu;
        this.sizeProduct = sizeProduct;
        this.name_sizeProduct = name_sizeProduct;
        // Stored as a percentage, not as money; getDiscount converts it using the current price
        // and quantity.
        this.valueDiscount = discount;
        this.note = note;
        this.labelDiscount = labelDiscount;
    }

    /** A line without product of the catalogue (misc item) */
    public TicketLineInfo(String name, double multiply, double price, TaxInfo tax, double taxRate, boolean diver,
            List<ItemOrderInfo> listIngredients, List<OptionItemOrder> listSupplements, List<ProductTicket> listProducts) {
        this.productName = name;
        this.multiply = multiply;
        this.price = price;
        this.taxID = tax == null ? -1 : tax.getId();
        this.taxRate = taxRate;
        this.diver = diver;
        // The lists passed in replace the empty defaults and are kept as given, without copying.
        this.listIngredients = listIngredients;
        this.listSupplements = listSupplements;
        this.listProducts = listProducts;
    }

    /** The id of the saved line, -1 while it is not saved */
    public int getID() {
        return m_iID;
    }

    public void setID(int id) {
        m_iID = id;
    }

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public String getProductName() {
        return productName;
    }

    /**
     * Same value as getProductName.
     */
    public String getNameProduct() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public double getMultiply() {
        return multiply;
    }

    public void setMultiply(double multiply) {
        this.multiply = multiply;
    }

    /** The unit price, taxes, options and dishes included */
    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getTaxID() {
        return taxID;
    }

    public void setTaxID(int taxID) {
        this.taxID = taxID;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public boolean isMenu() {
        return menu;
    }

    public void setMenu(boolean menu) {
        this.menu = menu;
    }

    public String getSizeProduct() {
        return sizeProduct;
    }

    public void setSizeProduct(String sizeProduct) {
        this.sizeProduct = sizeProduct;
    }

    public String getName_sizeProduct() {
        return name_sizeProduct;
    }

    public void setName_sizeProduct(String name_sizeProduct) {
        this.name_sizeProduct = name_sizeProduct;
    }

    /** The line discount in percent (100: offered) */
    public double getValueDiscount() {
        return valueDiscount;
    }

    /**
     * Despite its name, this sets the percentage that getValueDiscount returns, not the money
     * amount that getDiscount computes.
     */
    public void setDiscount(double valueDiscount) {
        this.valueDiscount = valueDiscount;
    }

    /** The line discount in money */
    public double getDiscount() {
        // Worked example: price 12.50, quantity 2 and a 10 percent discount give 12.50 × 2 × 10 /
        // 100 = 2.50; a discount of 100 gives the full line amount.
        return price * multiply * valueDiscount / 100.0;
    }

    public String getLabelDiscount() {
        return labelDiscount;
    }

    public void setLabelDiscount(String labelDiscount) {
        this.labelDiscount = labelDiscount;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isDiver() {
        return diver;
    }

    public void setDiver(boolean diver) {
        this.diver = diver;
    }

    public boolean isNext() {
        return next;
    }

    public void setNext(boolean next) {
        this.next = next;
    }

    public String getNextRetourn() {
        return nextRetourn;
    }

    public void setNextRetourn(String nextRetourn) {
        this.nextRetourn = nextRetourn;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public double getUnits_paid() {
        return units_paid;
    }

    public void setUnits_paid(double units_paid) {
        this.units_paid = units_paid;
    }

    public int getPrinterID() {
        return printerID;
    }

    public void setPrinterID(int printerID) {
        this.printerID = printerID;
    }

    public int getPrinterLabel() {
        return printerLabel;
    }

    public void setPrinterLabel(int printerLabel) {
        this.printerLabel = printerLabel;
    }

    public String getUnitProduct() {
        return unitProduct;
    }

    public void setUnitProduct(String unitProduct) {
        this.unitProduct = unitProduct;
    }

    public double getHtAmount() {
        return htAmount;
    }

    public void setHtAmount(Double htAmount) {
        this.htAmount = htAmount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getTypeUpdate() {
        return typeUpdate;
    }

    public void setTypeUpdate(String typeUpdate) {
        this.typeUpdate = typeUpdate;
    }

    public double getOldMultiply() {
        return oldMultiply;
    }

    public void setOldMultiply(double oldMultiply) {
        this.oldMultiply = oldMultiply;
    }

    public double getOldPrice() {
        return oldPrice;
    }

    public void setOldPrice(double oldPrice) {
        this.oldPrice = oldPrice;
    }

    public double getOldDiscount() {
        return oldDiscount;
    }

    public void setOldDiscount(double oldDiscount) {
        this.oldDiscount = oldDiscount;
    }

    public String getOldLabelDiscount() {
        return oldLabelDiscount;
    }

    public void setOldLabelDiscount(String oldLabelDiscount) {
        this.oldLabelDiscount = oldLabelDiscount;
    }

    public List<ItemOrderInfo> getListIngredients() {
        return listIngredients;
    }

    public void setListIngredients(List<ItemOrderInfo> listIngredients) {
        this.listIngredients = listIngredients;
    }

    public List<OptionItemOrder> getListSupplements() {
        return listSupplements;
    }

    public void setListSupplements(List<OptionItemOrder> listSupplements) {
        this.listSupplements = listSupplements;
    }

    public List<ProductTicket> getListProducts() {
        return listProducts;
    }

    public void setListProducts(List<ProductTicket> listProducts) {
        this.listProducts = listProducts;
    }

    public List<SupplementItemInfo> getListIngredientsIN() {
        return listIngredientsIN;
    }

    public void setListIngredientsIN(List<SupplementItemInfo> listIngredientsIN) {
        this.listIngredientsIN = listIngredientsIN;
    }

    public List<ProductTicket> getListNew() {
        return listNew;
    }

    public List<ProductTicket> getListUpdate() {
        return listUpdate;
    }

    public List<ProductTicket> getListDelete() {
        return listDelete;
    }

    /** The amount of the line, its discount taken off */
    public double getValue() {
        // With the numbers above, 12.50 × 2 − 2.50 = 22.50; at a 100 percent discount the value is
        // 0.
        return price * multiply - getDiscount();
    }

    public String printValue() {
        // Formats the value of getValue, discount already taken off.
        return Formats.CURRENCY.formatValue(getValue());
    }

    public String printMultiply() {
        // A whole quantity such as 2.0 goes through the integer format, while 1.5 goes through the
        // decimal format.
        return multiply == Math.round(multiply) ? Formats.INT.formatValue(multiply) : Formats.DOUBLE.formatValue(multiply);
    }

    private static boolean isOfItem(int idProduct, int idCarte, int index_carte, ProductTicket product) {
        // A null product selects the entries that belong to the whole line, those with product id
        // -1; a dish selects the entries whose product id, carte id and carte index all equal the
        // dish's, so two copies of one dish on different carte indexes keep their own entries.
        return product == null ? idProduct == -1
                : idProduct == product.getIdProduct() && idCarte == product.getIdCarte() && index_carte == product.getIndex_carte();
    }

    private String options(ProductTicket product) {
        List<String> options = new ArrayList<>();
        for (OptionItemOrder option : listSupplements) {
            if (isOfItem(option.getIdProduct(), option.getIdCarte(), option.getIndex_carte(), product)) {
                // A count of 2 or more is put before the name, for example 2 and "Cheddar" give "2
                // Cheddar", while a count of 1 gives just "Cheddar".
                options.add((option.getNumberOption() > 1 ? option.getNumberOption() + " " : "") + option.getNameSupplement());
            }
        }
        // Returns null rather than an empty string when nothing matches; otherwise the entries are
        // joined with ", ".
        return options.isEmpty() ? null : String.join(", ", options);
    }

    private String ingredients(ProductTicket product) {
        List<String> ingredients = new ArrayList<>();
        for (ItemOrderInfo ingredient : listIngredients) {
            if (isOfItem(ingredient.getIdProduct(), ingredient.getIdCarte(), ingredient.getIndex_carte(), product)) {
                // Each removed ingredient reads as "sans" plus its name, for example "sans
                // Oignon", and the entries are joined with ", " or give null when there are none.
                ingredients.add("sans " + ingredient.getNameSupplement());
            }
        }
        return ingredients.isEmpty() ? null : String.join(", ", ingredients);
    }

    /** The options chosen for the whole line, as the kitchen reads them */
    public String getSupplement() {
        // Passes null, so only entries with product id -1 are shown; entries that belong to a menu
        // dish come from getItemSupplement instead.
        return options(null);
    }

    /** The ingredients removed from the whole line, as the kitchen reads them */
    public String getIngredients() {
        return ingredients(null);
    }

    /**
     * Gives only the options whose product, carte and carte index match this dish.
     */
    public String getItemSupplement(ProductTicket product) {
        return options(product);
    }

    public String getItemIngredients(ProductTicket product) {
        return ingredients(product);
    }
}
