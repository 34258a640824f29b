/*
 * Builds application URLs by passing the configured app URL, the app domain, an optional suffix
 * and a tenant id to PerfectoUrlResolver. The shorter overloads pass null for the parts they omit.
 */
package com.norriria.authentication.util;

import com.norriria.authentication.AuthenticatorUtils;
import com.norriria.common.http.PerfectoUrlResolver;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *
 * General methods to fetch the Perfecto URL
 *
 */
@Component
public class PerfectoUrlServiceImpl implements PerfectoUrlService
{
    private final AuthenticatorUtils authenticatorUtils;

    @Autowired
    public PerfectoUrlServiceImpl(AuthenticatorUtils authenticatorUtils)
    {
        this.authenticatorUtils = authenticatorUtils;
    }

    @Override
    public String getAppUrl()
    {
        return getAppUrl(null);
    }

    @Override
    public String getAppUrl(String suffix)
    {
        return getAppUrl(suffix, null);
    }

    @Override
    public String getAppUrl(String suffix,
                            String tenantId)
    {
        String url = getAppBaseUrl();
        String domain = authenticatorUtils.getAppDomain();

        return PerfectoUrlResolver.resolveUrl(url, tenantId, suffix, domain);
    }

    private String getAppBaseUrl()
    {
        String uiUrl = authenticatorUtils.getAppUrl();

        // Only one trailing slash is removed: "base/" becomes "base", "base//" becomes "base/",
        // and a null app URL stays null.
        return StringUtils.removeEnd(uiUrl, "/");
    }
}
