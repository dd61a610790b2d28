package com.telvozo.data.loader;

import com.telvozo.basic.BasicException;
import java.sql.PreparedStatement;

/**
 * Binds one parameter object onto a prepared statement before PreparedSentence runs it.
 */
public interface SerializerWrite {

    public void writeValues(PreparedStatement ps, Object obj) throws BasicException;
}
