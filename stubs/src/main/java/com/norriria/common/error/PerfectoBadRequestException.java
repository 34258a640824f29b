/*
 * Replacement for the maker's error library: a PerfectoException answered with 400.
 */
package com.norriria.common.error;

import javax.ws.rs.core.Response;

public class PerfectoBadRequestException extends PerfectoException {
    public PerfectoBadRequestException(String message) {
        super(message, Response.Status.BAD_REQUEST);
    }
}
