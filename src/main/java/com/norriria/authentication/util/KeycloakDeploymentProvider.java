/*
 * Builds and caches a Keycloak adapter deployment per tenant, so bearer tokens can be checked
 * against that tenant's realm. The public getTenantDeployment looks the tenant up in a Guava
 * cache. On a miss it fetches the tenant's details, turns them into an AdapterConfig and builds a
 * deployment that shares the one HTTP client made in postConstruct. postConstruct must therefore
 * run before the first lookup, which Spring does for this component after injection. Slow steps
 * are logged as warnings, and loader failures are rethrown to the caller.
 */
package com.norriria.authentication.util;

import com.norriria.authentication.AuthenticatorUtils;
import com.norriria.authentication.MultiKeycloakAuthenticator;
import com.norriria.authentication.TenantIdNormalizer;
import com.norriria.http.client.impl.HttpClientFactory;
import com.norriria.tenantManagement.api.TenantDetails;
import com.norriria.tenantManagement.error.TenantNotFoundException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.representations.adapters.config.AdapterConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;
import org.apache.http.client.HttpClient;

/**
 * A service class for getting Keycloak deployment by tenant ID
 *
 */
@Component
public class KeycloakDeploymentProvider
{
    private static final Logger LOGGER = LoggerFactory.getLogger(KeycloakDeploymentProvider.class);

    private final HttpClientFactory httpClientFactory;

    private final AuthenticatorUtils authenticatorUtils;

    private final MultiKeycloakAuthenticator multiKeycloakAuthenticator;

    /**
     * Entries expire one hour after they are written, so a changed realm key or Keycloak URL shows
     * up within an hour. A failed load stores nothing, so the next call for that tenant loads
     * again. recordStats keeps hit and miss counts.
     */
    private Cache<String, KeycloakDeployment> keycloakDeploymentsCache = CacheBuilder.newBuilder()
                                                                                     .recordStats()
                                                                                     .expireAfterWrite(1, TimeUnit.HOURS)
                                                                                     .build();

    /**
     * Shared by every deployment built here; it is null until postConstruct runs.
     */
    private HttpClient httpClient;

    @Autowired
    public KeycloakDeploymentProvider(HttpClientFactory httpClientFactory,
                                      AuthenticatorUtils authenticatorUtils,
                                      MultiKeycloakAuthenticator multiKeycloakAuthenticator)
    {
        this.httpClientFactory = httpClientFactory;
        this.authenticatorUtils = authenticatorUtils;
        this.multiKeycloakAuthenticator = multiKeycloakAuthenticator;
    }

    @PostConstruct
    public void postConstruct()
    {
        // TimeUnit turns 5 seconds into 5000 ms, which is cast to int for the factory.
        this.httpClient = this.httpClientFactory.createNativeHttpClient((int) TimeUnit.SECONDS.toMillis(5));
    }

    public KeycloakDeployment getTenantDeployment(String tenantId)
    {
        try
        {
            // Guava runs the loader only on a miss, and concurrent callers for the same tenant
            // wait for a single load instead of each fetching details.
            return keycloakDeploymentsCache.get(tenantId, () -> {
                long before = System.currentTimeMillis();
                TenantDetails tenantDetails = multiKeycloakAuthenticator.getTenantDetails(tenantId);

                // A null answer becomes TenantNotFoundException, which ends the load without
                // caching an entry.
                if (tenantDetails == null)
                {
                    throw new TenantNotFoundException(tenantId);
                }

                long total = System.currentTimeMillis() - before;
                // The two steps are timed separately, and either one above 500 ms logs a warning.
                // For example, 730 ms for the details call is logged, but the result is still
                // used.
                if (total > 500)
                {
                    LOGGER.warn("Took {} millis to get tenant details for tenant '{}' in getTenantDeployment",
                                total,
                                tenantId);
                }

                before = System.currentTimeMillis();
                KeycloakDeployment result = getTenantDeployment(tenantDetails);
                total = System.currentTimeMillis() - before;

                if (total > 500)
                {
                    LOGGER.warn("Took {} millis to get tenant deployment for tenant '{}' in getTenantDeployment",
                                total,
                                tenantId);
                }

                return result;
            });
        }
        catch (ExecutionException | UncheckedExecutionException e)
        {
            // Guava wraps loader failures: checked ones in ExecutionException and unchecked ones
            // in UncheckedExecutionException. wrapAndThrow rethrows the cause itself when it is
            // unchecked and wraps a checked cause in UndeclaredThrowableException. It always
            // throws, so this return only satisfies the compiler.
            return ExceptionUtils.wrapAndThrow(e.getCause());
        }
    }

    private KeycloakDeployment getTenantDeployment(TenantDetails tenantDetails)
    {
        // A blank external id, such as null or "  ", falls back to the internal tenant id for the
        // realm name.
        String externalTenantId = tenantDetails.getExternalTenantId();

        if (StringUtils.isBlank(externalTenantId))
        {
            externalTenantId = tenantDetails.getTenantId();
        }

        return getTenantDeployment(externalTenantId,
                                   tenantDetails.getKeycloakPublicKey(),
                                   tenantDetails.getKeycloakUrl());
    }

    private KeycloakDeployment getTenantDeployment(String tenantId,
                                                   String tenantPublicKey,
                                                   String keycloakUrl)
    {
        // "/auth" is appended directly to the stored Keycloak base URL, so base B becomes B/auth.
        String keycloakAuthUrl = keycloakUrl + "/auth";

        String clientId = authenticatorUtils.getAuthenticationClientId();

        AdapterConfig adapterConfig = new AdapterConfig();
        // The realm is the tenant id after TenantIdNormalizer, and the resource is the
        // authentication client id shared by all tenants.
        adapterConfig.setRealm(TenantIdNormalizer.normalizeTenantId(tenantId));
        adapterConfig.setResource(clientId);
        adapterConfig.setRealmKey(tenantPublicKey);
        adapterConfig.setAuthServerUrl(keycloakAuthUrl);
        // Bearer-only and public: the deployment verifies incoming tokens with the realm key and
        // starts no login flow. SSL is not required, and the token is exposed to the request.
        adapterConfig.setBearerOnly(true);
        adapterConfig.setSslRequired("none");
        adapterConfig.setExposeToken(true);
        adapterConfig.setPublicClient(true);

        KeycloakDeployment deployment = KeycloakDeploymentBuilder.build(adapterConfig);
        // Every deployment reuses the single client built in postConstruct instead of creating its
        // own.
        deployment.setClient(httpClient);
        return deployment;
    }
}
