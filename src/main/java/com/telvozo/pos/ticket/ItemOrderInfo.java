/*
 * Records one ingredient removed from an order line or from a dish inside a menu. The identifiers
 * and names are all set once by the constructor and only read through getters afterwards.
 * Implementing Serializable lets it go through Java serialization with the objects that hold it.
 */
package com.telvozo.pos.ticket;

import java.io.Serializable;

/**
 *
 * An ingredient removed from a line, or from a dish of a menu line ("sans X")
 */
public class ItemOrderInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int idCarte;
    private int idProduct;
    private int supplement;
    private String nameSupplement;
    private String nameProduct;
    private String nameCarte;
    private int index_carte;
    private String ref_web;

    /**
     * Arguments are stored as given, in field order, with no checks. The menu fields idCarte,
     * nameCarte and index_carte are filled for a dish inside a menu and passed the caller's own
     * values otherwise.
     */
    public ItemOrderInfo(int idCarte, int idProduct, int supplement, String nameSupplement, String nameProduct, String nameCarte,
            int index_carte, String ref_web) {
        this.idCarte = idCarte;
        this.idProduct = idProduct;
        this.supplement = supplement;
        this.nameSupplement = nameSupplement;
        this.nameProduct = nameProduct;
        this.nameCarte = nameCarte;
        this.index_carte = index_carte;
        this.ref_web = ref_web;
    }

    public int getIdCarte() {
        return idCarte;
    }

    public int getIdProduct() {
        return idProduct;
    }

    public int getSupplement() {
        return supplement;
    }

    public String getNameSupplement() {
        return nameSupplement;
    }

    public String getNameProduct() {
        return nameProduct;
    }

    public String getNameCarte() {
        return nameCarte;
    }

    public int getIndex_carte() {
        return index_carte;
    }

    public String getRef_web() {
        return ref_web;
    }
}
