/*
 * Sends unauthenticated requests to the tenant's OpenID Connect login page and passes all other
 * requests on. doFilter reads the tenant header through getPerfectoHeader and checks whether
 * Spring Security already holds an authentication. It also calls shouldRedirect, which reads the
 * "authenticator.redirect" lookup flag. When a redirect is needed, it rebuilds the app URL for the
 * current path and query. It then redirects to the Keycloak authorization endpoint with that URL
 * as redirect_uri, so the login returns with the "code" parameter that KeycloakCodeToTokenFilter
 * exchanges.
 */
package com.norriria.authentication.filter;

import com.norriria.authentication.AuthenticatorUtils;
import com.norriria.authentication.TenantIdNormalizer;
import com.norriria.authentication.util.PerfectoUrlService;
import com.norriria.common.error.PerfectoBadRequestException;
import com.norriria.http.util.ResponseUtil;
import com.norriria.lookup.LookupService;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class AuthenticationRedirectFilter extends PerfectoFilter implements Filter {
    private PerfectoUrlService perfectoUrlService;
    private final LookupService lookupService;
    private AuthenticatorUtils authenticatorUtils;

    public AuthenticationRedirectFilter(PerfectoUrlService perfectoUrlService, LookupService lookupService, AuthenticatorUtils authenticatorUtils) {
        this.perfectoUrlService = perfectoUrlService;
        this.lookupService = lookupService;
        this.authenticatorUtils = authenticatorUtils;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // Non-HTTP requests skip every check, since the redirect needs the HTTP request and
        // response methods.
        if ( ! ((servletRequest instanceof HttpServletRequest) && (servletResponse instanceof HttpServletResponse)) ){
            filterChain.doFilter(servletRequest, servletResponse);
            return;
        }
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        try {
            // getPerfectoHeader matches the header name ignoring case and treating '_' as '-'; the
            // result is null when no header matches.
            String tenantId = getPerfectoHeader(request, authenticatorUtils.getTenantIdHeader());
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // Requests that already carry an authentication, or where redirecting is turned off,
            // continue down the chain unchanged.
            if (shouldRedirect() && authentication == null) {
                String keycloakServer = authenticatorUtils.getKeycloakUrl();
                String clientId = authenticatorUtils.getAuthenticationClientId();
                String redirectUrl = perfectoUrlService.getAppUrl(request.getRequestURI(), tenantId);
                // The original query string is put back on the app URL so the user returns to the
                // same request after login; a null query string adds no query.
                UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(redirectUrl)
                        .query(request.getQueryString())
                        .build();
                // The realm segment is the normalized tenant id. The return URL is URL-encoded as
                // one redirect_uri value, so its own '?' and '&' are not read as parameters of the
                // authorization request.
                String url = keycloakServer + "/auth/realms/" + TenantIdNormalizer.normalizeTenantId(tenantId) + "/protocol/openid-connect/auth" +
                        "?client_id=" + clientId + "&redirect_uri=" + URLEncoder.encode(uriComponents.toUriString(), "UTF-8") + "&response_type=code";

                response.sendRedirect(url);

            } else {
                filterChain.doFilter(request, response);
            }
        }catch (PerfectoBadRequestException e){
            ResponseUtil.fillHttpServletResponse(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Redirecting stays on unless the "authenticator.redirect" lookup value turns it off; with no
     * LookupService the default of true is used.
     */
    private boolean shouldRedirect() {
        boolean result = true;
        if (lookupService != null){
            result = lookupService.get("authenticator.redirect", true);
        }
        return result;
    }


}
