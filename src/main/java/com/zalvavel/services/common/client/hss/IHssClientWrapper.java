/*
 * Both methods take the same request info, content, media type and HTTP method. They differ only
 * in how the answer comes back: parsed into an XML document, or as raw bytes with headers. Either
 * may throw HssClientDataException.
 */
package com.zalvavel.services.common.client.hss;

import com.zalvavel.services.common.client.hss.request.HssRequestInfo;
import com.zalvavel.services.common.client.hss.response.HssByteArrayResponse;
import com.zalvavel.services.common.client.hss.response.HssDocumentResponse;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Sends HSS requests and checks their answers.
 */
public interface IHssClientWrapper {
    HssDocumentResponse sendWithDocumentResponse(HssRequestInfo requestInfo, Object content, MediaType mediaType, HttpMethod method) throws HssClientDataException;

    HssByteArrayResponse sendWithByteArrayResponse(HssRequestInfo requestInfo, Object content, MediaType mediaType, HttpMethod method) throws HssClientDataException;
}
