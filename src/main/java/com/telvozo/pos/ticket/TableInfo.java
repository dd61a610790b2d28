package com.telvozo.pos.ticket;

import java.io.Serializable;

public class TableInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int id;
    private int number;

    public TableInfo(int id, int number) {
        this.id = id;
        this.number = number;
    }

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }
}
