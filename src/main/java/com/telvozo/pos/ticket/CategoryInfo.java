/*
 * Holds one catalogue category with its display colour, image path and sort position, read from a
 * query row. Only the name and the sort position can be changed afterwards.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;

/**
 *
 * A category of the catalogue
 */
public class CategoryInfo {

    private int id;
    private String name;
    private String color;
    private String path;
    private int ordercategory;

    public CategoryInfo() {
    }

    public static SerializerRead getSerializerRead() {
        // Columns 1 to 5 map to id, name, color, path and ordercategory. A null id or position
        // becomes -1.
        return dr -> {
            CategoryInfo bean = new CategoryInfo();
            bean.id = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.name = dr.getString(2);
            bean.color = dr.getString(3);
            bean.path = dr.getString(4);
            bean.ordercategory = dr.getInt(5) == null ? -1 : dr.getInt(5);
            return bean;
        };
    }

    public int getID() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public String getPath() {
        return path;
    }

    public int getOrdercategory() {
        return ordercategory;
    }

    /**
     * Changes only this object's position; nothing here writes it back to storage.
     */
    public void setOrdercategory(int ordercategory) {
        this.ordercategory = ordercategory;
    }
}
