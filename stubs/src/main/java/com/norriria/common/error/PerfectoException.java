/*
 * Replacement for the maker's error library: an unchecked error that carries the HTTP status to answer with.
 */
package com.norriria.common.error;

import javax.ws.rs.core.Response;

public class PerfectoException extends RuntimeException {
    private final Response.Status responseStatus;

    public PerfectoException(String message, Response.Status responseStatus) {
        super(message);
        this.responseStatus = responseStatus;
    }

    public Response.Status getResponseStatus() {
        return responseStatus;
    }
}
