/*
 * Mutable holder for what a request sends and what it expects back. Every field is null until its
 * setter runs, and content may be any Object. responseType, as Class<T>, ties the answer's body
 * type to the generic T of HssRequest.
 */
package com.zalvavel.services.common.client.hss.request;

import org.springframework.http.MediaType;

/**
 * The content of a request, its media type and the type the answer's body is read as.
 */
public class HssRequestData<T> {
    private Class<T> responseType;
    private Object content;
    private MediaType mediaType;

    public Class<T> getResponseType() {
        return responseType;
    }

    public void setResponseType(Class<T> responseType) {
        this.responseType = responseType;
    }

    public Object getContent() {
        return content;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }
}
