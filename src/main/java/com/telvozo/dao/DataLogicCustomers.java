/*
 * Reads and adds customers and their addresses through the session given to init, which must run
 * before any other call. Each query is a PreparedSentence pairing a writer for its parameters with
 * the bean's own reader. The two inserts take the id of the new row and read that row back, so
 * callers get what was stored.
 */
package com.telvozo.dao;

import com.telvozo.basic.BasicException;
import com.telvozo.data.loader.DataParams;
import com.telvozo.data.loader.PreparedSentence;
import com.telvozo.data.loader.SerializerWriteInteger;
import com.telvozo.data.loader.SerializerWriteParams;
import com.telvozo.data.loader.Session;
import com.telvozo.pos.customers.CustomerInfoExt;
import com.telvozo.pos.forms.BeanFactoryDataSingle;
import com.telvozo.pos.ticket.AddressInfo;
import java.util.List;

/**
 *
 * The customers and their addresses
 */
public class DataLogicCustomers extends BeanFactoryDataSingle {

    protected Session s;

    @Override
    public void init(Session s) {
        this.s = s;
    }

    public CustomerInfoExt getCustomersID(int id) throws BasicException {
        return (CustomerInfoExt) new PreparedSentence(s, "SELECT ID, NAME, PHONE FROM CUSTOMERS WHERE ID = ?",
                SerializerWriteInteger.INSTANCE, CustomerInfoExt.getSerializerRead()).find(id);
    }

    public AddressInfo getAddressID(int id) throws BasicException {
        return (AddressInfo) new PreparedSentence(s, "SELECT ID, CUSTOMER, ADDRESS, ZIPCODE, CITY, LAT, LON FROM ADDRESSES WHERE ID = ?",
                SerializerWriteInteger.INSTANCE, AddressInfo.getSerializerRead()).find(id);
    }

    /** The customers whose name or phone holds the text */
    public List<CustomerInfoExt> searchCustomers(String text) throws BasicException {
        // The same text fills both placeholders and is wrapped in % by the SQL, so it matches
        // anywhere in the name or phone, and any % or _ it holds acts as a wildcard.
        return new PreparedSentence(s, "SELECT ID, NAME, PHONE FROM CUSTOMERS WHERE NAME LIKE CONCAT('%', ?, '%') OR PHONE LIKE CONCAT('%', ?, '%') ORDER BY NAME",
                SerializerWriteParams.INSTANCE, CustomerInfoExt.getSerializerRead()).list(new DataParams() { public void writeValues() throws BasicException {
                setString(1, text);
                setString(2, text);
            }});
    }

    public List<AddressInfo> getAddresses(int customer) throws BasicException {
        // Highest id first.
        return new PreparedSentence(s, "SELECT ID, CUSTOMER, ADDRESS, ZIPCODE, CITY, LAT, LON FROM ADDRESSES WHERE CUSTOMER = ? ORDER BY ID DESC",
                SerializerWriteInteger.INSTANCE, AddressInfo.getSerializerRead()).list(customer);
    }

    public CustomerInfoExt addCustomer(String name, String phone) throws BasicException {
        // The result of s.insert is used as the new row's id and read back through getCustomersID.
        return getCustomersID(s.insert("INSERT INTO CUSTOMERS (NAME, PHONE) VALUES (?, ?)", name, phone));
    }

    public AddressInfo addAddress(int customer, String address, String zipCode, String city, double lat, double lon) throws BasicException {
        // Coordinates are stored as given, with the address read back by its new id.
        return getAddressID(s.insert("INSERT INTO ADDRESSES (CUSTOMER, ADDRESS, ZIPCODE, CITY, LAT, LON) VALUES (?, ?, ?, ?, ?, ?)",
                customer, address, zipCode, city, lat, lon));
    }
}
