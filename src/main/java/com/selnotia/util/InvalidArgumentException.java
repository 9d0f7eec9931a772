/*
 * Carries either a message key or an error code turned into the message "Error " plus the code,
 * with an optional cause.
 */
package com.selnotia.util;

/**
 * Checked error of the spreadsheet API, identified by a message key such as "InvalidArgument" or
 * by a numeric error code.
 */
public class InvalidArgumentException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidArgumentException(String key) {
        super(key);
    }

    public InvalidArgumentException(short code) {
        // For example, code 5 gives the message "Error 5".
        super("Error " + code);
    }

    /**
     * Error <code>code</code> caused by another failure.
     */
    public InvalidArgumentException(short code, Throwable cause) {
        super("Error " + code, cause);
    }

    /**
     * Wraps another failure; a wrapped InvalidArgumentException keeps its message.
     */
    public InvalidArgumentException(Throwable cause) {
        // Any other cause becomes the message through String.valueOf, that is its toString, or
        // "null" when the cause is null.
        super(cause instanceof InvalidArgumentException ? cause.getMessage() : String.valueOf(cause), cause);
    }
}
