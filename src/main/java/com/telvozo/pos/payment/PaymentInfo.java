package com.telvozo.pos.payment;

import java.io.Serializable;

/**
 *
 * A payment: its kind ("Espece", "CB", "Ticket Resto", "Avoir"), the amount counted and the amount tendered
 */
public class PaymentInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private String name;
    private double total;
    private double paid;

    /**
     * No kind and zero amounts.
     */
    public PaymentInfo() {
        this(null, 0.0, 0.0);
    }

    public PaymentInfo(String name, double total, double paid) {
        this.name = name;
        this.total = total;
        this.paid = paid;
    }

    public String getName() {
        return name;
    }

    public void setNamePayment(String name) {
        this.name = name;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getPaid() {
        return paid;
    }

    public void setPaid(double paid) {
        this.paid = paid;
    }

    /** The change given back */
    public double getChange() {
        return paid - total;
    }
}
