/*
 * Replacement for the maker's HTTP client library: builds Apache HTTP clients.
 */
package com.norriria.http.client.impl;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.springframework.stereotype.Component;

@Component
public class HttpClientFactory {
    /** A client whose connect, socket and connection-pool waits all end after the timeout. */
    public HttpClient createNativeHttpClient(int timeoutMillis) {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(timeoutMillis)
                .setSocketTimeout(timeoutMillis)
                .setConnectionRequestTimeout(timeoutMillis)
                .build();
        return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
    }
}
