package com.telvozo.pos.printer;

import com.telvozo.basic.BasicException;
import com.telvozo.dao.DataLogicSales;
import com.telvozo.pos.util.LogToFile;

/**
 *
 * The journal of the printed documents: each print of a document of a ticket is recorded before it is made
 */
public class Decreaser {

    private static final Decreaser INSTANCE = new Decreaser();

    private Decreaser() {
    }

    /**
     * Records the print in the journal on every call and returns the single shared instance. A
     * failed insert is only logged, and the instance is still returned.
     */
    public static Decreaser getInstance(DataLogicSales dlSales, String ticketId, String document, int numOrder) {
        try {
            dlSales.addPrintJournal(ticketId, document, numOrder);
        } catch (BasicException ex) {
            LogToFile.log("sever", null, ex);
        }
        return INSTANCE;
    }
}
