package com.telvozo.service;

import com.telvozo.beans.TicketAvoir;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.pos.forms.AppView;
import com.telvozo.pos.util.LogToFile;
import java.util.Calendar;
import java.util.Date;

/**
 *
 * The credit notes given back to the customers
 */
public class AvoirService {

    private final DataLogicOrder dlOrders;

    public AvoirService(DataLogicOrder dlOrders, AppView app) {
        this.dlOrders = dlOrders;
    }

    /** A credit note is valid one month */
    public Date getDateExpire() {
        // The date is one month from now in the default time zone. On 31 January, Calendar gives
        // the last day of February.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, 1);
        return cal.getTime();
    }

    /** Stores a credit note of the amount (given negative, as the "Avoir" payment) */
    public TicketAvoir addTicketAvoir(double amount, Date dateExpire) {
        try {
            // The amount is stored as positive whatever its sign. On failure, null is returned
            // after logging.
            return dlOrders.addTicketAvoir(Math.abs(amount), dateExpire);
        } catch (Exception e) {
            LogToFile.log("sever", null, e);
            return null;
        }
    }
}
