/*
 * Holds one row of the kitchen display as ready-to-show values. Every field is final and set only
 * by the constructor, with values such as the order number, remaining time and bipper already
 * passed as strings. finished remains a boolean and color is kept as a string.
 */
package com.telvozo.pos.ticket;

/**
 *
 * A row of the kitchen display table
 */
public class OrderKitchenView {

    private final String num_order;
    private final String remaining_time;
    private final String type_order;
    private final String bipper;
    private final String item;
    private final String supplements;
    private final String caisse;
    private final boolean finished;
    private final String color;

    /**
     * Arguments go straight into the fields in order. Nothing is formatted or checked here, so the
     * caller must pass display-ready text.
     */
    public OrderKitchenView(String num_order, String remaining_time, String type_order, String bipper, String item,
            String supplements, String caisse, boolean finished, String color) {
        this.num_order = num_order;
        this.remaining_time = remaining_time;
        this.type_order = type_order;
        this.bipper = bipper;
        this.item = item;
        this.supplements = supplements;
        this.caisse = caisse;
        this.finished = finished;
        this.color = color;
    }

    public String getNum_order() {
        return num_order;
    }

    public String getRemaining_time() {
        return remaining_time;
    }

    public String getType_order() {
        return type_order;
    }

    public String getBipper() {
        return bipper;
    }

    public String getItem() {
        return item;
    }

    public String getSupplements() {
        return supplements;
    }

    public String getCaisse() {
        return caisse;
    }

    public boolean getFinished() {
        return finished;
    }

    public String getColor() {
        return color;
    }
}
