/*
 * Replacement for the maker's tenant management service (which can't be had here): the tenants are
 * read from the settings tenant.<tenantId>.keycloak_url, .keycloak_public_key and .external_tenant_id.
 */
package com.norriria.tenantManagement.api;

import com.norriria.lookup.LookupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TenantManagementService {
    private final LookupService lookupService;

    @Autowired
    public TenantManagementService(LookupService lookupService) {
        this.lookupService = lookupService;
    }

    /** The tenant's details, null when the tenant has no keycloak_url setting. */
    public TenantDetails getTenantDetails(String tenantId) {
        String prefix = "tenant." + tenantId + ".";
        String keycloakUrl = lookupService.get(prefix + "keycloak_url");
        if (keycloakUrl == null) {
            return null;
        }
        return new TenantDetails(tenantId, lookupService.get(prefix + "external_tenant_id"), keycloakUrl,
                lookupService.get(prefix + "keycloak_public_key"));
    }
}
