/*
 * Describes an option group of a product: its id, name and path, whether it has options, the
 * minimum and maximum number of choices, and the free_able, bold and separate flags. The reader
 * from getSerializerRead fills every field from columns 1 to 9, and the getters only expose them.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;

/**
 *
 * An option group of a product, with its limits
 */
public class SupplementProduct {

    private int iD;
    private String name;
    private String path;
    private boolean has_options;
    private int min_options;
    private int max_options;
    private boolean free_able;
    private boolean isBold;
    private boolean separate;

    public SupplementProduct() {
    }

    public static SerializerRead getSerializerRead() {
        return dr -> {
            SupplementProduct bean = new SupplementProduct();
            bean.iD = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.name = dr.getString(2);
            bean.path = dr.getString(3);
            // Each flag is true only when its column holds 1; null or any other number, such as 2,
            // gives false.
            bean.has_options = dr.getInt(4) != null && dr.getInt(4) == 1;
            // A null limit gives -1, so callers see -1 rather than 0 when a minimum or maximum was
            // not stored.
            bean.min_options = dr.getInt(5) == null ? -1 : dr.getInt(5);
            bean.max_options = dr.getInt(6) == null ? -1 : dr.getInt(6);
            bean.free_able = dr.getInt(7) != null && dr.getInt(7) == 1;
            bean.isBold = dr.getInt(8) != null && dr.getInt(8) == 1;
            bean.separate = dr.getInt(9) != null && dr.getInt(9) == 1;
            return bean;
        };
    }

    public int getiD() {
        return iD;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean getHas_options() {
        return has_options;
    }

    public int getMin_options() {
        return min_options;
    }

    public int getMax_options() {
        return max_options;
    }

    public boolean isFree_able() {
        return free_able;
    }

    public boolean getIsBold() {
        return isBold;
    }

    public boolean isSeparate() {
        return separate;
    }
}
