package com.quarania.and;

/**
 * Exception for ZLIB processing errors.
 */
public class ZlibException extends Exception {

    /**
     * Checked exception; the no-argument form leaves getMessage() null.
     */
    public ZlibException () {}

    public ZlibException (String s) {
        super(s);
    }
}
