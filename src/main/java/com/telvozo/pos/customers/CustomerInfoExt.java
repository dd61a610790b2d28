/*
 * Holds one customer's id, name and phone, filled from a query row by the reader that
 * getSerializerRead returns.
 */
package com.telvozo.pos.customers;

import com.telvozo.data.loader.SerializerRead;
import java.io.Serializable;

/**
 *
 * A customer
 */
public class CustomerInfoExt implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private String name;
    private String phone;

    public CustomerInfoExt() {
    }

    public CustomerInfoExt(int id, String name, String phone) {
        this.id = id;
        this.name = name;
        this.phone = phone;
    }

    public static SerializerRead getSerializerRead() {
        return dr -> {
            CustomerInfoExt bean = new CustomerInfoExt();
            // Columns must come in the order id, name, phone. A NULL id becomes -1, the same value
            // the caisse treats as no customer.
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
