package com.telvozo.keen;

/**
 *
 * The project of the application's events (Keen): one for the application
 */
public class OKeenProject {

    private static OKeenProject instance;

    private OKeenProject() {
    }

    /**
     * Synchronized so two threads asking first cannot create two instances.
     */
    public static synchronized OKeenProject getInstance() {
        if (instance == null) {
            instance = new OKeenProject();
        }
        return instance;
    }
}
