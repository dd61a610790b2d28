/*
 * Binds query parameters through an anonymous subclass. SerializerWriteParams first hands it the
 * PreparedStatement through setStatement, then calls writeValues, whose body calls the typed
 * setters. Each setter goes through set, which binds SQL NULL for a null value and otherwise binds
 * the value with its SQL type.
 */
package com.telvozo.data.loader;

import com.telvozo.basic.BasicException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 *
 * Parameters written by an anonymous subclass in writeValues(), null values included
 */
public abstract class DataParams {

    /**
     * Precondition: setStatement must run before writeValues, because every setter uses this
     * field.
     */
    private PreparedStatement ps;

    public abstract void writeValues() throws BasicException;

    void setStatement(PreparedStatement ps) {
        this.ps = ps;
    }

    private void set(int paramIndex, Object value, int sqlType) throws BasicException {
        try {
            if (value == null) {
                ps.setNull(paramIndex, sqlType);
            } else {
                ps.setObject(paramIndex, value, sqlType);
            }
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }

    public void setInt(int paramIndex, Integer iValue) throws BasicException {
        set(paramIndex, iValue, Types.INTEGER);
    }

    public void setString(int paramIndex, String sValue) throws BasicException {
        set(paramIndex, sValue, Types.VARCHAR);
    }

    public void setDouble(int paramIndex, Double dValue) throws BasicException {
        set(paramIndex, dValue, Types.DOUBLE);
    }

    public void setBoolean(int paramIndex, Boolean bValue) throws BasicException {
        set(paramIndex, bValue, Types.BOOLEAN);
    }

    /**
     * Converts to java.sql.Timestamp through epoch milliseconds and keeps null as null, so a
     * missing date is bound as SQL NULL.
     */
    public void setTimestamp(int paramIndex, Date dValue) throws BasicException {
        set(paramIndex, dValue == null ? null : new Timestamp(dValue.getTime()), Types.TIMESTAMP);
    }
}
