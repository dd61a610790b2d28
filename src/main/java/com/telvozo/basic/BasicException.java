package com.telvozo.basic;

/**
 *
 * Exception of the data layer and of the application
 */
public class BasicException extends Exception {

    public BasicException(String msg) {
        super(msg);
    }

    /**
     * Wraps a lower-level failure so callers handle one checked type for data and application
     * errors.
     */
    public BasicException(Throwable cause) {
        super(cause);
    }
}
