package com.telvozo.data.loader;

import com.telvozo.basic.BasicException;
import java.sql.PreparedStatement;

/**
 * Shared writer for DataParams objects. It must hand the statement to the params object first and
 * only then run its writeValues, because the setters called there need that statement.
 */
public class SerializerWriteParams implements SerializerWrite {

    public static final SerializerWrite INSTANCE = new SerializerWriteParams();

    private SerializerWriteParams() {
    }

    @Override
    public void writeValues(PreparedStatement ps, Object obj) throws BasicException {
        DataParams params = (DataParams) obj;
        params.setStatement(ps);
        params.writeValues();
    }
}
