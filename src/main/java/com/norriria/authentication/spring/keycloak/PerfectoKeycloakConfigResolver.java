/*
 * Picks the Keycloak deployment for each request by tenant. The tenant id is read from the header
 * named by authenticatorUtils and passed to keycloakDeploymentProvider, whose result is returned
 * unchanged. Lookups slower than 500 ms are logged as warnings naming the tenant.
 */
package com.norriria.authentication.spring.keycloak;

import com.norriria.authentication.AuthenticatorUtils;
import com.norriria.authentication.util.KeycloakDeploymentProvider;

import org.keycloak.adapters.KeycloakConfigResolver;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.spi.HttpFacade;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PerfectoKeycloakConfigResolver implements KeycloakConfigResolver {
    private static final Logger LOGGER = LoggerFactory.getLogger(PerfectoKeycloakConfigResolver.class);
    private KeycloakDeploymentProvider keycloakDeploymentProvider;
    private AuthenticatorUtils authenticatorUtils;

    @Autowired
    public PerfectoKeycloakConfigResolver(KeycloakDeploymentProvider keycloakDeploymentProvider, AuthenticatorUtils authenticatorUtils) {
        this.keycloakDeploymentProvider = keycloakDeploymentProvider;
        this.authenticatorUtils = authenticatorUtils;
    }

    @Override
    public KeycloakDeployment resolve(HttpFacade.Request request) {
        long before = System.currentTimeMillis();
        String tenantId = request.getHeader(authenticatorUtils.getTenantIdHeader());
        // A request without the tenant header cannot be mapped to a deployment and fails with a
        // RuntimeException; an empty header value is not rejected here and goes on to the
        // provider.
        if(tenantId == null) {
            throw new RuntimeException(authenticatorUtils.getTenantIdHeader() + " header is missing from request");
        }
        KeycloakDeployment deployment = keycloakDeploymentProvider.getTenantDeployment(tenantId);
        long total = System.currentTimeMillis() - before;
        // Example: a lookup taking 620 ms logs a warning, while one taking exactly 500 ms does
        // not.
        if(total > 500) {
            LOGGER.warn("Took {} millis to resolve keycloak deployment descriptor for tenant {}", total, tenantId);
        }
        return deployment;
    }
}
