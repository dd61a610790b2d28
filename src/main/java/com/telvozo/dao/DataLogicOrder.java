/*
 * Reads the call centre's pending orders and the tickets paid today, and creates, reads and marks
 * credit notes, all through the session given to init. Ticket reads reuse the SELECT text and
 * reader of DataLogicSales, and getTicketsPaidToday builds its own DataLogicSales on the same
 * session to load each ticket's lines. A credit note is written in two steps: the insert yields
 * its id, then the code made from that id is stored.
 */
package com.telvozo.dao;

import com.telvozo.basic.BasicException;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.data.loader.DataParams;
import com.telvozo.data.loader.PreparedSentence;
import com.telvozo.data.loader.SerializerWriteParams;
import com.telvozo.data.loader.SerializerWriteString;
import com.telvozo.data.loader.Session;
import com.telvozo.pos.forms.BeanFactoryDataSingle;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketLineInfo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

/**
 *
 * The orders of the call centre and the credit notes
 */
public class DataLogicOrder extends BeanFactoryDataSingle {

    protected Session s;

    @Override
    public void init(Session s) {
        this.s = s;
    }

    /** The pending orders taken by the call centre's caisses for this one */
    public List<TicketInfo> loadTicketCallCenter() throws BasicException {
        // The filter is appended straight after SELECT_TICKET; the oldest orders come first.
        return new PreparedSentence(s, DataLogicSales.SELECT_TICKET + "WHERE T.STATUS = 'pending' AND T.SERVEUR = 0 ORDER BY T.DATE_TICKET",
                null, DataLogicSales.getTicketRead()).list();
    }

    /** Stores a new credit note, its code made from its id */
    public TicketAvoir addTicketAvoir(double amount, Date dateExpire) throws BasicException {
        Date now = new Date();
        // USED starts at 0, so getTicketAvoir finds the note until it is marked used or expires.
        int id = s.insert("INSERT INTO TICKETS_AVOIR (AMOUNT, DATE_CREATION, DATE_EXPIRE, USED) VALUES (?, ?, ?, 0)", amount,
                new Timestamp(now.getTime()), new Timestamp(dateExpire.getTime()));
        // e.g. id 42 gives AV00000042; an id of more than eight digits only makes the code longer.
        final String code = String.format("AV%08d", id);
        final int idAvoir = id;
        new PreparedSentence(s, "UPDATE TICKETS_AVOIR SET CODE = ? WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setString(1, code);
                setInt(2, idAvoir);
            }});
        // The note is built from the values in hand rather than read back from the table.
        return new TicketAvoir(id, code, amount, now, dateExpire, false);
    }

    public void updateTicketAvoir(final TicketAvoir avoir) throws BasicException {
        new PreparedSentence(s, "UPDATE TICKETS_AVOIR SET USED = ? WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setBoolean(1, avoir.isUsed());
                setInt(2, avoir.getId());
            }});
    }

    /** The credit note of the code if it is unused and not expired, else null */
    public TicketAvoir getTicketAvoir(String code) throws BasicException {
        // Validity is checked against the database clock through NOW(), not the caisse's own
        // clock.
        return (TicketAvoir) new PreparedSentence(s, "SELECT ID, CODE, AMOUNT, DATE_CREATION, DATE_EXPIRE, USED FROM TICKETS_AVOIR "
                + "WHERE CODE = ? AND USED = 0 AND DATE_EXPIRE >= NOW()", SerializerWriteString.INSTANCE, TicketAvoir.getSerializerRead()).find(code);
    }

    /** The tickets paid today, the latest first, with all their lines at their full amounts */
    public List<TicketInfo> getTicketsPaidToday() throws BasicException {
        DataLogicSales dlSales = new DataLogicSales();
        // The helper needs this session before getTicketLine can run.
        dlSales.init(s);
        // CURDATE() starts the day at midnight by the database clock.
        List<TicketInfo> tickets = new PreparedSentence(s, DataLogicSales.SELECT_TICKET + "WHERE T.STATUS = 'paid' AND T.DATE_TICKET >= CURDATE() "
                + "ORDER BY T.DATE_TICKET DESC", null, DataLogicSales.getTicketRead()).list();
        for (TicketInfo ticket : tickets) {
            List<TicketLineInfo> lines = dlSales.getTicketLine(ticket.getId());
            for (TicketLineInfo line : lines) {
                // With no unit marked paid, each line's amount counts whole wherever paid units
                // are deducted.
                line.setUnits_paid(0.0);
            }
            ticket.setLines(lines);
        }
        return tickets;
    }
}
