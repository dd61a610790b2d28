/*
 * Builds the list of payments to store from the payments taken, and marks every credit note used
 * on the ticket as used in the database.
 */
package com.telvozo.pos.util;

import com.telvozo.basic.BasicException;
import com.telvozo.beans.TicketAvoir;
import com.telvozo.dao.DataLogicOrder;
import com.telvozo.pos.payment.PaymentInfo;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PaymentUtils {

    /**
     * The payments to store: the cash payments merged into one; what a "Ticket Resto" or a credit note pays over the total
     * comes off the cash, or else becomes a new credit note (a negative "Avoir" payment); the credit notes used are marked.
     */
    public static List<PaymentInfo> getPaymentToSave(List<PaymentInfo> m_aPaymentInfo, Map<Integer, TicketAvoir> ticketAvoirs, DataLogicOrder dlOrders) {

        List<PaymentInfo> paymentsToSave = new ArrayList<>();
        List<PaymentInfo> paymentsToRemove = new ArrayList<>();
        // Collects all cash entries into one payment, so at most one cash line is stored.
        PaymentInfo paymentCash = new PaymentInfo();
        paymentCash.setNamePayment("Espece");

        for (PaymentInfo paymentInfo : m_aPaymentInfo) {
            // The name match for cash is exact and case-sensitive.
            if (paymentInfo.getName().equals("Espece")) {
                paymentCash.setTotal(paymentCash.getTotal() + paymentInfo.getTotal());
                paymentCash.setPaid(paymentCash.getPaid() + paymentInfo.getPaid());
                paymentsToRemove.add(paymentInfo);
            }
        }

        // Removes the cash entries from the caller's list itself, not from a copy.
        m_aPaymentInfo.removeAll(paymentsToRemove);
        for (PaymentInfo paymentInfo : m_aPaymentInfo) {
            // Worked example: a Ticket Resto with total 10 and paid 15 gives paidAvoir 5 and total
            // 15. If cash paid is 20, which is more than 5, the cash total drops by 5; otherwise a
            // new "Avoir" of −5 is stored just before the Ticket Resto.
            if ((paymentInfo.getName().equals("Ticket Resto") || paymentInfo.getName().equalsIgnoreCase("avoir")) && paymentInfo.getPaid() > paymentInfo.getTotal()) {
                double paidAvoir = paymentInfo.getPaid() - paymentInfo.getTotal();
                paymentInfo.setTotal(paymentInfo.getPaid());
                if (paymentCash.getPaid() > paidAvoir) {
                    paymentCash.setTotal(paymentCash.getTotal() - paidAvoir);
                } else {
                    paymentsToSave.add(new PaymentInfo("Avoir", -paidAvoir, -paidAvoir));
                }
            }
            paymentsToSave.add(paymentInfo);
        }

        // A cash total of zero or less is left out.
        if (paymentCash.getTotal() > 0) {
            paymentsToSave.add(paymentCash);
        }

        if (ticketAvoirs != null) {
            // Each credit note in the map is marked used; a failed update is logged and the loop
            // goes on with the next one.
            for (TicketAvoir avoir : ticketAvoirs.values()) {
                avoir.setUsed(true);
                try {
                    dlOrders.updateTicketAvoir(avoir);
                } catch (BasicException ex) {
                    LogToFile.log("sever", null, ex);
                }
            }
        }
        return paymentsToSave;
    }
}
