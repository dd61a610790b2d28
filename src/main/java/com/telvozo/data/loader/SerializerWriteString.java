package com.telvozo.data.loader;

import com.telvozo.basic.BasicException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Shared, stateless writer that casts the parameter object to String and binds it to the first
 * placeholder. A non-String fails the cast, and SQL errors become BasicException.
 */
public class SerializerWriteString implements SerializerWrite {

    public static final SerializerWrite INSTANCE = new SerializerWriteString();

    private SerializerWriteString() {
    }

    @Override
    public void writeValues(PreparedStatement ps, Object obj) throws BasicException {
        try {
            ps.setString(1, (String) obj);
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }
}
