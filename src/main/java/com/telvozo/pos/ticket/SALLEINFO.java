/*
 * Holds a room's id and name, filled by the reader from getSerializerRead and read through
 * getters.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;

/**
 *
 * A room of the restaurant
 */
public class SALLEINFO {

    private int id;
    private String name;

    public SALLEINFO() {
    }

    public static SerializerRead getSerializerRead() {
        return dr -> {
            SALLEINFO bean = new SALLEINFO();
            // A null id column gives -1.
            bean.id = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.name = dr.getString(2);
            return bean;
        };
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
