package com.telvozo.data.loader;

import com.telvozo.basic.BasicException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Shared, stateless writer that casts the parameter object to Integer and binds it as the only,
 * first placeholder. A non-Integer fails the cast, and SQL errors are rethrown as BasicException.
 */
public class SerializerWriteInteger implements SerializerWrite {

    public static final SerializerWrite INSTANCE = new SerializerWriteInteger();

    private SerializerWriteInteger() {
    }

    @Override
    public void writeValues(PreparedStatement ps, Object obj) throws BasicException {
        try {
            ps.setInt(1, (Integer) obj);
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }
}
