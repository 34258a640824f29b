/*
 * Pairs the fixed request info with its data. T is the body type named by the data's responseType,
 * so IHssClient returns a ResponseEntity of that type.
 */
package com.zalvavel.services.common.client.hss.request;

/**
 * A request for IHssClient: what it is and what it sends.
 */
public class HssRequest<T> {
    private final HssRequestInfo requestInfo;
    private final HssRequestData<T> requestData;

    public HssRequest(HssRequestInfo requestInfo, HssRequestData<T> requestData) {
        this.requestInfo = requestInfo;
        this.requestData = requestData;
    }

    public HssRequestInfo getRequestInfo() {
        return requestInfo;
    }

    public HssRequestData<T> getRequestData() {
        return requestData;
    }
}
