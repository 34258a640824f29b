/*
 * Derives the three custom header names from PerfectoFilter.PERFECTO_PREFIX and reads the
 * Keycloak, client and application settings from LookupService on every call, keeping no copy of
 * its own. It also adds and strips the Bearer prefix of Authorization values for the filters.
 */
package com.norriria.authentication;

import com.norriria.authentication.filter.PerfectoFilter;
import com.norriria.lookup.LookupService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Header names and authentication settings shared by the filters.
 */
@Component
public class AuthenticatorUtils {
    private static final String BEARER_PREFIX = "Bearer ";
    private final LookupService lookupService;

    @Autowired
    public AuthenticatorUtils(LookupService lookupService) {
        this.lookupService = lookupService;
    }

    public String getTenantIdHeader() {
        // The tests send this header as "Perfecto-TenantId"; the CORS and cookie filters use these
        // same names.
        return PerfectoFilter.PERFECTO_PREFIX + "-TenantId";
    }

    public String getPerfectoAuthorizationHeader() {
        return PerfectoFilter.PERFECTO_PREFIX + "-Authorization";
    }

    public String getUserContextStackHeader() {
        return PerfectoFilter.PERFECTO_PREFIX + "-UserContextStack";
    }

    public String getOperatorTenant() {
        // Only this setting has a fallback: without a value the operator tenant is "operator".
        return lookupService.get("authenticator.operator_tenant", "operator");
    }

    public String getKeycloakUrl() {
        return lookupService.get("authenticator.keycloak.url");
    }

    public String getAuthenticationClientId() {
        return lookupService.get("authenticator.client_id");
    }

    public String getAppUrl() {
        return lookupService.get("application.url");
    }

    public String getAppDomain() {
        return lookupService.get("application.domain");
    }

    public String createAuthenticationHeader(String token) {
        // createAuthenticationHeader("abc") gives "Bearer abc", and parseAuthenticationHeader
        // turns that back into "abc".
        return BEARER_PREFIX + token;
    }

    /** The token of an Authorization header value; a value without "Bearer " is returned as it is. */
    public String parseAuthenticationHeader(String header) {
        // removeStart matches case-sensitively, so "bearer abc" comes back unchanged; a null
        // header gives null.
        return StringUtils.removeStart(header, BEARER_PREFIX);
    }
}
