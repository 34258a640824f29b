/*
 * Immutable identity and address of a request. requestId is an Integer and may be null;
 * HssDocumentResponseParser copies it onto the response and puts it into its error messages.
 */
package com.zalvavel.services.common.client.hss.request;

/**
 * Which request this is, the target it goes to and the path of its command.
 */
public class HssRequestInfo {
    private final Integer requestId;
    private final String target;
    private final String path;

    public HssRequestInfo(Integer requestId, String target, String path) {
        this.requestId = requestId;
        this.target = target;
        this.path = path;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public String getTarget() {
        return target;
    }

    public String getPath() {
        return path;
    }
}
