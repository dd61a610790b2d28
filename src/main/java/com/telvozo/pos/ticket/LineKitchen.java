/*
 * Represents one order line, or one dish of a menu line, on the kitchen display. getSerializerRead
 * fills only the line's own columns. The order fields (number, register, time, bipper, type), the
 * item flag and the items list are not read there and are set afterwards through setters. clone
 * gives a shallow copy, and getOptions joins the option texts into the single string of the
 * supplement column.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * A line of an order on the kitchen display, or a dish of a menu line (item)
 */
public class LineKitchen implements Cloneable {

    private int id;
    private int ticket;
    private String product;
    private double units;
    private String note;
    private String size_product;
    private boolean finished;
    private String supplements;
    private String ingredients;
    private int id_line_source;
    private String status;
    /**
     * Starts as an empty list, so getItems returns null only if setItems was given null.
     */
    private List<ItemLine> items = new ArrayList<>();

    // order values shown on the row
    private int num_order;
    private String caisse;
    private int time;
    private int bipper;
    private String type_order;
    private boolean item;

    public static SerializerRead getSerializerRead() {
        return dr -> {
            // Columns 1 to 11 are read by position. The finished flag is true only when column 7
            // holds exactly 1. id, ticket and id_line_source are unboxed with no default, so a
            // null in column 1, 2 or 10 throws NullPointerException. A null units column becomes
            // 0.0.
            LineKitchen line = new LineKitchen();
            line.id = dr.getInt(1);
            line.ticket = dr.getInt(2);
            line.product = dr.getString(3);
            line.units = dr.getDouble(4) == null ? 0.0 : dr.getDouble(4);
            line.note = dr.getString(5);
            line.size_product = dr.getString(6);
            line.finished = dr.getInt(7) == 1;
            line.supplements = dr.getString(8);
            line.ingredients = dr.getString(9);
            line.id_line_source = dr.getInt(10);
            line.status = dr.getString(11);
            return line;
        };
    }

    /**
     * super.clone copies field by field, so the copy shares the strings and the items list with
     * the original until setItems is called on one of them. The class implements Cloneable, so
     * Object.clone does not raise the checked exception caught here.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of the "Supplement" column */
    public String getOptions() {
        StringBuilder options = new StringBuilder();
        // Parts are taken in a fixed order: size, supplements, ingredients, note. Null or blank
        // parts are skipped and each kept part is trimmed. Example: size "Large ", supplements
        // null, ingredients "sans oignon" and note "" give "Large / sans oignon".
        for (String option : new String[]{size_product, supplements, ingredients, note}) {
            if (option != null && !option.trim().isEmpty()) {
                // The separator is added only between two kept parts, so the result never starts
                // or ends with it. When all four parts are skipped, the result is an empty string.
                if (options.length() > 0) {
                    options.append(" / ");
                }
                options.append(option.trim());
            }
        }
        return options.toString();
    }

    public int getId() {
        return id;
    }

    public int getTicket() {
        return ticket;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public double getUnits() {
        return units;
    }

    public void setUnits(double units) {
        this.units = units;
    }

    public String getNote() {
        return note;
    }

    public String getSize_product() {
        return size_product;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public String getSupplements() {
        return supplements;
    }

    public void setSupplements(String supplements) {
        this.supplements = supplements;
    }

    public String getIngredients() {
        return ingredients;
    }

    public void setIngredients(String ingredients) {
        this.ingredients = ingredients;
    }

    public int getId_line_source() {
        return id_line_source;
    }

    public String getStatus() {
        return status;
    }

    public List<ItemLine> getItems() {
        return items;
    }

    public void setItems(List<ItemLine> items) {
        this.items = items;
    }

    public int getNum_order() {
        return num_order;
    }

    public void setNum_order(int num_order) {
        this.num_order = num_order;
    }

    public String getCaisse() {
        return caisse;
    }

    public void setCaisse(String caisse) {
        this.caisse = caisse;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public int getBipper() {
        return bipper;
    }

    public void setBipper(int bipper) {
        this.bipper = bipper;
    }

    public String getType_order() {
        return type_order;
    }

    public void setType_order(String type_order) {
        this.type_order = type_order;
    }

    public boolean isItem() {
        return item;
    }

    public void setItem(boolean item) {
        this.item = item;
    }
}
