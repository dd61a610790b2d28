/*
 * Builds a kitchen-display order from one query row through a positional reader and exposes its
 * fields read-only, except the lines, which are attached afterwards with setLines. The reader maps
 * columns 1 to 13 in a fixed order, so the query that feeds it must select the columns in exactly
 * that order.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 *
 * An order shown on the kitchen display
 */
public class TicketKitchen {

    private int id;
    private double total;
    private String type_order;
    private Date created;
    private String caisse;
    private int num_order;
    private int num_table;
    private int bipper;
    private int couverts;
    private boolean finished;
    private Date date_order;
    private String status;
    private String id_ticket;
    private List<LineKitchen> lines = new ArrayList<>();

    public static SerializerRead getSerializerRead() {
        // Each call returns a new reader, and every row it reads makes a fresh ticket whose lines
        // list starts empty.
        return dr -> {
            TicketKitchen ticket = new TicketKitchen();
            ticket.id = dr.getInt(1);
            // Nullable numeric columns fall back to zero: a null total gives 0.0, and a null
            // order, table, bipper or covers number gives 0.
            ticket.total = dr.getDouble(2) == null ? 0.0 : dr.getDouble(2);
            ticket.type_order = dr.getString(3);
            ticket.created = dr.getTimestamp(4);
            ticket.caisse = dr.getString(5);
            ticket.num_order = dr.getInt(6) == null ? 0 : dr.getInt(6);
            ticket.num_table = dr.getInt(7) == null ? 0 : dr.getInt(7);
            ticket.bipper = dr.getInt(8) == null ? 0 : dr.getInt(8);
            ticket.couverts = dr.getInt(9) == null ? 0 : dr.getInt(9);
            // The column is an integer flag, and only the value 1 counts as finished, so 0, 2 or
            // any other value reads as not finished.
            ticket.finished = dr.getInt(10) == 1;
            ticket.date_order = dr.getTimestamp(11);
            ticket.status = dr.getString(12);
            ticket.id_ticket = dr.getString(13);
            return ticket;
        };
    }

    public int getId() {
        return id;
    }

    public double getTotal() {
        return total;
    }

    public String getType_order() {
        return type_order;
    }

    public Date getCreated() {
        return created;
    }

    public String getCaisse() {
        return caisse;
    }

    public int getNum_order() {
        return num_order;
    }

    public int getNum_table() {
        return num_table;
    }

    public int getBipper() {
        return bipper;
    }

    public int getCouverts() {
        return couverts;
    }

    public boolean isFinished() {
        return finished;
    }

    public Date getDate_order() {
        return date_order;
    }

    public String getStatus() {
        return status;
    }

    public String getId_ticket() {
        return id_ticket;
    }

    public List<LineKitchen> getLines() {
        return lines;
    }

    /**
     * The given list is stored as is, not copied, so later changes to that list show up in the
     * ticket.
     */
    public void setLines(List<LineKitchen> lines) {
        this.lines = lines;
    }
}
