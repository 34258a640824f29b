package com.zalvavel.services.common.client.hss;

import com.zalvavel.services.common.client.hss.request.HssRequest;

import org.springframework.http.ResponseEntity;

/**
 * Transport to the HSS server; the caller of HssClientWrapper hands its implementation in.
 */
public interface IHssClient {
    <T> ResponseEntity<T> get(HssRequest<T> request);

    <T> ResponseEntity<T> post(HssRequest<T> request);
}
