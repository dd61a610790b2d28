package com.telvozo.dao;

import com.telvozo.basic.BasicException;
import com.telvozo.data.loader.PreparedSentence;
import com.telvozo.data.loader.SerializerWriteInteger;
import com.telvozo.data.loader.Session;
import com.telvozo.pos.customers.CustomerInfoExt;
import com.telvozo.pos.forms.BeanFactoryDataSingle;
import com.telvozo.pos.ticket.AddressInfo;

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
}
