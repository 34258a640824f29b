package com.norriria.authentication.util;

/**
 *
 * General methods to fetch the Perfecto URL
 *
 */
public interface PerfectoUrlService
{
    String getAppUrl();

    String getAppUrl(String suffix);

    /**
     * Builds the application URL for a tenant, with a suffix appended.
     */
    String getAppUrl(String suffix,
                     String tenantId);
}
