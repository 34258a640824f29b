/*
 * Exchanges an OAuth authorization code found in the request for an access token and forwards the
 * request with that token in its Authorization header. doFilter wraps the request in a
 * MutableHttpServletRequest. It calls the token endpoint of the tenant's Keycloak deployment only
 * when Spring Security holds no authentication and a non-blank "code" parameter is present. The
 * redirect_uri sent with the exchange is the current app URL minus the code parameter. That
 * reproduces the redirect_uri AuthenticationRedirectFilter sent for the same path and query, which
 * OAuth 2.0 requires to match. On an HTTP failure the response becomes a 500 and the chain stops.
 */
package com.norriria.authentication.filter;

import com.norriria.authentication.AuthenticatorUtils;
import com.norriria.authentication.util.KeycloakDeploymentProvider;
import com.norriria.authentication.util.PerfectoUrlService;
import com.norriria.http.util.ResponseUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.representations.AccessTokenResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

public class KeycloakCodeToTokenFilter extends PerfectoFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(KeycloakCodeToTokenFilter.class);

    private PerfectoUrlService perfectoUrlService;
    private KeycloakDeploymentProvider keycloakDeploymentProvider;
    private AuthenticatorUtils authenticatorUtils;

    public KeycloakCodeToTokenFilter(PerfectoUrlService perfectoUrlService, KeycloakDeploymentProvider keycloakDeploymentProvider, AuthenticatorUtils authenticatorUtils) {
        this.perfectoUrlService = perfectoUrlService;
        this.keycloakDeploymentProvider = keycloakDeploymentProvider;
        this.authenticatorUtils = authenticatorUtils;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        // The tenant header is read with getHeader directly, so only the configured name is
        // matched, without getPerfectoHeader's '_' to '-' mapping.
        String tenantId = request.getHeader(authenticatorUtils.getTenantIdHeader());
        // An existing MutableHttpServletRequest is reused rather than wrapped again, so headers
        // put by earlier filters stay visible.
        MutableHttpServletRequest mutableRequest = getMutableHttpServletRequest(request);

        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        String code = mutableRequest.getParameter("code");
        // An existing authentication skips the exchange even if a code parameter is still in the
        // URL.
        if (authentication == null && !StringUtils.isBlank(code)) {
            String redirectUrl = getCurrentUrlWithoutCodeParameter(tenantId, request);
            try {
                AccessTokenResponse accessTokenResponse = ServerRequest.invokeAccessCodeToToken(keycloakDeploymentProvider.getTenantDeployment(tenantId), code, redirectUrl, null);
                // Putting the token into Authorization lets later authentication treat the request
                // as if the client had sent the token itself.
                mutableRequest.putHeader("Authorization", authenticatorUtils.createAuthenticationHeader(accessTokenResponse.getToken()));
            } catch (ServerRequest.HttpFailure httpFailure) {
                // Only ServerRequest.HttpFailure is caught. The status and error go to the log,
                // while the client receives only a generic "Authentication failed" 500.
                LOGGER.error("Failed getting access token for code. Status:" + httpFailure.getStatus() + " Error: " + httpFailure.getError(), httpFailure);
                ResponseUtil.fillHttpServletResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Authentication failed");
                return;
            }
        }
        // Requests without a code, or already authenticated, pass on as the wrapper with no added
        // header.
        filterChain.doFilter(mutableRequest, response);
    }

    @Override
    public void destroy() {
    }

    /**
     * Rebuilds the current app URL with every query parameter except "code". For example,
     * "code=abc&state=x" yields "?state=x". The query is parsed as the login redirect parses it,
     * so the other parameters keep their order, repeats and entries without "=".
     */
    private String getCurrentUrlWithoutCodeParameter(String tenantId,HttpServletRequest request) {
        // The app URL comes from PerfectoUrlService for the request path and tenant, the same call
        // the login redirect makes.
        String redirectUrl = perfectoUrlService.getAppUrl(request.getRequestURI(), tenantId);
        UriComponents uriComponents = UriComponentsBuilder.fromHttpUrl(redirectUrl)
                .query(request.getQueryString())
                .replaceQueryParam("code")
                .build();
        return uriComponents.toUriString();
    }

}
