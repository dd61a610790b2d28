/*
 * Places the application's files in the user's home folder through a single lazily created
 * instance.
 */
package com.telvozo.pos.util;

import java.io.File;

/**
 *
 * The files of the application, kept in the user's home folder
 */
public class FilerUtils {

    private static FilerUtils instance;
    private final File m_folder = new File(System.getProperty("user.home"));

    private FilerUtils() {
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized FilerUtils getInstance() {
        if (instance == null) {
            instance = new FilerUtils();
        }
        return instance;
    }

    public File getFileProperties() {
        return new File(m_folder, "telvozo.properties");
    }

    public File getFileFullPath(String path) {
        return new File(m_folder, path);
    }
}
