/*
 * Describes a catalogue product: its base sale price, flags for the order types it is offered
 * under each with its own price, and an optional list of sizes with per-type prices.
 * getSerializerRead fills the scalar fields from a 31-column row. listSizes is not read there and
 * stays empty until setListSizes supplies it. All size-price getters go through getSizePrice,
 * which finds a size by name in listSizes and picks its price for one order type, returning 0.0
 * when the size is absent.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;
import com.telvozo.format.Formats;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * A product of the catalogue, with its prices per order type and its sizes
 */
public class ProductInfoExt {

    private int id;
    private String code;
    private String name;
    private int categoryid;
    private double priceSell;
    private int taxCategoryID;
    private String color;
    private String path;
    private int order_item;
    private String unit;
    private double quantity;
    private int printerID;
    private int printerLabel;
    private int option_free;
    private boolean menu;
    /**
     * Read from column 16, but the size getters do not consult it. They look only at listSizes, so
     * sizes still price as 0.0 when this is true and no list was set.
     */
    private boolean many_size;
    /**
     * This flag and the per-type flags sp to happy_hour are only stored and returned. No method
     * here uses them to choose between priceSell and a per-type price.
     */
    private boolean different_price;
    private boolean sp;
    private boolean emp;
    private boolean lv;
    private boolean bar;
    private boolean terasse;
    private boolean happy_hour;
    private double price_sp;
    private double price_emp;
    private double price_lv;
    private double price_bar;
    private double price_terasse;
    private double price_happy_hour;
    private String ref_web;
    private String ingredients;
    /**
     * Starts empty and is never filled by the reader, so every size price is 0.0 until
     * setListSizes is called. If setListSizes is given null, every size getter throws
     * NullPointerException.
     */
    private List<ProductSizeInfo> listSizes = new ArrayList<>();

    public ProductInfoExt() {
    }

    public static SerializerRead getSerializerRead() {
        // Columns are read by position 1 to 31 in field declaration order. A null integer id
        // defaults to -1, a null option_free to 0, and a null price or quantity to 0.0. Strings
        // stay null.
        return dr -> {
            ProductInfoExt bean = new ProductInfoExt();
            bean.id = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.code = dr.getString(2);
            bean.name = dr.getString(3);
            bean.categoryid = dr.getInt(4) == null ? -1 : dr.getInt(4);
            bean.priceSell = dr.getDouble(5) == null ? 0.0 : dr.getDouble(5);
            bean.taxCategoryID = dr.getInt(6) == null ? -1 : dr.getInt(6);
            bean.color = dr.getString(7);
            bean.path = dr.getString(8);
            bean.order_item = dr.getInt(9) == null ? -1 : dr.getInt(9);
            bean.unit = dr.getString(10);
            bean.quantity = dr.getDouble(11) == null ? 0.0 : dr.getDouble(11);
            bean.printerID = dr.getInt(12) == null ? -1 : dr.getInt(12);
            bean.printerLabel = dr.getInt(13) == null ? -1 : dr.getInt(13);
            // A missing free-option count means none, 0, rather than the -1 used for missing ids.
            bean.option_free = dr.getInt(14) == null ? 0 : dr.getInt(14);
            // Each flag is true only when its column is exactly 1, and null, 0 or any other number
            // gives false. The null test must come first, because comparing a null Integer with 1
            // would unbox it and throw NullPointerException.
            bean.menu = dr.getInt(15) != null && dr.getInt(15) == 1;
            bean.many_size = dr.getInt(16) != null && dr.getInt(16) == 1;
            bean.different_price = dr.getInt(17) != null && dr.getInt(17) == 1;
            bean.sp = dr.getInt(18) != null && dr.getInt(18) == 1;
            bean.emp = dr.getInt(19) != null && dr.getInt(19) == 1;
            bean.lv = dr.getInt(20) != null && dr.getInt(20) == 1;
            bean.bar = dr.getInt(21) != null && dr.getInt(21) == 1;
            bean.terasse = dr.getInt(22) != null && dr.getInt(22) == 1;
            bean.happy_hour = dr.getInt(23) != null && dr.getInt(23) == 1;
            // A null per-type price becomes 0.0, which reads the same as a price of zero.
            bean.price_sp = dr.getDouble(24) == null ? 0.0 : dr.getDouble(24);
            bean.price_emp = dr.getDouble(25) == null ? 0.0 : dr.getDouble(25);
            bean.price_lv = dr.getDouble(26) == null ? 0.0 : dr.getDouble(26);
            bean.price_bar = dr.getDouble(27) == null ? 0.0 : dr.getDouble(27);
            bean.price_terasse = dr.getDouble(28) == null ? 0.0 : dr.getDouble(28);
            bean.price_happy_hour = dr.getDouble(29) == null ? 0.0 : dr.getDouble(29);
            bean.ref_web = dr.getString(30);
            bean.ingredients = dr.getString(31);
            return bean;
        };
    }

