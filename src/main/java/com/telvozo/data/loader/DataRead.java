/*
 * Reads the columns of a row that the caller has positioned in a ResultSet, returning boxed
 * values. The primitive getters give 0 or false for SQL NULL, so each numeric or boolean read
 * checks wasNull and returns null instead. PreparedSentence.list creates one per query and
 * advances the rows itself.
 */
package com.telvozo.data.loader;

import com.telvozo.basic.BasicException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 *
 * Reads the columns of the current row (1-based), null for SQL NULL
 */
public class DataRead {

    private final ResultSet m_rs;

    public DataRead(ResultSet rs) {
        m_rs = rs;
    }

    public Integer getInt(int columnIndex) throws BasicException {
        try {
            int iValue = m_rs.getInt(columnIndex);
            // wasNull refers to the most recent getter call, so it must come right after getInt;
            // for example, a NULL column reads as 0 but is returned as null.
            return m_rs.wasNull() ? null : iValue;
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }

    public String getString(int columnIndex) throws BasicException {
        try {
            return m_rs.getString(columnIndex);
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }

    public Double getDouble(int columnIndex) throws BasicException {
        try {
            double dValue = m_rs.getDouble(columnIndex);
            return m_rs.wasNull() ? null : dValue;
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }

    public Boolean getBoolean(int columnIndex) throws BasicException {
        try {
            boolean bValue = m_rs.getBoolean(columnIndex);
            return m_rs.wasNull() ? null : bValue;
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }

    public Date getTimestamp(int columnIndex) throws BasicException {
        try {
            java.sql.Timestamp ts = m_rs.getTimestamp(columnIndex);
            // Copies the value into a plain java.util.Date through its milliseconds, so callers
            // never receive a Timestamp.
            return ts == null ? null : new Date(ts.getTime());
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }
}
