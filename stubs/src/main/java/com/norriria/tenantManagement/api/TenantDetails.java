/*
 * Replacement for the maker's tenant management library: one tenant's Keycloak settings.
 */
package com.norriria.tenantManagement.api;

public class TenantDetails {
    private final String tenantId;
    private final String externalTenantId;
    private final String keycloakUrl;
    private final String keycloakPublicKey;

    public TenantDetails(String tenantId, String externalTenantId, String keycloakUrl, String keycloakPublicKey) {
        this.tenantId = tenantId;
        this.externalTenantId = externalTenantId;
        this.keycloakUrl = keycloakUrl;
        this.keycloakPublicKey = keycloakPublicKey;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getExternalTenantId() {
        return externalTenantId;
    }

    public String getKeycloakUrl() {
        return keycloakUrl;
    }

    public String getKeycloakPublicKey() {
        return keycloakPublicKey;
    }
}
