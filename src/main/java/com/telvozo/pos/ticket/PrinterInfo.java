/*
 * Holds one configured printer: an id, a name, an IP address and a type, read from a query row.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;
import java.io.Serializable;

/**
 *
 * A network printer (or the kitchen display, type "ecranSuivi")
 */
public class PrinterInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private String ip;
    private String type;

    public PrinterInfo() {
    }

    public static SerializerRead getSerializerRead() {
        // Columns 1 to 4 map to id, name, ip and type. A null id becomes -1, and the strings stay
        // null when their columns are null.
        return dr -> {
            PrinterInfo bean = new PrinterInfo();
            bean.id = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.name = dr.getString(2);
            bean.ip = dr.getString(3);
            bean.type = dr.getString(4);
            return bean;
        };
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIp() {
        return ip;
    }

    public String getType() {
        return type;
    }
}
