package com.norriria.authentication.filter;

import java.util.Collections;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.Sets;

/**
 * Shared base for the filters. It provides header lookup that tolerates case, underscores and
 * legacy names, and wraps requests so headers can be changed.
 */
public abstract class PerfectoFilter {
    private static final Set<String> LEGACY_HEADER_NAMES = Sets.newHashSet("TENANTID", "USERCONTEXTSTACK");
    public static final String PERFECTO_PREFIX = "Perfecto";

    /**
     * Returns the value of the first header whose name matches, or null when none does. For
     * example, with an expected name of "Perfecto-TenantId", both "PERFECTO_TENANTID" and the
     * legacy "TenantId" match.
     */
    protected String getPerfectoHeader(HttpServletRequest request, String header) {
        return Collections.list(request.getHeaderNames()).stream().filter(
                x -> isHeaderMatching(header, x)
        ).findFirst().map(request::getHeader).orElse(null);
    }

    /**
     * Check if the header name of the current request matches the expected header name.
     * @param expectedHeaderName the expected header name.
     * @param curRequestHeaderName the header name of the current request
     * @return <code>true</code> iff the current request header name matches the expected header name.
     */
    private boolean isHeaderMatching(String expectedHeaderName, String curRequestHeaderName) {
        /* Check if the given name (with '_' treated as '-') equals the expected header name, ignoring case */
        if (StringUtils.replaceAll(curRequestHeaderName, "_", "-").equalsIgnoreCase(expectedHeaderName)) {
            return true;
        }
        /* Legacy headers such as TENANTID or USERCONTEXTSTACK may arrive without the "Perfecto-" prefix */
        return LEGACY_HEADER_NAMES.contains(curRequestHeaderName.toUpperCase()) && ("Perfecto-" + curRequestHeaderName).equalsIgnoreCase(expectedHeaderName);
    }

    /**
     * Reuses an existing wrapper so that headers put by earlier filters survive along the chain.
     */
    protected MutableHttpServletRequest getMutableHttpServletRequest(HttpServletRequest request) {
        MutableHttpServletRequest mutableRequest;
        if (request instanceof MutableHttpServletRequest) {
            mutableRequest = (MutableHttpServletRequest) request;
        } else {
            mutableRequest = new MutableHttpServletRequest(request);
        }
        return mutableRequest;
    }

}
