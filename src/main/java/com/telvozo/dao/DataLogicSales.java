package com.telvozo.dao;

import com.telvozo.data.loader.Session;
import com.telvozo.pos.forms.BeanFactoryDataSingle;

/**
 *
 * The sales: catalogue, tickets and payments
 */
public class DataLogicSales extends BeanFactoryDataSingle {

    protected Session s;

    @Override
    public void init(Session s) {
        this.s = s;
    }
}
