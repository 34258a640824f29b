package com.norriria.authentication.util;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Service for extracting tenant id from tenant name on the request URL
 *
 */
@Component
public class TenantUrlExtractorImpl implements TenantUrlExtractor
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TenantUrlExtractorImpl.class);

    private final PerfectoUrlService perfectoUrlService;

    @Autowired
    public TenantUrlExtractorImpl(PerfectoUrlService perfectoUrlService)
    {
        this.perfectoUrlService = perfectoUrlService;
    }

    /**
     * The Host header is used first, and the host parsed from the request URL only when the header
     * is blank. Any exception is logged and null is returned.
     */
    @Override
    public String extractTenantIdFromRequest(HttpServletRequest request)
    {
        String result = null;
        String appUrl = perfectoUrlService.getAppUrl();

        String requestUrl = request.getRequestURL().toString();
        // The Host header may carry a port, which is no part of the tenant or domain.
        String host = StringUtils.substringBefore(request.getHeader("Host"), ":");

        try
        {
            if (StringUtils.isBlank(host))
            {
                // A malformed URL throws here, and the exception is caught below. A URL without a
                // host gives a null host, which then fails at indexOf and is caught the same way.
                URI requestUri = new URI(requestUrl);
                host = requestUri.getHost();
            }

            result = extractExternalTenantId(requestUrl, host, appUrl);

            if (StringUtils.isBlank(result))
            {
                LOGGER.info("Unable to extract tenant from request URL '{}', Host header='{}', with a given uiUrl='{}'",
                            request.getRequestURL(),
                            request.getHeader("Host"),
                            appUrl);
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Error while extracting tenant from request URL '{}', Host header='{}', with a given uiUrl='{}': {}",
                         request.getRequestURL(),
                         request.getHeader("Host"),
                         appUrl,
                         e.getMessage());
        }

        return result;
    }

    /**
     * Extract tenant id from tenant name in the request URL
     *
     * @param requestUrl a request URL to parse
     * @param host the request host to parse
     * @param appUrl pattern for parsing
     * @return tenant ID if found, null otherwise
     */
    private String extractExternalTenantId(String requestUrl, String host, String appUrl)
    {
        String result = null;

        // Example host "a.b.c.d". When the pattern has a label between tenant and domain, tenant
        // is "a", domain is "c.d" and the result is "a-c-d". Without that label, domain is "b.c.d"
        // and the result is "a-b-c-d". A host with no dot gives null.
        int firstDotIndex = host.indexOf(".");
        if (firstDotIndex > -1)
        {
            int secondDotIndex;
            if (emptyApplicationName(appUrl))
            {
                secondDotIndex = firstDotIndex;
            }
            else
            {
                // With only one dot in the host, indexOf returns -1 and the domain becomes the
                // whole host.
                secondDotIndex = host.indexOf(".", firstDotIndex + 1);
            }
            String tenantId = host.substring(0, firstDotIndex);
            String domain = host.substring(secondDotIndex + 1);
            if (validateTenantId(requestUrl, tenantId, domain))
            {
                result = StringUtils.replace(tenantId + "." + domain, ".", "-");
            }
        }

        return result;
    }

    private boolean emptyApplicationName(String appUrl)
    {
        // True when the pattern ends with tenant and domain directly adjacent, with no
        // application-name label between them.
        return appUrl != null && appUrl.endsWith(TENANT_ID_PLACEHOLDER + "." + DOMAIN_PLACEHOLDER);
    }

    /**
     * Compare extracted tenant id with pattern tenant id to prevent potential "dirty" tenant id in the request URL
     *
     * @param requestUrl a request URL to parse
     * @param tenantId extracted tenant id to check
     * @param domain extracted domain to check
     * @return true if tenant id is valid, false otherwise
     */
    private boolean validateTenantId(String requestUrl, String tenantId, String domain)
    {
        boolean result = false;

        String domainUrl = perfectoUrlService.getAppUrl();
        domainUrl = removeProtocol(domainUrl);
        // The pattern with both placeholders filled must occur somewhere in the request URL. Both
        // sides are compared without their protocol, and the check is containment, not equality.
        domainUrl = StringUtils.replace(domainUrl, TENANT_ID_PLACEHOLDER, tenantId);
        domainUrl = StringUtils.replace(domainUrl, DOMAIN_PLACEHOLDER, domain);

        requestUrl = removeProtocol(requestUrl);
        if (requestUrl.contains(domainUrl))
        {
            result = true;
        }
        return result;
    }

    /**
     * Remove protocol part enclosed in <tt>url</tt>
     *
     * @param url the url to clean protocol part
     * @return new string with protocol part removed
     */
    private String removeProtocol(String url)
    {
        String result = url;
        if (StringUtils.isNotBlank(url))
        {
            int colonIndex = url.indexOf(":");
            if (colonIndex > 0)
            {
                result = url.substring(colonIndex + 3);
            }
        }
        return result;
    }
}
