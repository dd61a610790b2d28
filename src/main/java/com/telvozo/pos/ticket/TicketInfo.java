/*
 * Holds one order: its id and dates, cash register and user, status, type and table, counters,
 * lines, discount, payments and delivery details. Totals are computed on demand from the lines,
 * and every total leaves out lines marked next. getRealTotal keeps only the unpaid share of each
 * line, discountOf applies the order discount to a given total, and getTotal, getFullTotal and the
 * print methods build on those two. clone makes a full copy by serializing the order and reading
 * it back.
 */
package com.telvozo.pos.ticket;

import com.telvozo.format.Formats;
import com.telvozo.pos.customers.CustomerInfoExt;
import com.telvozo.pos.payment.PaymentInfo;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 *
 * An order: its lines, its discount, its payments, and where and for whom it is made
 */
public class TicketInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    private String m_sId;
    private Date m_dDate;
    private Date lastUpdate;
    private String m_sActiveCash;
    private UserInfo m_User;
    private String status;
    private String type;
    private TableInfo table;
    /**
     * Starts at -1 until setOldTable is called.
     */
    private int oldTable = -1;
    private int numero_order;
    private int bipper;
    private int couverts;
    private List<TicketLineInfo> m_aLines;
    private double discount;
    private String typeDiscount;
    private List<PaymentInfo> payments;
    /**
     * Stored flag that isHasNext returns only when no line is marked next.
     */
    private boolean hasNext = false;
    private double totalOrder;
    private CustomerInfoExt customer;
    private int address = -1;
    private LivreurInfo livreur;
    private String tempsLv;
    private String modePayment;

    public TicketInfo() {
        // Each new order gets a fresh random id; TicketInfoBuilder replaces it with the id from a
        // T record.
        m_sId = UUID.randomUUID().toString();
        m_dDate = new Date();
        m_aLines = new ArrayList<>();
        payments = new ArrayList<>();
    }

    /** A copy of the whole order, for the printers and the kitchen display */
    @Override
    public Object clone() {
        // Writes the order and everything it references to a byte array and reads it back, so the
        // copy shares no lines, payments or customer with this order. Deserialization does not run
        // the constructor, so the copy keeps this order's id and date. Writing fails if it reaches
        // any object that is not serializable, and that failure comes out as an
        // IllegalStateException.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(this);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return m_sId;
    }

    public void setId(String id) {
        m_sId = id;
    }

    public Date getDate() {
        return m_dDate;
    }

    public void setDate(Date date) {
        m_dDate = date;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public String getActiveCash() {
        return m_sActiveCash;
    }

    public void setActiveCash(String value) {
        m_sActiveCash = value;
    }

    public UserInfo getUser() {
        return m_User;
    }

    public void setUser(UserInfo value) {
        m_User = value;
    }

    /** The source of the order: the user who took it, else the cash register */
    public String getCaisse() {
        // With no user set, as when TicketInfoBuilder runs without a user view, this gives the
        // active cash value instead.
        return m_User == null ? m_sActiveCash : m_User.getName();
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public void setTable(TableInfo table) {
        this.table = table;
    }

    public int getNumTable() {
        // 0 when no table is set.
        return table == null ? 0 : table.getNumber();
    }

    public int getOldTable() {
        return oldTable;
    }

    public void setOldTable(int oldTable) {
        this.oldTable = oldTable;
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

    public void setBipper(int bipper) {
        this.bipper = bipper;
    }

    public int getCouverts() {
        return couverts;
    }

    public void setCouverts(int couverts) {
        this.couverts = couverts;
    }

    public List<TicketLineInfo> getLines() {
        return m_aLines;
    }

    public void setLines(List<TicketLineInfo> lines) {
        m_aLines = lines;
    }

    public TicketLineInfo getLine(int index) {
        return m_aLines.get(index);
    }

    public void setLine(int index, TicketLineInfo line) {
        m_aLines.set(index, line);
    }

    public void addLine(TicketLineInfo line) {
        m_aLines.add(line);
    }

    public int getLinesCount() {
        return m_aLines.size();
    }

    /** The lines that can be paid apart */
    public int getLineSize() {
        int size = 0;
        for (TicketLineInfo line : m_aLines) {
            if (!line.isNext()) {
                size++;
            }
        }
        return size;
    }

    public int getLinesNotPaidCount() {
        int count = 0;
        for (TicketLineInfo line : m_aLines) {
            if (!line.isNext() && !line.isPaid()) {
                count++;
            }
        }
        return count;
    }

    public int getLinesNoPaidCount() {
        // Gives the same count as getLinesNotPaidCount.
        return getLinesNotPaidCount();
    }

    public boolean isHasNext() {
        // Any line marked next makes this true whatever the stored flag says, so setHasNext(false)
        // cannot hide such a line.
        for (TicketLineInfo line : m_aLines) {
            if (line.isNext()) {
                return true;
            }
        }
        return hasNext;
    }

    public void setHasNext(boolean hasNext) {
        this.hasNext = hasNext;
    }

    /** The order discount: a percentage when its type is "pourcentage", else an amount */
    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public String getTypeDiscount() {
        return typeDiscount;
    }

    public void setTypeDiscount(String typeDiscount) {
        this.typeDiscount = typeDiscount;
    }

    /** The amount still due on the lines, before the order discount */
    public double getRealTotal() {
        double total = 0.0;
        for (TicketLineInfo line : m_aLines) {
            // Lines with multiply 0 are skipped, which also keeps the division below from dividing
            // by zero.
            if (!line.isNext() && line.getMultiply() != 0) {
                // Keeps the unpaid share of the line value: with value 12.0, multiply 3 and
                // units_paid 1, the line adds 12.0 * 2 / 3 = 8.0, and a fully paid line adds 0.
                total += line.getValue() * (line.getMultiply() - line.getUnits_paid()) / line.getMultiply();
            }
        }
        return total;
    }

    /** The amount of the order discount */
    public double getDiscountAmount() {
        return discountOf(getRealTotal());
    }

    /** The order discount on the amount given: a percentage of it, or the amount of the discount at most the amount */
    private double discountOf(double total) {
        // Any type other than "pourcentage", null included, is treated as an amount. With a total
        // of 50.0 and a discount of 10, the percentage branch gives 5.0. As an amount, a discount
        // of 8 on a total of 5.0 gives 5.0, so an amount discount never goes past the total.
        return "pourcentage".equals(typeDiscount) ? total * discount / 100.0 : Math.min(discount, total);
    }

    /** The total of the whole order, its lines less its discount, whatever part is paid */
    public double getFullTotal() {
        double total = 0.0;
        for (TicketLineInfo line : m_aLines) {
            if (!line.isNext()) {
                // Unlike getRealTotal, the full line value counts here, even for paid units and
                // for lines with multiply 0.
                total += line.getValue();
            }
        }
        // The discount is computed on this full total, so it can differ from getDiscountAmount,
        // which uses the unpaid total.
        return total - discountOf(total);
    }

    /** The amount due, the order discount taken off */
    public double getTotal() {
        // Both parts come from the unpaid total: with 40.0 unpaid and a 10 percent discount, this
        // returns 40.0 - 4.0 = 36.0.
        return getRealTotal() - getDiscountAmount();
    }

    public String printTotal() {
        return Formats.CURRENCY.formatValue(getTotal());
    }

    public String printDiscount() {
        return Formats.CURRENCY.formatValue(getDiscountAmount());
    }

    /** The total of a stored order, read without its lines */
    public String printTotalOrder() {
        return Formats.CURRENCY.formatValue(m_aLines.isEmpty() ? totalOrder : getTotal());
    }

    public void setTotalOrder(double totalOrder) {
        this.totalOrder = totalOrder;
    }

    public List<PaymentInfo> getPayments() {
        return payments;
    }

    public void setPayments(List<PaymentInfo> payments) {
        this.payments = payments;
    }

    public void resetPayments() {
        // Swaps in a new empty list; a list obtained earlier from getPayments keeps its entries.
        payments = new ArrayList<>();
    }

    public CustomerInfoExt getCustomer() {
        return customer;
    }

    public void setCustomer(CustomerInfoExt customer) {
        this.customer = customer;
    }

    /** The id of the delivery address, -1 when there is none */
    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    public LivreurInfo getLivreur() {
        return livreur;
    }

    public void setLivreur(LivreurInfo livreur) {
        this.livreur = livreur;
    }

    public String getTempsLv() {
        return tempsLv;
    }

    public void setTempsLv(String tempsLv) {
        this.tempsLv = tempsLv;
    }

    public String getModePayment() {
        return modePayment;
    }

    public void setModePayment(String modePayment) {
        this.modePayment = modePayment;
    }
}
