/*
 * Carries one dish picked for one course (carte) of a menu line: the ids and names of the course
 * and the product, a count, a price, a printer id, the course index and two web references.
 * TicketInfoBuilder makes these from P records and passes null for both web references. The
 * constructor sets every field, and the class only reads them afterwards.
 */
package com.telvozo.pos.ticket;

import com.telvozo.format.Formats;
import java.io.Serializable;

/**
 *
 * A dish chosen for a course of a menu
 */
public class ProductTicket implements Serializable {

    private static final long serialVersionUID = 1L;
    private int idCarte;
    private String nameCarte;
    private int idProduct;
    private String nameProduct;
    private int numberProduct;
    private double priceProduct;
    /**
     * Printer id as given to the constructor; TicketInfoBuilder passes the parsed field, or -1
     * when the field is empty.
     */
    private int printerID;
    private int index_carte;
    private String refWebProduct;
    private String refWebCarte;

    public ProductTicket(int idCarte, String nameCarte, int idProduct, String nameProduct, int numberProduct, double priceProduct,
            int printerID, int index_carte, String refWebProduct, String refWebCarte) {
        this.idCarte = idCarte;
        this.nameCarte = nameCarte;
        this.idProduct = idProduct;
        this.nameProduct = nameProduct;
        this.numberProduct = numberProduct;
        this.priceProduct = priceProduct;
        this.printerID = printerID;
        this.index_carte = index_carte;
        this.refWebProduct = refWebProduct;
        this.refWebCarte = refWebCarte;
    }

    /** The product of the dish */
    public int getId() {
        return idProduct;
    }

    public int getIdCarte() {
        return idCarte;
    }

    public String getNameCarte() {
        return nameCarte;
    }

    /**
     * Returns the same value as getId.
     */
    public int getIdProduct() {
        return idProduct;
    }

    public String getNameProduct() {
        return nameProduct;
    }

    public int getNumberProduct() {
        return numberProduct;
    }

    public double getPriceProduct() {
        return priceProduct;
    }

    public int getPrinterID() {
        return printerID;
    }

    public int getIndex_carte() {
        return index_carte;
    }

    public String getRefWebProduct() {
        return refWebProduct;
    }

    public String getRefWebCarte() {
        return refWebCarte;
    }

    /**
     * Formats only the dish price with the shared currency format, so the count is not applied.
     */
    public String printPrice() {
        return Formats.CURRENCY.formatValue(priceProduct);
    }
}
