/*
 * Holds a tax's id, name and rate, read from a result row by the reader from getSerializerRead.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;
import java.io.Serializable;

/**
 *
 * A tax and its rate (a fraction: 0.10 for 10 %)
 */
public class TaxInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private double rate;

    public TaxInfo() {
    }

    public static SerializerRead getSerializerRead() {
        return dr -> {
            TaxInfo bean = new TaxInfo();
            bean.id = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.name = dr.getString(2);
            // A null rate column gives 0.0, so the tax adds nothing; TicketInfoBuilder passes this
            // rate into each product line it builds.
            bean.rate = dr.getDouble(3) == null ? 0.0 : dr.getDouble(3);
            return bean;
        };
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getRate() {
        return rate;
    }
}
