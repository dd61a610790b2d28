/*
 * Holds one course of a menu: an id, a name, its index within the menu and a web reference, read
 * from a query row.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;

/**
 *
 * A course of a menu
 */
public class CarteOrderInfo {

    private int id;
    private String name;
    private int index_carte;
    private String ref_web;

    public CarteOrderInfo() {
    }

    public static SerializerRead getSerializerRead() {
        // Columns 1 to 4 map to id, name, index_carte and ref_web. A null integer becomes -1 and a
        // null string stays null.
        return dr -> {
            CarteOrderInfo bean = new CarteOrderInfo();
            bean.id = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.name = dr.getString(2);
            bean.index_carte = dr.getInt(3) == null ? -1 : dr.getInt(3);
            bean.ref_web = dr.getString(4);
            return bean;
        };
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIndex_carte() {
        return index_carte;
    }

    public String getRef_web() {
        return ref_web;
    }
}
