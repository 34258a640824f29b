/*
 * Links requests to the Keycloak realm of their tenant. Tenant details come from
 * TenantManagementService, while every token operation first asks KeycloakDeploymentProvider for
 * the tenant's deployment and hands it to the Keycloak adapter. An offline token is exchanged for
 * an access token through a refresh call, and an access token is checked with the adapter's
 * verifier. createUserContext copies the tenant, both tokens and the preferred user name into a
 * new UserContextImpl. Nothing is kept between calls.
 */
package com.norriria.authentication;

import com.norriria.authentication.util.KeycloakDeploymentProvider;
import com.norriria.common.error.PerfectoException;
import com.norriria.tenantManagement.api.TenantDetails;
import com.norriria.tenantManagement.api.TenantManagementService;
import com.norriria.usercontext.UserContext;
import com.norriria.usercontext.UserContextImpl;

import java.io.IOException;

import javax.ws.rs.core.Response;

import org.keycloak.adapters.ServerRequest;
import org.keycloak.adapters.rotation.AdapterTokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.representations.AccessToken;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Works with the Keycloak realm of each tenant: tenant details, offline token exchange, token
 * validation and the user context of a token.
 */
@Component
public class MultiKeycloakAuthenticator {
    private final TenantManagementService tenantManagementService;
    /**
     * Injected through the field, and lazily, since the provider takes this authenticator in its
     * constructor.
     */
    @Autowired
    @Lazy
    private KeycloakDeploymentProvider keycloakDeploymentProvider;

    @Autowired
    public MultiKeycloakAuthenticator(TenantManagementService tenantManagementService) {
        this.tenantManagementService = tenantManagementService;
    }

    public TenantDetails getTenantDetails(String tenantId) {
        return tenantManagementService.getTenantDetails(tenantId);
    }

    /**
     * Exchanges the offline token for an access token at the tenant's realm. A refused token ends
     * with UNAUTHORIZED.
     */
    public String getAccessToken(String tenantId, String offlineToken) {
        try {
            // invokeRefresh sends the offline token as a refresh grant to the deployment's token
            // endpoint. Only the new access token string is kept; the rest of the answer is
            // dropped.
            return ServerRequest.invokeRefresh(keycloakDeploymentProvider.getTenantDeployment(tenantId), offlineToken).getToken();
        } catch (ServerRequest.HttpFailure e) {
            // HttpFailure means Keycloak answered with an error status, for example for an unknown
            // token or for one from another realm; the tests show this with an operator token sent
            // for acme.
            throw new PerfectoException("Offline token refused for tenant '" + tenantId + "': " + e.getError(), Response.Status.UNAUTHORIZED);
        } catch (IOException e) {
            // An IOException means there was no usable answer, so this is a server error rather
            // than a refused token.
            throw new PerfectoException("Failed to reach Keycloak for tenant '" + tenantId + "': " + e.getMessage(), Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean validateAccessToken(String tenantId, String accessToken) {
        try {
            // Any VerificationException, such as a bad signature or an expired token, becomes
            // false; other exceptions pass to the caller.
            AdapterTokenVerifier.verifyToken(accessToken, keycloakDeploymentProvider.getTenantDeployment(tenantId));
            return true;
        } catch (VerificationException e) {
            return false;
        }
    }

    /**
     * The tenant id is stored exactly as passed in, so the caller decides whether it is
     * normalized; the user name is the token's preferred_username claim.
     */
    public UserContext createUserContext(String externalTenantId, String offlineToken, String token, AccessToken accessToken) {
        UserContextImpl userContext = new UserContextImpl();
        userContext.setTenantId(externalTenantId);
        userContext.setUserName(accessToken.getPreferredUsername());
        userContext.setOfflineToken(offlineToken);
        userContext.setAccessToken(token);
        return userContext;
    }
}
