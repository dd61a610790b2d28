/*
 * Keeps one JDBC connection, opened from the stored URL and credentials in autocommit mode.
 * getConnection reopens it when it is null or fails a two-second validity check, so calling
 * getConnection after close reconnects. insert binds positional values and returns the first
 * generated key. PreparedSentence also gets its connection here.
 */
package com.telvozo.data.loader;

import com.telvozo.basic.BasicException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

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
        // With autocommit on, each statement commits by itself, since nothing in this class
        // commits.
        m_c.setAutoCommit(true);
    }

    public Connection getConnection() throws SQLException {
        if (m_c == null || !m_c.isValid(2)) {
            connect();
        }
        return m_c;
    }

    /** Inserts a row with the values given (null for NULL) and gives the key generated for it, -1 when there is none */
    public int insert(String sentence, Object... values) throws BasicException {
        try (PreparedStatement pstmt = getConnection().prepareStatement(sentence, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1, so values[0] binds the first placeholder.
                pstmt.setObject(i + 1, values[i]);
            }
            pstmt.executeUpdate();
            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                return rs.next() ? rs.getInt(1) : -1;
            }
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }

    public void close() {
        try {
            if (m_c != null) {
                m_c.close();
            }
        } catch (SQLException e) {
        }
        // Cleared even when close threw, so the next getConnection opens a fresh connection.
        m_c = null;
    }
}
