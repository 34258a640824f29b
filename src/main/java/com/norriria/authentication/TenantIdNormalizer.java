/*
 * Checks and normalizes a tenant id in one static call, rejecting blank or null input with
 * PerfectoBadRequestException before anything else.
 */
package com.norriria.authentication;

import com.norriria.common.error.PerfectoBadRequestException;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Brings the tenant ids of headers and hosts to one realm name: "ACME.example.com" and
 * "acme-example-com" both become "acme-example-com".
 */
public final class TenantIdNormalizer {
    private TenantIdNormalizer() {
    }

    public static String normalizeTenantId(String tenantId) {
        if (StringUtils.isBlank(tenantId)) {
            throw new PerfectoBadRequestException("Missing tenant id");
        }
        // " Acme.Example.COM " becomes "acme-example-com". Locale.ROOT keeps the result the same
        // under every default locale, and only dots are replaced.
        return tenantId.trim().toLowerCase(Locale.ROOT).replace('.', '-');
    }
}
