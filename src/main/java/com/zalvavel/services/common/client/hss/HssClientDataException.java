/*
 * Checked exception that carries an integer code next to its message.
 */
package com.zalvavel.services.common.client.hss;

/**
 * A failed HSS request: a bad answer, or an error status with the code of its description.
 */
public class HssClientDataException extends Exception {
    private final int code;

    public HssClientDataException(String message) {
        // Without a code the exception carries 0, as for unreadable XML.
        this(message, 0);
    }

    public HssClientDataException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
