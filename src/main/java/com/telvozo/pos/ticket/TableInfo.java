/*
 * Holds a table: its id, the id of its room (salle), its number, a type, its x and y position and
 * whether it is available. It is filled by the reader from getSerializerRead or by the short
 * constructor. TicketInfo keeps one to give the order its table number.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;
import java.io.Serializable;

/**
 *
 * A table of a room, drawn at its position
 */
public class TableInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private int salle;
    private int number;
    private String type;
    private double x;
    private double y;
    private boolean available;

    public TableInfo() {
    }

    /**
     * Sets only the id and number; salle stays 0, type stays null, the position stays 0.0 and
     * available stays false.
     */
    public TableInfo(int id, int number) {
        this.id = id;
        this.number = number;
    }

    public static SerializerRead getSerializerRead() {
        return dr -> {
            TableInfo bean = new TableInfo();
            bean.id = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.salle = dr.getInt(2) == null ? -1 : dr.getInt(2);
            bean.number = dr.getInt(3) == null ? -1 : dr.getInt(3);
            bean.type = dr.getString(4);
            bean.x = dr.getDouble(5) == null ? 0.0 : dr.getDouble(5);
            bean.y = dr.getDouble(6) == null ? 0.0 : dr.getDouble(6);
            // True only when column 7 holds 1.
            bean.available = dr.getInt(7) != null && dr.getInt(7) == 1;
            return bean;
        };
    }

    public int getId() {
        return id;
    }

    public int getSalle() {
        return salle;
    }

    public int getNumber() {
        return number;
    }

    public String getType() {
        return type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public boolean isAvailable() {
        return available;
    }
}
