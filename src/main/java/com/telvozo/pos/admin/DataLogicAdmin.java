/*
 * Checks whether a user holds a permission code by looking for a PERMISSIONS row that matches
 * both. init must supply the Session before any check runs.
 */
package com.telvozo.pos.admin;

import com.telvozo.basic.BasicException;
import com.telvozo.data.loader.DataParams;
import com.telvozo.data.loader.PreparedSentence;
import com.telvozo.data.loader.SerializerWriteParams;
import com.telvozo.data.loader.Session;
import com.telvozo.pos.forms.BeanFactoryDataSingle;

/**
 *
 * The users' permissions: "0" cash drawer, "2" discount, "3" cancel
 */
public class DataLogicAdmin extends BeanFactoryDataSingle {

    protected Session s;

    @Override
    public void init(Session s) {
        this.s = s;
    }

    public boolean hasPermission(final String user, final String code) throws BasicException {
        // Any matching row makes find return a non-null code, so the answer is true; no row gives
        // null and therefore false.
        return new PreparedSentence(s, "SELECT CODE FROM PERMISSIONS WHERE PEOPLE = ? AND CODE = ?",
                SerializerWriteParams.INSTANCE, dr -> dr.getString(1)).find(new DataParams() { public void writeValues() throws BasicException {
                setString(1, user);
                setString(2, code);
            }}) != null;
    }
}
