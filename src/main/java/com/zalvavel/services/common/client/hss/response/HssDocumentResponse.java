/*
 * Wraps a parsed dom4j Document; HssDocumentResponseParser fills in the inherited status and
 * request id after construction.
 */
package com.zalvavel.services.common.client.hss.response;

import org.dom4j.Document;

/**
 * An XML answer.
 */
public class HssDocumentResponse extends HssResponse {
    private final Document document;

    public HssDocumentResponse(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