    public int getID() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategoryid() {
        return categoryid;
    }

    public void setCategoryid(int categoryid) {
        this.categoryid = categoryid;
    }

    public double getPriceSell() {
        return priceSell;
    }

    public void setPriceSell(double priceSell) {
        this.priceSell = priceSell;
    }

    public int getTaxCategoryID() {
        return taxCategoryID;
    }

    public void setTaxCategoryID(int taxCategoryID) {
        this.taxCategoryID = taxCategoryID;
    }

    public String getColor() {
        return color;
    }

    public String getPath() {
        return path;
    }

    public int getOrder_item() {
        return order_item;
    }

    public void setOrder_item(int order_item) {
        this.order_item = order_item;
    }

    public String getUnit() {
        return unit;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public int getPrinterID() {
        return printerID;
    }

    public int getPrinterLabel() {
        return printerLabel;
    }

    public int getOption_free() {
        return option_free;
    }

    public boolean isMenu() {
        return menu;
    }

    public boolean isMany_size() {
        return many_size;
    }

    public boolean isDifferent_price() {
        return different_price;
    }

    public boolean isSp() {
        return sp;
    }

    public void setSp(boolean sp) {
        this.sp = sp;
    }

    public boolean isEmp() {
        return emp;
    }

    public void setEmp(boolean emp) {
        this.emp = emp;
    }

    public boolean isLv() {
        return lv;
    }

    public void setLv(boolean lv) {
        this.lv = lv;
    }

    public boolean isBar() {
        return bar;
    }

    public void setBar(boolean bar) {
        this.bar = bar;
    }

    public boolean isTerasse() {
        return terasse;
    }

    public void setTerasse(boolean terasse) {
        this.terasse = terasse;
    }

    public boolean isHappy_hour() {
        return happy_hour;
    }

    public void setHappy_hour(boolean happy_hour) {
        this.happy_hour = happy_hour;
    }

    public double getPrice_sp() {
        return price_sp;
    }

    public double getPrice_emp() {
        return price_emp;
    }

    public double getPrice_lv() {
        return price_lv;
    }

    public double getPrice_bar() {
        return price_bar;
    }

    public double getPrice_terasse() {
        return price_terasse;
    }

    public double getPrice_happy_hour() {
        return price_happy_hour;
    }

    public String getRef_web() {
        return ref_web;
    }

    public String getIngredients() {
        return ingredients;
    }

    public List<ProductSizeInfo> getListSizes() {
        return listSizes;
    }

    public void setListSizes(List<ProductSizeInfo> listSizes) {
        this.listSizes = listSizes;
    }

    /**
     * Scans listSizes in order and uses the first entry whose name equals size exactly,
     * case-sensitive, so any later duplicates are ignored. type selects the price: sp, emp, lv,
     * bar, terasse or happy_hour give that order type's price, and any other value, such as the
     * one the base getters pass, gives the size's own getPrice. Example: a junior size at 8.0 base
     * and 7.5 for emp gives getSizePrice("junior", "emp") = 7.5 and getSizePrice("junior", "") =
     * 8.0.
     */
    private double getSizePrice(String size, String type) {
        for (ProductSizeInfo productSize : listSizes) {
            // getName is called on each entry in turn, so an entry with a null name throws
            // NullPointerException before later entries are checked. A null size argument matches
            // no entry.
            if (productSize.getName().equals(size)) {
                // A switch on a null String throws NullPointerException. This can only happen once
                // a size has matched, and every caller here passes a literal type.
                switch (type) {
                    case "sp":
                        return productSize.getPrice_sp();
                    case "emp":
                        return productSize.getPrice_emp();
                    case "lv":
                        return productSize.getPrice_lv();
                    case "bar":
                        return productSize.getPrice_bar();
                    case "terasse":
                        return productSize.getPrice_terasse();
                    case "happy_hour":
                        return productSize.getPrice_happy_hour();
                    default:
                        return productSize.getPrice();
                }
            }
        }
        // A size missing from the list and an empty list both give 0.0, the same value as a size
        // priced at zero.
        return 0.0;
    }

    /**
     * Formats the base sale price with the shared Formats.CURRENCY formatter.
     */
    public String printPriceSell() {
        return Formats.CURRENCY.formatValue(priceSell);
    }

    /**
     * Returns the same base price as getPriceSell under a second name.
     */
    public double getM_dPriceSell() {
        return priceSell;
    }

    /**
     * Base price of the size named junior, taken from the size's own getPrice rather than from any
     * order-type price.
     */
    public double getPrice_junior() {
        return getSizePrice("junior", "");
    }

    /**
     * This getter and the next five give the junior size's price for sp, emp, lv, bar, terasse and
     * happy hour, in that order. Each returns 0.0 when no size named junior is loaded.
     */
    public double getPrice_sp_junior() {
        return getSizePrice("junior", "sp");
    }

    public double getPrice_emp_junior() {
        return getSizePrice("junior", "emp");
    }

    public double getPrice_lv_junior() {
        return getSizePrice("junior", "lv");
    }

    public double getPrice_bar_junior() {
        return getSizePrice("junior", "bar");
    }

    public double getPrice_terasse_junior() {
        return getSizePrice("junior", "terasse");
    }

    /**
     * The short name getPrice_happy_junior still asks for the type happy_hour.
     */
    public double getPrice_happy_junior() {
        return getSizePrice("junior", "happy_hour");
    }

    /**
     * The same seven getters for the size named senior, starting with its base price.
     */
    public double getPrice_senior() {
        return getSizePrice("senior", "");
    }

    public double getPrice_sp_senior() {
        return getSizePrice("senior", "sp");
    }

    public double getPrice_emp_senior() {
        return getSizePrice("senior", "emp");
    }

    public double getPrice_lv_senior() {
        return getSizePrice("senior", "lv");
    }

    public double getPrice_bar_senior() {
        return getSizePrice("senior", "bar");
    }

    public double getPrice_terasse_senior() {
        return getSizePrice("senior", "terasse");
    }

    public double getPrice_happy_senior() {
        return getSizePrice("senior", "happy_hour");
    }

    /**
     * The same seven getters for the size named mega. Junior, senior and mega are the only size
     * names with getters, so a size stored under any other name can be reached only through
     * getListSizes.
     */
    public double getPrice_mega() {
        return getSizePrice("mega", "");
    }

    public double getPrice_sp_mega() {
        return getSizePrice("mega", "sp");
    }

    public double getPrice_emp_mega() {
        return getSizePrice("mega", "emp");
    }

    public double getPrice_lv_mega() {
        return getSizePrice("mega", "lv");
    }

    public double getPrice_bar_mega() {
        return getSizePrice("mega", "bar");
    }

    public double getPrice_terasse_mega() {
        return getSizePrice("mega", "terasse");
    }

    public double getPrice_happy_mega() {
        return getSizePrice("mega", "happy_hour");
    }

}
