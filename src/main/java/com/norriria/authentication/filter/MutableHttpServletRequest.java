/*
 * Wraps a request and keeps added headers in a case-insensitive map that every header read checks
 * before the wrapped request. The wrapped request itself is never changed.
 */
package com.norriria.authentication.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * A request whose headers can be set. A header put here wins over the request's own header of any
 * case, and is listed first among the header names.
 */
public class MutableHttpServletRequest extends HttpServletRequestWrapper {
    /**
     * The case-insensitive order makes "perfecto-tenantid" and "Perfecto-TenantId" one key; a
     * second put keeps the first spelling and replaces the value.
     */
    private final Map<String, String> customHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public MutableHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    public void putHeader(String name, String value) {
        customHeaders.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        String value = customHeaders.get(name);
        return value != null ? value : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        String value = customHeaders.get(name);
        // A custom value hides every value the wrapped request has for that name, so exactly one
        // is returned.
        return value != null ? Collections.enumeration(Collections.singletonList(value)) : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // Custom names come first, in case-insensitive order. Wrapped names follow, minus any that
        // equal a custom name in any case: custom X-b with wrapped x-B and Accept gives X-b,
        // Accept.
        List<String> names = new ArrayList<>(customHeaders.keySet());
        for (String name : Collections.list(super.getHeaderNames())) {
            if (!customHeaders.containsKey(name)) {
                names.add(name);
            }
        }
        return Collections.enumeration(names);
    }
}
