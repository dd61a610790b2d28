/*
 * Records point-of-sale tickets as kitchen orders in three tables and reads them back for a
 * kitchen display. TICKETS_KITCHEN holds one header per order, LINES_KITCHEN holds its lines, and
 * ITEMS_LINE holds the products under each line. Inserts that need a generated key go through the
 * raw JDBC connection. Every other query and update goes through the Session given to init. init
 * must run before any method built on PreparedSentence, because it stores the Session and builds
 * the shared SELECT column prefixes.
 */
package com.telvozo.dao;

import com.telvozo.basic.BasicException;
import com.telvozo.data.loader.DataParams;
import com.telvozo.data.loader.PreparedSentence;
import com.telvozo.data.loader.SerializerWriteInteger;
import com.telvozo.data.loader.SerializerWriteParams;
import com.telvozo.data.loader.SerializerWriteString;
import com.telvozo.data.loader.Session;
import com.telvozo.pos.forms.AppConfig;
import com.telvozo.pos.forms.AppLocal;
import com.telvozo.pos.forms.BeanFactoryDataSingle;
import com.telvozo.pos.ticket.ItemLine;
import com.telvozo.pos.ticket.LineKitchen;
import com.telvozo.pos.ticket.ProductTicket;
import com.telvozo.pos.ticket.TicketInfo;
import com.telvozo.pos.ticket.TicketKitchen;
import com.telvozo.pos.ticket.TicketLineInfo;
import com.telvozo.pos.util.FilerUtils;
import com.telvozo.pos.util.NumericUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

/**
 *
 *
 * Class providing methods for database operation
 */
public class DataLogicDK extends BeanFactoryDataSingle {

    /**
     * Set by init. Every PreparedSentence built here runs against it.
     */
    protected Session s;
    protected PreparedStatement pstmt;
    /**
     * Opened by the constructors. Only addOrder and addLineKitchen use it, since they need
     * generated keys back.
     */
    protected Connection con;

    FilerUtils m_FilerUtils = FilerUtils.getInstance();
    private DataLogicSales m_dlSales = null;
    private String requestTicketKitchen;
    private String requestLineKitchen;

    /**
     * Reads the properties file from FilerUtils, then opens the connection and creates the sales
     * helper. After this constructor, init also builds the SELECT prefixes.
     */
    public DataLogicDK() throws SQLException {

        AppConfig config = new AppConfig(m_FilerUtils.getFileProperties());
        initializer(config);
        m_dlSales = new DataLogicSales();
    }
    
    /**
     * With a null config, no connection is opened and m_dlSales stays null, so a later init stores
     * the Session but leaves both SELECT prefixes unset.
     */
    public DataLogicDK(AppConfig config) throws SQLException {

        if (config != null) {
            initializer(config);
            m_dlSales = new DataLogicSales();
        }
    }

    /**
     * Opens only the JDBC connection. m_dlSales stays null, so init will not build the SELECT
     * prefixes either.
     */
    public DataLogicDK(String db_url, String db_user, String db_password) throws SQLException {
        
        this.initConnection(db_url, db_user, db_password);
    }

    private void initConnection(String db_url, String db_user, String db_password) throws SQLException {

        con = DriverManager.getConnection(db_url, db_user, db_password);
    }
    
    private void initializer(AppConfig config) throws SQLException {
        
        // load must run before getProperty so that db.URL comes from the loaded file.
        config.load();
        String db_url = config.getProperty("db.URL");

        this.initConnection(db_url, "APP", "<db-password>");
    }

    /**
     * The column lists below are reused by every lookup in this class. They must match the order
     * that the TicketKitchen and LineKitchen read serializers expect.
     */
    @Override
    public void init(Session s) {

        this.s = s;

        if (m_dlSales != null) {

            m_dlSales.init(s);

            requestLineKitchen = "SELECT ID, TICKET, PRODUCT, UNITS, NOTE, SIZE_PRODUCT, FINISHED, SUPPLEMENTS, INGREDIENTS, "
                    + AppLocal.SQLFunction + "(ID_LINE, -1) as ID_LINE, STATUS ";
            requestTicketKitchen = "SELECT ID, TOTAL, TYPE_ORDER, CREATED, CAISSE, NUM_ORDER, NUM_TABLE, BIPPER, COUVERTS, FINISHED, DATE_ORDER, STATUS, ID_TICKET ";
        }
    }

