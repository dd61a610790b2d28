/*
 * Holds one photo for the kiosk display: an id and an image path, read from a query row.
 */
package com.telvozo.pos.ticket;

import com.telvozo.data.loader.SerializerRead;

/**
 *
 * A photo shown by the kiosk
 */
public class PhotoDispaly {

    private int id;
    private String path;

    public PhotoDispaly() {
    }

    public static SerializerRead getSerializerRead() {
        // Column 1 gives the id, or -1 when it is null. Column 2 gives the path.
        return dr -> {
            PhotoDispaly bean = new PhotoDispaly();
            bean.id = dr.getInt(1) == null ? -1 : dr.getInt(1);
            bean.path = dr.getString(2);
            return bean;
        };
    }

    public int getId() {
        return id;
    }

    public String getPath() {
        return path;
    }
}
