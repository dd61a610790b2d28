/*
 * Records one option chosen on an order line or on a dish inside a menu, with its price, display
 * flags and free-quantity count. One of two constructors builds it. Afterwards only numberOption,
 * price and number_free can change, through their setters. printPrice formats the current price
 * with the application's currency format.
 */
package com.telvozo.pos.ticket;

import com.telvozo.format.Formats;
import java.io.Serializable;

/**
 *
 * An option chosen for a line, or for a dish of a menu line (idProduct, idCarte, index_carte)
 */
public class OptionItemOrder implements Serializable {

    private static final long serialVersionUID = 1L;
    private int idCarte;
    private int idProduct;
    private int supplement;
    private String nameSupplement;
    private String nameProduct;
    private String nameCarte;
    private int numberOption;
    private boolean isBold;
    /**
     * Declared as a boxed Double, but the constructors and setPrice take a primitive double. In
     * the shown code it is therefore never null.
     */
    private Double price;
    private int index_carte;
    private int number_free;
    private boolean separate;
    private boolean weight;
    private boolean multiple;
    private String ref_web;

    /**
     * Stores every argument as given. ref_web is left null by this constructor.
     */
    public OptionItemOrder(int idCarte, int idProduct, int supplement, String nameSupplement, String nameProduct, String nameCarte,
            int numberOption, boolean isBold, double price, int index_carte, int number_free, boolean separate, boolean weight, boolean multiple) {
        this.idCarte = idCarte;
        this.idProduct = idProduct;
        this.supplement = supplement;
        this.nameSupplement = nameSupplement;
        this.nameProduct = nameProduct;
        this.nameCarte = nameCarte;
        this.numberOption = numberOption;
        this.isBold = isBold;
        this.price = price;
        this.index_carte = index_carte;
        this.number_free = number_free;
        this.separate = separate;
        this.weight = weight;
        this.multiple = multiple;
    }

    /**
     * Both constructors take 14 parameters. The first ends with (separate, weight, multiple) and
     * this one with (separate, multiple, ref_web), so the type of the last argument selects the
     * overload. This one delegates with weight forced to false and then sets ref_web.
     */
    public OptionItemOrder(int idCarte, int idProduct, int supplement, String nameSupplement, String nameProduct, String nameCarte,
            int numberOption, boolean isBold, double price, int index_carte, int number_free, boolean separate, boolean multiple, String ref_web) {
        this(idCarte, idProduct, supplement, nameSupplement, nameProduct, nameCarte, numberOption, isBold, price, index_carte, number_free,
                separate, false, multiple);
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

    public int getNumberOption() {
        return numberOption;
    }

    public void setNumberOption(int numberOption) {
        this.numberOption = numberOption;
    }

    public boolean getIsBold() {
        return isBold;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getIndex_carte() {
        return index_carte;
    }

    public int getNumber_free() {
        return number_free;
    }

    public void setNumber_free(int number_free) {
        this.number_free = number_free;
    }

    public boolean isSeparate() {
        return separate;
    }

    public boolean getWeight() {
        return weight;
    }

    public boolean isMultiple() {
        return multiple;
    }

    public String getRef_web() {
        return ref_web;
    }

    /**
     * Formats price through Formats.CURRENCY, the same formatter that
     * ProductInfoExt.printPriceSell uses.
     */
    public String printPrice() {
        return Formats.CURRENCY.formatValue(price);
    }
}
