package com.telvozo.pos.ticket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 *
 * An order: its lines and what the kitchen and the caisse read of it
 */
public class TicketInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String m_sId;
    private Date m_dDate;
    private String m_sActiveCash;
    private UserInfo m_User;
    private String type;
    private TableInfo table;
    private int numero_order;
    private int bipper;
    private int couverts;
    private List<TicketLineInfo> m_aLines;

    public TicketInfo() {
        m_sId = UUID.randomUUID().toString();
        m_dDate = new Date();
        m_aLines = new ArrayList<>();
    }

    public String getId() {
        return m_sId;
    }

    public Date getDate() {
        return m_dDate;
    }

    public void setDate(Date date) {
        m_dDate = date;
    }

    public void setActiveCash(String value) {
        m_sActiveCash = value;
    }

    public void setUser(UserInfo value) {
        m_User = value;
    }

    /** The source of the order: the user who took it, else the cash register */
    public String getCaisse() {
        return m_User == null ? m_sActiveCash : m_User.getName();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public TableInfo getTable() {
        return table;
    }

    public int getNumTable() {
        return table == null ? 0 : table.getNumber();
    }

    public int getNumero_order() {
        return numero_order;
    }

    public void setNumero_order(int numero_order) {
        this.numero_order = numero_order;
    }

    public int getBipper() {
        return bipper;
    }

    public int getCouverts() {
        return couverts;
    }

    public List<TicketLineInfo> getLines() {
        return m_aLines;
    }

    public void setLines(List<TicketLineInfo> lines) {
        m_aLines = lines;
    }

    public double getTotal() {
        double total = 0.0;
        for (TicketLineInfo line : m_aLines) {
            total += line.getPrice() * line.getMultiply();
        }
        return total;
    }
}
