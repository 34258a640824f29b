/*
 * Determines the tenant of each HTTP request and stores its normalized form in the tenant header
 * before the chain continues. Sources are tried in order: the tenant header, then the "X-tenant"
 * header. The operator tenant comes next, but only when the "authenticator.internal" flag is set
 * or the servlet path matches an internal URL pattern. After that come the tenant found by
 * TenantUrlExtractor and, finally, the tenant query parameter. On internal paths, any tenant other
 * than the operator tenant is refused with a 401. A request with no tenant, or with the
 * placeholder "UNCONFIGURED_TENANT_ID", gets a 400 and stops here.
 */
package com.norriria.authentication.filter;

import com.norriria.authentication.AuthenticatorUtils;
import com.norriria.authentication.TenantIdNormalizer;
import com.norriria.authentication.util.TenantUrlExtractor;
import com.norriria.http.util.ResponseUtil;
import com.norriria.lookup.LookupService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;

public class TenantIdUrlResolverFilter extends PerfectoFilter implements Filter {
    /**
     * The %s receives the configured tenant header name.
     */
    private static final String MISSING_TENANTID_HEADER_ERROR = "Missing %s header";
    private static final String UNCONFIGURED_TENANTID_MCM_VALUE = "UNCONFIGURED_TENANT_ID";
    /**
     * The two %s receive the tenant header name and the request URI, and the placeholder value is
     * appended literally, giving for example "Bad <header> on request: /path -
     * 'UNCONFIGURED_TENANT_ID'".
     */
    private static final String UNCONFIGURED_TENANTID_HEADER_ERROR = "Bad %s header on request: %s - '" + UNCONFIGURED_TENANTID_MCM_VALUE + "'";
    public static final String X_TENANT = "X-tenant";
    public static final String AUTHENTICATOR_INTERNAL_PROPERTY = "authenticator.internal";
    /**
     * Lookup key for a comma-separated list of Ant-style path patterns, read in matchInternalPath.
     */
    public static final String AUTHENTICATOR_INTERNAL_URLS = AUTHENTICATOR_INTERNAL_PROPERTY + ".urls";
    private TenantUrlExtractor tenantUrlExtractor;
    private AuthenticatorUtils authenticatorUtils;
    private LookupService lookupService;

    private static final Logger LOGGER = LoggerFactory.getLogger(TenantIdUrlResolverFilter.class);


    public TenantIdUrlResolverFilter(TenantUrlExtractor tenantUrlExtractor, AuthenticatorUtils authenticatorUtils, LookupService lookupService) {
        this.tenantUrlExtractor = tenantUrlExtractor;
        this.authenticatorUtils = authenticatorUtils;
        this.lookupService = lookupService;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        // Non-HTTP requests pass through, since headers cannot be read or added on them.
        if (!((req instanceof HttpServletRequest) && (res instanceof HttpServletResponse))) {
            filterChain.doFilter(req, res);
            return;
        }
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // add tenant id if missed
        String tenantId = getPerfectoHeader(request, authenticatorUtils.getTenantIdHeader());
        if (StringUtils.isEmpty(tenantId)) {
            // X-tenant is only consulted when the main tenant header is missing or empty.
            tenantId = getPerfectoHeader(request, X_TENANT);
        }

        // If internal authentication or request in internal path allow access only for operator
        boolean internalAuthentication = lookupService.<Boolean>get(AUTHENTICATOR_INTERNAL_PROPERTY, false);
        // With the global flag on, every path is restricted, not only the listed ones. Patterns
        // are matched against getServletPath, which excludes the context path.
        if (internalAuthentication || matchInternalPath(request.getServletPath())) {
            if (StringUtils.isEmpty(tenantId)) {
                // A request without a tenant on an internal path is treated as coming from the
                // operator tenant.
                tenantId = authenticatorUtils.getOperatorTenant();
            } else if (!tenantId.equals(authenticatorUtils.getOperatorTenant())) {
                // The comparison is exact and case-sensitive and happens before normalization, so
                // any value not equal to the operator tenant string is refused.
                String msg = "Access is not allowed for tenant { " + tenantId +"}";
                LOGGER.error(msg);
                ResponseUtil.fillHttpServletResponse(response, HttpServletResponse.SC_UNAUTHORIZED, msg);
                return;
            }
        }

        if (StringUtils.isEmpty(tenantId)) {
            // The URL is only used when no header supplied a tenant, so headers take precedence
            // over it.
            tenantId = tenantUrlExtractor.extractTenantIdFromRequest(request);
        }
        if (StringUtils.isEmpty(tenantId)) {
            // The query parameter is the last source tried.
            tenantId = request.getParameter(TenantUrlExtractor.TENANT_ID_QUERY_PARAM);
        }
        if (StringUtils.isEmpty(tenantId)) {
            String msg = String.format(MISSING_TENANTID_HEADER_ERROR, authenticatorUtils.getTenantIdHeader());
            ResponseUtil.fillHttpServletResponse(response, HttpServletResponse.SC_BAD_REQUEST, msg);
            // Authorization header values are masked so tokens are not written to the log
            LOGGER.warn("Full request: " + request + " headers: " + Collections.list(request.getHeaderNames()).stream().map(header -> header + ": " + (StringUtils.containsIgnoreCase(header, "authorization") ? "***" : request.getHeader(header))).collect(Collectors.joining(", ")) + " RequestURI: " + request.getRequestURI());
            return;
        }
        // The check uses the raw value, so only the exact placeholder string is refused.
        if (tenantId.equals(UNCONFIGURED_TENANTID_MCM_VALUE)) {
            String msg = String.format(UNCONFIGURED_TENANTID_HEADER_ERROR, authenticatorUtils.getTenantIdHeader(), request.getRequestURI());
            ResponseUtil.fillHttpServletResponse(response, HttpServletResponse.SC_BAD_REQUEST, msg);
            return;
        }
        MutableHttpServletRequest mutableHttpServletRequest = getMutableHttpServletRequest(request);
        // Whatever source supplied the tenant, later filters read it back, normalized, from this
        // header on the shared wrapper.
        mutableHttpServletRequest.putHeader(authenticatorUtils.getTenantIdHeader(), TenantIdNormalizer.normalizeTenantId(tenantId));
        filterChain.doFilter(mutableHttpServletRequest, response);
    }

    private Boolean matchInternalPath(String path) {
        AntPathMatcher matcher = new AntPathMatcher();
        List<String> operatorAuthenticationUrls = lookupService.get(AUTHENTICATOR_INTERNAL_URLS, ",", new ArrayList<>());
        return operatorAuthenticationUrls.stream().anyMatch(s -> matcher.match(s, path));
    }

    @Override
    public void destroy() {
    }
}
