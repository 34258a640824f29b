/*
 * Puts a user context for the authenticated caller into UserContextHolder while the chain runs and
 * removes it afterward. It takes the Keycloak principal and its realm from the Spring Security
 * authentication. When that realm equals the tenant header, the caller is the operator tenant and
 * the user-context-stack header holds a non-empty JSON array, that stack is installed. Otherwise
 * MultiKeycloakAuthenticator builds a single context from the realm, the offline-token header and
 * the access token. The finally block removes the context on every path, including errors, so
 * nothing set for one request stays in UserContextHolder after it.
 */
package com.norriria.authentication.filter;

import com.norriria.authentication.AuthenticatorUtils;
import com.norriria.authentication.MultiKeycloakAuthenticator;
import com.norriria.common.error.PerfectoBadRequestException;
import com.norriria.common.json.JsonTranslation;
import com.norriria.http.util.ResponseUtil;
import com.norriria.usercontext.UserContext;
import com.norriria.usercontext.UserContextHolder;
import com.norriria.usercontext.UserContextImpl;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.KeycloakPrincipal;
import org.keycloak.KeycloakSecurityContext;
import org.keycloak.adapters.springsecurity.account.SimpleKeycloakAccount;
import org.keycloak.representations.AccessToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class UserContextFilter extends PerfectoFilter implements Filter {
    private final MultiKeycloakAuthenticator authenticator;
    private AuthenticatorUtils authenticatorUtils;

    public UserContextFilter(MultiKeycloakAuthenticator authenticator, AuthenticatorUtils authenticatorUtils) {
        this.authenticator = authenticator;
        this.authenticatorUtils = authenticatorUtils;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        // Non-HTTP requests pass through without a user context.
        if (!((req instanceof HttpServletRequest) && (res instanceof HttpServletResponse))) {
            filterChain.doFilter(req, res);
            return;
        }
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            // Without an authentication there is no principal to build a context from.
            if (authentication == null)
                return;
            // The casts expect the details to be a SimpleKeycloakAccount holding a
            // KeycloakPrincipal, the form Keycloak's Spring Security adapter uses.
            SimpleKeycloakAccount keycloakAccount = (SimpleKeycloakAccount) authentication.getDetails();
            String tenantId = getPerfectoHeader(request, authenticatorUtils.getTenantIdHeader());
            String offlineToken = getPerfectoHeader(request, authenticatorUtils.getPerfectoAuthorizationHeader());
            KeycloakPrincipal<KeycloakSecurityContext> principal = (KeycloakPrincipal<KeycloakSecurityContext>) keycloakAccount.getPrincipal();
            String authenticatedRealm = principal.getKeycloakSecurityContext().getRealm();
            // Because && short-circuits, applyUserContextStack is only called when the token realm
            // equals the tenant header. On a mismatch, or when no stack is applied, the context is
            // built from the principal.
            if (!(StringUtils.equals(authenticatedRealm, tenantId) && applyUserContextStack(request, tenantId))) {
                UserContextHolder.setUserContext(createUserContextFromKeycloakPrincipal(principal, offlineToken));
            }
            // The chain receives the original request and response, not a wrapper.
            filterChain.doFilter(req, res);
        } catch (PerfectoBadRequestException e) {
            ResponseUtil.fillHttpServletResponse(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        } finally {
            // Runs even when the chain throws or a bad request is answered.
            UserContextHolder.removeUserContext();
        }
    }

    /**
     * Returns true only after a non-empty stack has been installed. For example, an
     * operator-tenant request with the header value "[]" parses to an empty array, returns false
     * and falls back to the principal's context.
     */
    private boolean applyUserContextStack(HttpServletRequest request, String tenantId) {
        String userContextStackHeader = getPerfectoHeader(request, authenticatorUtils.getUserContextStackHeader());
        // Only the operator tenant may supply a stack; for other tenants the header is ignored.
        if(authenticatorUtils.getOperatorTenant().equals(tenantId) && !StringUtils.isBlank(userContextStackHeader)){
            UserContextImpl[] userContextStack = JsonTranslation.jsonString2Object(userContextStackHeader, UserContextImpl[].class);
            if(userContextStack.length == 0)
                return false;
            UserContextHolder.setUserContextStack(Arrays.asList(userContextStack));
            return true;
        }
        return false;
    }

    /**
     * The context's tenant is the token's realm rather than the tenant header, so it names the
     * realm that issued the token.
     */
    private UserContext createUserContextFromKeycloakPrincipal(KeycloakPrincipal<KeycloakSecurityContext> principal,
                                                               String offlineToken) {
        String externalTenantId = principal.getKeycloakSecurityContext().getRealm();
        String token = principal.getKeycloakSecurityContext().getTokenString();
        AccessToken accessToken = principal.getKeycloakSecurityContext().getToken();
        // Both the raw token string and its parsed AccessToken are passed, along with the offline
        // token, which may be null when the header is absent.
        return authenticator.createUserContext(externalTenantId, offlineToken, token, accessToken);
    }

    @Override
    public void destroy() {
    }
}
