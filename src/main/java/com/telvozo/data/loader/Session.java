package com.telvozo.data.loader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 *
 * The connection of the application to its database
 */
public class Session {

    private final String m_sUrl;
    private final String m_sUser;
    private final String m_sPassword;
    private Connection m_c;

    public Session(String url, String user, String password) throws SQLException {
        m_sUrl = url;
        m_sUser = user;
        m_sPassword = password;
        connect();
    }

    private void connect() throws SQLException {
        m_c = DriverManager.getConnection(m_sUrl, m_sUser, m_sPassword);
        m_c.setAutoCommit(true);
    }

    public Connection getConnection() throws SQLException {
        if (m_c == null || !m_c.isValid(2)) {
            connect();
        }
        return m_c;
    }

    public void close() {
        try {
            if (m_c != null) {
                m_c.close();
            }
        } catch (SQLException e) {
        }
        m_c = null;
    }
}
