/*
 * Holds one dish of a menu line as shown on the kitchen display, with its quantity and option
 * texts, read from a query row.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;

/**
 *
 * A dish of a menu line on the kitchen display
 */
public class ItemLine {

    private int id;
    private int line;
    private String product;
    private double units;
    private String size_product;
    private String supplements;
    private String ingredients;
    private int id_product;

    public static SerializerRead getSerializerRead() {
        // Columns 1 to 8 are read by position. Only units gets a default, 0.0 when null. id, line
        // and id_product are unboxed straight from getInt, so a null in column 1, 2 or 8 throws
        // NullPointerException.
        return dr -> {
            ItemLine item = new ItemLine();
            item.id = dr.getInt(1);
            item.line = dr.getInt(2);
            item.product = dr.getString(3);
            item.units = dr.getDouble(4) == null ? 0.0 : dr.getDouble(4);
            item.size_product = dr.getString(5);
            item.supplements = dr.getString(6);
            item.ingredients = dr.getString(7);
            item.id_product = dr.getInt(8);
            return item;
        };
    }

    public int getId() {
        return id;
    }

    public int getLine() {
        return line;
    }

    public String getProduct() {
        return product;
    }

    public double getUnits() {
        return units;
    }

    public String getSize_product() {
        return size_product;
    }

    public String getSupplements() {
        return supplements;
    }

    public String getIngredients() {
        return ingredients;
    }

    public int getId_product() {
        return id_product;
    }
}
