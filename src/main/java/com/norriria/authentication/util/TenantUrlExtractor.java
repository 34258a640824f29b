package com.norriria.authentication.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Service for extracting tenant id from tenant name on the request URL
 *
 */
public interface TenantUrlExtractor
{
    String TENANT_ID_QUERY_PARAM = "TENANTID";
    /**
     * These placeholders appear in the configured application URL pattern. The extractor replaces
     * them with values taken from the host.
     */
    String TENANT_ID_PLACEHOLDER = "<tenantId>";
    String DOMAIN_PLACEHOLDER = "<domain>";

    /**
     * Extract tenant id from tenant name in the request URL
     *
     * @param request a request to parse
     * @return tenant ID if found, null otherwise
     */
    String extractTenantIdFromRequest(HttpServletRequest request);
}
