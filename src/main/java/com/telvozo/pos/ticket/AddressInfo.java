/*
 * Holds one stored address of a customer with its latitude and longitude, built from a query row
 * by the reader that getSerializerRead returns.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;
import java.io.Serializable;

/**
 *
 * An address of a customer, with its coordinates
 */
public class AddressInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private int customer;
    private String address;
    private String zipCode;
    private String city;
    /**
     * Latitude and longitude both become 0.0 when the column is null, so a missing coordinate
     * reads the same as a real zero.
     */
    private double lat;
    private double lon;

    public AddressInfo() {
    }

    public static SerializerRead getSerializerRead() {
        // Columns are read by position 1 to 7: id, customer, address, zip code, city, latitude,
        // longitude. A null id or customer becomes -1, and string columns stay null when empty.
        return dr -> {
            AddressInfo bean = new AddressInfo();
            bean.id = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.customer = dr.getInt(2) == null ? -1 : dr.getInt(2);
            bean.address = dr.getString(3);
            bean.zipCode = dr.getString(4);
            bean.city = dr.getString(5);
            bean.lat = dr.getDouble(6) == null ? 0.0 : dr.getDouble(6);
            bean.lon = dr.getDouble(7) == null ? 0.0 : dr.getDouble(7);
            return bean;
        };
    }

    public int getId() {
        return id;
    }

    public int getCustomer() {
        return customer;
    }

    public String getAddress() {
        return address;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