    /**
     * Finds the kitchen header by the source ticket's id, stored in ID_TICKET, not by the kitchen
     * ID. It returns null when the ticket was never sent to the kitchen.
     */
    private TicketKitchen getTicketByIdSource(String id) throws BasicException {

        return (TicketKitchen) new PreparedSentence(s, requestTicketKitchen + "FROM TICKETS_KITCHEN  WHERE ID_TICKET = ?",
                SerializerWriteString.INSTANCE, TicketKitchen.getSerializerRead()).find(id);
    }

    public void updateOrderKitchen(TicketInfo ticket) throws SQLException, BasicException {

        TicketKitchen oldTicket = this.getTicketByIdSource(ticket.getId());

        if (oldTicket != null) {

            int idTicket = oldTicket.getId();

            // On recherche les lignes qui ont été supprimé de la commande !
            List<LineKitchen> oldLines = this.loadLines(idTicket);
            // A kitchen line counts as removed when no current ticket line has the ID that matches
            // its stored source line id.
            for (LineKitchen oldLine : oldLines) {
                boolean found = false;
                inLines:
                for (TicketLineInfo line : ticket.getLines()) {
                    if (oldLine.getId_line_source() == line.getID()) {
                        found = true;
                        break inLines;
                    }
                }

                if (!found) {
                    this.changeStatusLine(oldLine.getId(), "Annulé");
                }
            }

            // Refreshes the header fields before the per-line pass. Total, number and date keep
            // their first values.
            this.updateTicketKitchen(ticket);

            for (TicketLineInfo line : ticket.getLines()) {

                // Lines flagged isNext are skipped here and in addOrderKitchen, so they never
                // reach the kitchen tables.
                if (line.isNext()) {
                    continue;
                }

                // Looks up the line by source line id in all of LINES_KITCHEN, not just this
                // ticket's lines.
                if (this.getLineBySource(line.getID()) == null) {
                    this.addLineKitchen(line, idTicket, true);
                } else {
                    this.updateLineKitchen(line);
                }
            }

        }
    }

    /**
     * Inserts the header first because its generated key links each line to its ticket. The lines
     * are inserted with updated=false, so they keep the table's default status.
     */
    public void addOrderKitchen(TicketInfo ticket) throws SQLException, BasicException {

        int idTicket = this.addOrder(ticket);

        for (TicketLineInfo line : ticket.getLines()) {

            if (line.isNext()) {
                continue;
            }
            this.addLineKitchen(line, idTicket, false);
        }
    }

