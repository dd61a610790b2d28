/*
 * Runs one SQL text on the Session's connection. prepare opens a statement and lets the
 * SerializerWrite bind the params; list runs the query and maps each row through the
 * SerializerRead; find keeps the first mapped row; exec runs an update and returns its row count.
 * Each call prepares and closes its own statement, so the object holds no open resources between
 * calls.
 */
package com.telvozo.data.loader;

import com.telvozo.basic.BasicException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * A SQL sentence with its parameter writer and its row reader
 */
public class PreparedSentence {

    private final Session m_s;
    private final String m_sentence;
    private final SerializerWrite m_SerWrite;
    private final SerializerRead m_SerRead;

    public PreparedSentence(Session s, String sentence, SerializerWrite serwrite, SerializerRead serread) {
        m_s = s;
        m_sentence = sentence;
        m_SerWrite = serwrite;
        m_SerRead = serread;
    }

    public PreparedSentence(Session s, String sentence, SerializerWrite serwrite) {
        this(s, sentence, serwrite, null);
    }

    /**
     * Closes the statement itself when binding fails, because the caller only receives it on
     * success. A null writer or null params leaves every placeholder unbound.
     */
    private PreparedStatement prepare(Object params) throws SQLException, BasicException {
        PreparedStatement ps = m_s.getConnection().prepareStatement(m_sentence);
        if (m_SerWrite != null && params != null) {
            try {
                m_SerWrite.writeValues(ps, params);
            } catch (BasicException e) {
                ps.close();
                throw e;
            }
        }
        return ps;
    }

    public Object find(Object params) throws BasicException {
        List l = list(params);
        // Null means no row was found, for example no matching permission; it also results when
        // the first row maps to null.
        return l.isEmpty() ? null : l.get(0);
    }

    public Object find() throws BasicException {
        return find(null);
    }

    public List list() throws BasicException {
        return list(null);
    }

    public List list(Object params) throws BasicException {
        try (PreparedStatement ps = prepare(params); ResultSet rs = ps.executeQuery()) {
            List l = new ArrayList();
            DataRead dr = new DataRead(rs);
            while (rs.next()) {
                l.add(m_SerRead.readValues(dr));
            }
            return l;
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }

    public int exec(Object params) throws BasicException {
        try (PreparedStatement ps = prepare(params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new BasicException(e);
        }
    }

    public int exec() throws BasicException {
        return exec(null);
    }
}
