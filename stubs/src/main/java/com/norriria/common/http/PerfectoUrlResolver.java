/*
 * Replacement for the maker's URL library: fills the placeholders of an application URL pattern.
 */
package com.norriria.common.http;

import org.apache.commons.lang3.StringUtils;

public final class PerfectoUrlResolver {
    private static final String TENANT_ID_PLACEHOLDER = "<tenantId>";
    private static final String DOMAIN_PLACEHOLDER = "<domain>";

    private PerfectoUrlResolver() {
    }

    /**
     * Fills "&lt;tenantId&gt;" and "&lt;domain&gt;" where a value is given, then appends the suffix. A
     * tenant id built from a host ("acme-example-com" for domain "example.com") loses its domain
     * part, so the URL names the host the tenant came from.
     */
    public static String resolveUrl(String url, String tenantId, String suffix, String domain) {
        String result = url;
        if (StringUtils.isNotEmpty(tenantId)) {
            if (StringUtils.isNotEmpty(domain)) {
                tenantId = StringUtils.removeEnd(tenantId, "-" + domain.replace('.', '-'));
            }
            result = StringUtils.replace(result, TENANT_ID_PLACEHOLDER, tenantId);
        }
        if (StringUtils.isNotEmpty(domain)) {
            result = StringUtils.replace(result, DOMAIN_PLACEHOLDER, domain);
        }
        if (StringUtils.isNotEmpty(suffix)) {
            result = result + suffix;
        }
        return result;
    }
}
