/*
 * Replacement for the maker's tenant management library: an unknown tenant, answered with 404.
 */
package com.norriria.tenantManagement.error;

import com.norriria.common.error.PerfectoException;

import javax.ws.rs.core.Response;

public class TenantNotFoundException extends PerfectoException {
    public TenantNotFoundException(String tenantId) {
        super("Tenant '" + tenantId + "' not found", Response.Status.NOT_FOUND);
    }
}
