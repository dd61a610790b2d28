package com.telvozo.pos.ticket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * A line of an order
 */
public class TicketLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int m_iID = -1;
    private int productID = -1;
    private String productName;
    private double multiply;
    private double price;
    private String note;
    private String sizeProduct;
    private boolean next = false;
    private boolean menu = false;
    private int printerID = -1;
    private List<ProductTicket> listProducts = new ArrayList<>();

    public TicketLineInfo() {
    }

    /** The id of the saved line, -1 while it is not saved */
    public int getID() {
        return m_iID;
    }

    public void setID(int id) {
        m_iID = id;
    }

    public int getProductID() {
        return productID;
    }

    public void setProductID(int productID) {
        this.productID = productID;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public double getMultiply() {
        return multiply;
    }

    public void setMultiply(double multiply) {
        this.multiply = multiply;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getSizeProduct() {
        return sizeProduct;
    }

    /** The options chosen, as the kitchen reads them */
    public String getSupplement() {
        return null;
    }

    /** The ingredients removed, as the kitchen reads them */
    public String getIngredients() {
        return null;
    }

    public String getItemSupplement(ProductTicket product) {
        return null;
    }

    public String getItemIngredients(ProductTicket product) {
        return null;
    }

    public boolean isNext() {
        return next;
    }

    public void setNext(boolean next) {
        this.next = next;
    }

    public boolean isMenu() {
        return menu;
    }

    public int getPrinterID() {
        return printerID;
    }

    public void setPrinterID(int printerID) {
        this.printerID = printerID;
    }

    public List<ProductTicket> getListProducts() {
        return listProducts;
    }

    public void setListProducts(List<ProductTicket> listProducts) {
        this.listProducts = listProducts;
        this.menu = !listProducts.isEmpty();
    }
}
