/*
 * Immutable record of a logged-in person, holding the id, name and role built from the PEOPLE row
 * by JRootApp.login.
 */
package com.telvozo.pos.forms;

import com.telvozo.pos.ticket.UserInfo;

/**
 *
 * The user logged in with his PIN
 */
public class AppUser {

    private final String m_sId;
    private final String m_sName;
    private final String m_sRole;

    public AppUser(String id, String name, String role) {
        m_sId = id;
        m_sName = name;
        m_sRole = role;
    }

    public String getId() {
        return m_sId;
    }

    public String getName() {
        return m_sName;
    }

    public String getRole() {
        return m_sRole;
    }

    /**
     * Builds a new UserInfo on every call from the id and name only; the role is not carried over.
     */
    public UserInfo getUserInfo() {
        return new UserInfo(m_sId, m_sName);
    }
}
