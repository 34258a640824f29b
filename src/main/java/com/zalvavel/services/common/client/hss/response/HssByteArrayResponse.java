/*
 * Holds binary answer content fixed at construction, plus headers set afterwards that stay null
 * until setHeaders runs. getContent returns the stored array itself, not a copy.
 */
package com.zalvavel.services.common.client.hss.response;

import org.springframework.http.HttpHeaders;

/**
 * A binary answer with its headers.
 */
public class HssByteArrayResponse extends HssResponse {
    private final byte[] content;
    private HttpHeaders headers;

    public HssByteArrayResponse(byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(HttpHeaders headers) {
        this.headers = headers;
    }
}
