/*
 * An immutable pair of a user id and a name, both set once in the constructor.
 */
package com.telvozo.pos.ticket;

import java.io.Serializable;

public class UserInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String m_sId;
    private String m_sName;

    public UserInfo(String id, String name) {
        m_sId = id;
        m_sName = name;
    }

    public String getId() {
        return m_sId;
    }

    public String getName() {
        return m_sName;
    }
}
