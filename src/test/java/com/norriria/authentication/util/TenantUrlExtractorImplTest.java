/*
 * Builds the real extractor chain over settings held in a MockEnvironment and checks how a
 * request's host becomes a tenant id under an application.url pattern. For host
 * acme.app.example.com the id is the label in the tenantId position joined by dashes to the
 * domain's labels: acme-example-com.
 */
package com.norriria.authentication.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norriria.authentication.AuthenticatorUtils;
import com.norriria.lookup.LookupService;

import org.junit.Test;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;

public class TenantUrlExtractorImplTest {
    @Test
    public void extractsTenantFromHostOfAppUrlPattern() {
        MockEnvironment labelled = new MockEnvironment().withProperty("application.url", "http://<tenantId>.app.<domain>/")
                                                        .withProperty("application.domain", "example.com");
        assertEquals("acme-example-com", extract(labelled, "acme.app.example.com"));
        // The label after the tenant is evil rather than the pattern's app, so the host does not
        // fit the pattern and no tenant is found.
        assertNull("dirty host", extract(labelled, "acme.evil.example.com"));
        assertNull("host without a dot", extract(labelled, "localhost"));
        MockHttpServletRequest onPort = new MockHttpServletRequest("GET", "/rest/v1/user");
        // Here the host arrives in a Host header with a port; the :8080 leaves the id unchanged.
        onPort.addHeader("Host", "acme.app.example.com:8080");
        assertEquals("acme-example-com", extractor(labelled).extractTenantIdFromRequest(onPort));

        // With no application.domain set, the domain is taken from the rest of the host, which
        // gives the same id as above.
        MockEnvironment unlabelled = new MockEnvironment().withProperty("application.url", "https://<tenantId>.<domain>");
        assertEquals("acme-example-com", extract(unlabelled, "acme.example.com"));
    }

    private static String extract(MockEnvironment environment, String host) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/rest/v1/user");
        // setServerName sets a bare host with no port.
        request.setServerName(host);
        return extractor(environment).extractTenantIdFromRequest(request);
    }

    private static TenantUrlExtractorImpl extractor(MockEnvironment environment) {
        // Each call builds a fresh chain, and LookupService reads the given environment.
        return new TenantUrlExtractorImpl(new PerfectoUrlServiceImpl(new AuthenticatorUtils(new LookupService(environment))));
    }
}
