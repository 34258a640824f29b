/*
 * Makes sure a request carries a usable access token in its Authorization header before the rest
 * of the chain runs. The filter falls back to the offline-token header, read through
 * getPerfectoHeader, when the request has no Authorization header or MultiKeycloakAuthenticator
 * rejects its token for the tenant. A fallback value starting with "Bearer " is used directly as
 * an access token. Any other value is exchanged for one through
 * MultiKeycloakAuthenticator.getAccessToken. The chosen token is written into the Authorization
 * header of a MutableHttpServletRequest, and a PerfectoException becomes a response with the
 * exception's own status and message.
 */
package com.norriria.authentication.filter;

import com.norriria.authentication.AuthenticatorUtils;
import com.norriria.authentication.MultiKeycloakAuthenticator;
import com.norriria.common.error.PerfectoException;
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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfflineTokenAuthenticatorFilter extends PerfectoFilter implements Filter {
    private static final Logger LOGGER = LoggerFactory.getLogger(OfflineTokenAuthenticatorFilter.class);
    private final MultiKeycloakAuthenticator multiKeycloakAuthenticator;
    private AuthenticatorUtils authenticatorUtils;

    public OfflineTokenAuthenticatorFilter(MultiKeycloakAuthenticator multiKeycloakAuthenticator, AuthenticatorUtils authenticatorUtils) {
        this.multiKeycloakAuthenticator = multiKeycloakAuthenticator;
        this.authenticatorUtils = authenticatorUtils;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        // Non-HTTP requests pass through untouched because headers cannot be read or added on
        // them.
        if (!((req instanceof HttpServletRequest) && (res instanceof HttpServletResponse))) {
            filterChain.doFilter(req, res);
            return;
        }
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            MutableHttpServletRequest mutableRequest = getMutableHttpServletRequest(request);
            String tenantId = getPerfectoHeader(request, authenticatorUtils.getTenantIdHeader());
            // The servlet getHeader lookup matches the name ignoring case.
            String accessTokenHeader = request.getHeader("Authorization");
            // An invalid token is not refused here: it triggers the same fallback as a missing
            // header. If no offline token is sent, the request continues with its original header.
            if (accessTokenHeader == null || !isAccessTokenValid(tenantId, authenticatorUtils.parseAuthenticationHeader(accessTokenHeader))) { // Check if receive access token in header
                String offlineToken = getPerfectoHeader(request, authenticatorUtils.getPerfectoAuthorizationHeader());
                if (StringUtils.isNotBlank(offlineToken)) {
                    final String accessToken;
                    // A Bearer-prefixed value is already an access token. It goes through
                    // parseAuthenticationHeader, the same call used on the Authorization header
                    // above, and no exchange call is made.
                    if (offlineToken.startsWith("Bearer ")) {
                        accessToken = authenticatorUtils.parseAuthenticationHeader(offlineToken);
                    } else {
                        LOGGER.debug("Acquiring access token using offline token for tenant '" + tenantId + "' from authenticator");
                        accessToken = multiKeycloakAuthenticator.getAccessToken(tenantId, offlineToken);
                    }
                    // Later filters read this token from the wrapper's Authorization header.
                    mutableRequest.putHeader("Authorization", authenticatorUtils.createAuthenticationHeader(accessToken));
                }
            }
            filterChain.doFilter(mutableRequest, response);
        } catch (PerfectoException e) {
            // The status comes from the exception's getResponseStatus rather than being fixed, and
            // the chain is not continued.
            ResponseUtil.fillHttpServletResponse(response, e.getResponseStatus().getStatusCode(), e.getMessage());
        }
    }

    @Override
    public void destroy() {
    }

    /**
     * Validation is per tenant, so a token is checked against the tenant named in the request
     * header.
     */
    private boolean isAccessTokenValid(String tenantId, String accessToken) {
        return multiKeycloakAuthenticator.validateAccessToken(tenantId, accessToken);
    }
}
