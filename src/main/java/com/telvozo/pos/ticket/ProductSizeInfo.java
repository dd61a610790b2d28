/*
 * Holds one size of a product and its price for each sale context (normal, sp, emp, lv, bar,
 * terasse and happy hour), plus the id of its product. Objects come from the reader returned by
 * getSerializerRead, which fills the private fields straight from a result row, or from the public
 * constructor. The class has getters but no setters, so a size is read-only once built.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;

/**
 *
 * A size of a product ("junior", "senior", "mega", "size1"...) with its prices
 */
public class ProductSizeInfo {

    private String name;
    private String label_size;
    private double price;
    private double price_sp;
    private double price_emp;
    private double price_lv;
    private double price_bar;
    private double price_terasse;
    private double price_happy_hour;
    /**
     * -1 when the row has no product id.
     */
    private int productId;

    /**
     * Reads columns 1 to 10 in the same order as the fields. A null price column gives 0.0 and a
     * null product id gives -1, so a row with an empty happy hour price yields a size priced 0.0
     * at happy hour.
     */
    public static SerializerRead getSerializerRead() {
        return dr -> {
            ProductSizeInfo bean = new ProductSizeInfo();
            bean.name = dr.getString(1);
            bean.label_size = dr.getString(2);
            bean.price = dr.getDouble(3) == null ? 0.0 : dr.getDouble(3);
            bean.price_sp = dr.getDouble(4) == null ? 0.0 : dr.getDouble(4);
            bean.price_emp = dr.getDouble(5) == null ? 0.0 : dr.getDouble(5);
            bean.price_lv = dr.getDouble(6) == null ? 0.0 : dr.getDouble(6);
            bean.price_bar = dr.getDouble(7) == null ? 0.0 : dr.getDouble(7);
            bean.price_terasse = dr.getDouble(8) == null ? 0.0 : dr.getDouble(8);
            bean.price_happy_hour = dr.getDouble(9) == null ? 0.0 : dr.getDouble(9);
            bean.productId = dr.getInt(10) == null ? -1 : dr.getInt(10);
            return bean;
        };
    }

    public String getName() {
        return name;
    }

    public String getLabel_size() {
        return label_size;
    }

    public double getPrice() {
        return price;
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

    public int getProductId() {
        return productId;
    }

    /**
     * Used only by the reader, which sets every field itself.
     */
    private ProductSizeInfo() {
    }

    public ProductSizeInfo(String name, String label_size, double price, double price_sp, double price_emp, double price_lv,
            double price_bar, double price_terasse, double price_happy_hour, int productId) {
        this.name = name;
        this.label_size = label_size;
        this.price = price;
        this.price_sp = price_sp;
        this.price_emp = price_emp;
        this.price_lv = price_lv;
        this.price_bar = price_bar;
        this.price_terasse = price_terasse;
        this.price_happy_hour = price_happy_hour;
        this.productId = productId;
    }

}
