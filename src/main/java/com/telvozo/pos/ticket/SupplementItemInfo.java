/*
 * Holds one option item or ingredient: its id, the id of its group, its name, price, path and web
 * reference. The reader from getSerializerRead fills it from columns 1 to 6. There are no setters,
 * so a bean built with the public constructor keeps its default values.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;
import java.io.Serializable;

/**
 *
 * An item of an option group, or an ingredient of a product
 */
public class SupplementItemInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int iD;
    private int id_supplement;
    private String name;
    private double price;
    private String path;
    private String ref_web;

    public SupplementItemInfo() {
    }

    public static SerializerRead getSerializerRead() {
        return dr -> {
            SupplementItemInfo bean = new SupplementItemInfo();
            // A null id becomes -1 and a null price becomes 0.0, so a free item and one with no
            // stored price read the same.
            bean.iD = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.id_supplement = dr.getInt(2) == null ? -1 : dr.getInt(2);
            bean.name = dr.getString(3);
            bean.price = dr.getDouble(4) == null ? 0.0 : dr.getDouble(4);
            bean.path = dr.getString(5);
            bean.ref_web = dr.getString(6);
            return bean;
        };
    }

    public int getiD() {
        return iD;
    }

    public int getId_supplement() {
        return id_supplement;
    }

    public String getName() {
        return name;
    }

    public double getPrice() {
        return price;
    }

    public String getPath() {
        return path;
    }

    public String getRef_web() {
        return ref_web;
    }
}
