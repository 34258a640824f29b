/*
 * Base of the answer types. Both fields stay null until set; HssDocumentResponseParser sets them
 * for XML answers right after parsing.
 */
package com.zalvavel.services.common.client.hss.response;

/**
 * An answer of the HSS server: its status and the id of the request it answers.
 */
public class HssResponse {
    private HssResponseStatus status;
    private Integer requestId;

    public HssResponseStatus getStatus() {
        return status;
    }

    public void setStatus(HssResponseStatus status) {
        this.status = status;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }
}
