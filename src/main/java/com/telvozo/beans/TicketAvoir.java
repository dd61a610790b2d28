/*
 * Holds one credit note as a serializable value: its id, code, amount, creation and expiry
 * timestamps and a used flag. getSerializerRead builds one from a result row by column position.
 * After construction, setUsed is the only setter, so the used flag is the only field that can
 * change.
 */
package com.telvozo.beans;

import com.telvozo.data.loader.SerializerRead;
import java.io.Serializable;
import java.util.Date;

/**
 *
 * A credit note: its code, its amount, its expiry and whether it was used
 */
public class TicketAvoir implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private String code;
    private double amount;
    private Date dateCreation;
    private Date dateExpire;
    private boolean used;

    public TicketAvoir(int id, String code, double amount, Date dateCreation, Date dateExpire, boolean used) {
        this.id = id;
        this.code = code;
        this.amount = amount;
        this.dateCreation = dateCreation;
        this.dateExpire = dateExpire;
        this.used = used;
    }

    public static SerializerRead getSerializerRead() {
        // Columns 1 to 6 are read in constructor order. Column 6 is an int, and only the value 1
        // counts as used; 0 or any other value gives an unused note.
        return dr -> new TicketAvoir(dr.getInt(1), dr.getString(2), dr.getDouble(3), dr.getTimestamp(4), dr.getTimestamp(5), dr.getInt(6) == 1);
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    public double getAmount() {
        return amount;
    }

    public Date getDateCreation() {
        return dateCreation;
    }

    public Date getDateExpire() {
        return dateExpire;
    }

    public boolean isUsed() {
        return used;
    }

    public void setUsed(boolean used) {
        this.used = used;
    }
}
