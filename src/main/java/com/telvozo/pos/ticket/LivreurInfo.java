/*
 * Holds one delivery driver, with an id, a name and a phone number. It is built either directly by
 * the three-argument constructor or from a query row by getSerializerRead.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;
import java.io.Serializable;

/**
 *
 * A delivery driver
 */
public class LivreurInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private String phone;

    public LivreurInfo() {
    }

    /**
     * Builds a driver from values in code. The reader instead uses the empty constructor and sets
     * the fields itself.
     */
    public LivreurInfo(int id, String name, String phone) {
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    public static SerializerRead getSerializerRead() {
        // Columns 1 to 3 map to id, name and phone. A null id becomes -1.
        return dr -> {
            LivreurInfo bean = new LivreurInfo();
            bean.id = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.name = dr.getString(2);
            bean.phone = dr.getString(3);
            return bean;
        };
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }
}