    /**
     * Returns the generated kitchen ID, or -1 when the driver returns no key. New headers always
     * start with status pending and the source id in ID_TICKET.
     */
    private int addOrder(TicketInfo ticket) throws SQLException {

        String SQL = "INSERT INTO TICKETS_KITCHEN (TOTAL, TYPE_ORDER, CAISSE, NUM_ORDER, NUM_TABLE, BIPPER, COUVERTS, DATE_ORDER, STATUS, ID_TICKET) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        try (PreparedStatement pstmt = con.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS)) {
            // The total goes through NumericUtils.round before it is stored.
            pstmt.setDouble(1, NumericUtils.round(ticket.getTotal()));
            pstmt.setString(2, ticket.getType());
            pstmt.setString(3, ticket.getCaisse());
            pstmt.setInt(4, ticket.getNumero_order());
            pstmt.setInt(5, ticket.getNumTable());
            pstmt.setInt(6, ticket.getBipper());
            pstmt.setInt(7, ticket.getCouverts());
            pstmt.setTimestamp(8, new java.sql.Timestamp(ticket.getDate().getTime()));
            pstmt.setString(9, "pending");
            pstmt.setString(10, ticket.getId());

            pstmt.executeUpdate();

            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                int idResult = -1;
                if (rs.next()) {
                    idResult = rs.getInt(1);
                }
                return idResult;
            }
        }
    }

    /**
     * Inserts one kitchen line, optionally marks it Modifié, then inserts one ITEMS_LINE row per
     * product of the line, keyed by the generated line ID. The source line ID is kept in ID_LINE
     * so later updates can find the row.
     */
    private void addLineKitchen(TicketLineInfo line, int idTicket, boolean updated) throws BasicException, SQLException {

        String SQL = "INSERT INTO LINES_KITCHEN (TICKET, PRODUCT, UNITS, NOTE, SIZE_PRODUCT, SUPPLEMENTS, INGREDIENTS, ID_LINE) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";

        // Stays -1 when no generated key comes back. The status change and the item rows then use
        // -1 as the line ID.
        int idResult = -1;
        try (PreparedStatement pstmt = con.prepareStatement(SQL, Statement.RETURN_GENERATED_KEYS)) {
            pstmt.setInt(1, idTicket);
            pstmt.setString(2, line.getProductName());
            pstmt.setDouble(3, line.getMultiply());
            pstmt.setString(4, line.getNote());
            pstmt.setString(5, line.getSizeProduct());
            pstmt.setString(6, line.getSupplement());
            pstmt.setString(7, line.getIngredients());
            pstmt.setInt(8, line.getID());

            pstmt.executeUpdate();

            try (ResultSet rs = pstmt.getGeneratedKeys()) {
                if (rs.next()) {
                    idResult = rs.getInt(1);
                }
            }
        }

        // Set only for lines added through updateOrderKitchen, so the kitchen can tell them apart
        // from lines of the first send.
        if (updated) {
            this.changeStatusLine(idResult, "Modifié");
        }

        for (ProductTicket product : line.getListProducts()) {

            this.addLineItem(product, line, idResult);
        }
    }

    /**
     * Takes the kitchen line ID, not the source line ID.
     */
    public List<ItemLine> loadItems(int line) throws BasicException {

        return new PreparedSentence(s, "SELECT ID, LINE, PRODUCT, UNITS, SIZE_PRODUCT, SUPPLEMENTS, INGREDIENTS, "
                + AppLocal.SQLFunction + "(ID_PRODUCT, -1) as ID_PRODUCT FROM ITEMS_LINE  WHERE LINE = ? ", SerializerWriteInteger.INSTANCE,
                ItemLine.getSerializerRead()).list(line);
    }

    private LineKitchen getLineBySource(int idLine) throws BasicException {

        return (LineKitchen) new PreparedSentence(s, this.requestLineKitchen
                + "FROM LINES_KITCHEN  WHERE ID_LINE = ? ", SerializerWriteInteger.INSTANCE,
                LineKitchen.getSerializerRead()).find(idLine);
    }

    /**
     * Runs one extra query per line to attach its items, so a ticket with n lines costs n+1
     * queries.
     */
    public List<LineKitchen> loadLines(int ticket) throws BasicException {

        List<LineKitchen> lines = new PreparedSentence(s, this.requestLineKitchen
                + "FROM LINES_KITCHEN  WHERE TICKET = ? ", SerializerWriteInteger.INSTANCE,
                LineKitchen.getSerializerRead()).list(ticket);

        for (LineKitchen line : lines) {

            line.setItems(this.loadItems(line.getId()));
        }

        return lines;
    }

    /**
     * Returns unfinished orders that are not canceled, newest first, each with its lines and their
     * items attached. That is one query per ticket, plus loadLines' queries for each.
     */
    public List<TicketKitchen> loadTicketsKitchen() throws BasicException {

        List<TicketKitchen> tickets = new PreparedSentence(s, this.requestTicketKitchen
                + "FROM TICKETS_KITCHEN  WHERE FINISHED = 0 AND STATUS <> 'canceled' ORDER BY CREATED DESC",
                null, TicketKitchen.getSerializerRead()).list();

        for (TicketKitchen ticket : tickets) {

            ticket.setLines(this.loadLines(ticket.getId()));
        }

        return tickets;
    }

    /**
     * Keyed by the kitchen line ID. Only FINISHED changes, and STATUS is left as it was.
     */
    public void finishLine(final int id) throws BasicException {

        new PreparedSentence(s, "UPDATE LINES_KITCHEN SET FINISHED = 1 WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setInt(1, id);
            }});
    }

    /**
     * Keyed by the kitchen ID. loadTicketsKitchen drops the order from then on, because of its
     * STATUS filter.
     */
    public void cancelOrder(final int id) throws BasicException {

        new PreparedSentence(s, "UPDATE TICKETS_KITCHEN SET STATUS = 'canceled' WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setInt(1, id);
            }});
    }

    /**
     * Sets both FINISHED and STATUS, and either one alone is enough to drop the order from
     * loadTicketsKitchen.
     */
    public void finishOrder(final int id) throws BasicException {

        new PreparedSentence(s, "UPDATE TICKETS_KITCHEN SET FINISHED = 1, STATUS = 'finished' WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setInt(1, id);
            }});
    }

    /**
     * The final copies let the anonymous DataParams read the arguments when it writes the values.
     */
    private void addLineItem(ProductTicket product, TicketLineInfo line, int idLine) throws BasicException {

        final TicketLineInfo mline = line;
        final ProductTicket mproduct = product;

        new PreparedSentence(s, "INSERT INTO ITEMS_LINE(LINE, PRODUCT, UNITS, SIZE_PRODUCT, SUPPLEMENTS, INGREDIENTS, ID_PRODUCT) "
                + "VALUES(?,?,?,?,?,?,?)", SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setInt(1, idLine);
                setString(2, mproduct.getNameProduct());
                setDouble(3, (double) mproduct.getNumberProduct());
                // Item rows are always stored without a size.
                setString(4, null);
                // The supplements and ingredients come from the line, worked out for this one
                // product.
                setString(5, mline.getItemSupplement(mproduct));
                setString(6, mline.getItemIngredients(mproduct));
                setInt(7, mproduct.getId());
            }});
    }

    /**
     * Matched by the source ticket id in ID_TICKET, the same key getTicketByIdSource uses.
     */
    public void updateTicketKitchen(TicketInfo ticket) throws BasicException {

        new PreparedSentence(s, "UPDATE TICKETS_KITCHEN SET TYPE_ORDER = ?, NUM_TABLE = ?, BIPPER = ?, COUVERTS = ? WHERE ID_TICKET = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setString(1, ticket.getType());
                setInt(2, ticket.getNumTable());
                setInt(3, ticket.getBipper());
                setInt(4, ticket.getCouverts());
                setString(5, ticket.getId());
            }});
    }

    /**
     * Matched by the source line id in ID_LINE. Product name, size and status are left unchanged.
     */
    public void updateLineKitchen(TicketLineInfo line) throws BasicException {

        new PreparedSentence(s, "UPDATE LINES_KITCHEN SET UNITS = ?, NOTE = ?, SUPPLEMENTS = ?, INGREDIENTS = ? WHERE ID_LINE = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setDouble(1, line.getMultiply());
                setString(2, line.getNote());
                setString(3, line.getSupplement());
                setString(4, line.getIngredients());
                setInt(5, line.getID());
            }});
    }

    public void updateItemsLine(ProductTicket product, TicketLineInfo line) throws BasicException {

        final TicketLineInfo mline = line;
        final ProductTicket mproduct = product;

        // The WHERE clause has only ID_PRODUCT, so every ITEMS_LINE row holding that product id is
        // updated, whatever line it belongs to.
        new PreparedSentence(s, "UPDATE ITEMS_LINE SET UNITS =  ?,  SUPPLEMENTS = ?, INGREDIENTS = ? WHERE ID_PRODUCT = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setDouble(1, (double) mproduct.getNumberProduct());
                setString(2, mline.getItemSupplement(mproduct));
                setString(3, mline.getItemIngredients(mproduct));
                setInt(4, mproduct.getId());
            }});
    }

    /**
     * Keyed by the kitchen line ID. The callers pass the statuses Annulé and Modifié.
     */
    private void changeStatusLine(int idLine, String status) throws BasicException {

        new PreparedSentence(s, "UPDATE LINES_KITCHEN SET STATUS = ? WHERE ID = ?",
                SerializerWriteParams.INSTANCE).exec(new DataParams() { public void writeValues() throws BasicException {
                setString(1, status);
                setInt(2, idLine);
            }});
    }
}
