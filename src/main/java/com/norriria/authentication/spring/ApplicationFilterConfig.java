/*
 * Declares servlet registrations for four Keycloak filter beans, each bound only to
 * DO_NOT_USE_URL. Spring Boot otherwise registers every Filter bean with the servlet container for
 * all requests. A FilterRegistrationBean for the same filter replaces that default mapping, so
 * these filters do not also run as plain servlet filters on normal paths. Each bean method builds
 * a one-element pattern list and wraps the matching injected filter in its own registration.
 */
package com.norriria.authentication.spring;

import java.util.ArrayList;
import java.util.List;

import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticatedActionsFilter;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;
import org.keycloak.adapters.springsecurity.filter.KeycloakPreAuthActionsFilter;
import org.keycloak.adapters.springsecurity.filter.KeycloakSecurityContextRequestFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ApplicationFilterConfig {
    /**
     * Servlet URL pattern given to every registration below. No request path outside this pattern
     * reaches these filters through the servlet container's own mapping.
     */
    public static final String DO_NOT_USE_URL = "/do_not_use_url/*";
    @Autowired
    private KeycloakPreAuthActionsFilter keycloakPreAuthActionsFilter;
    @Autowired
    private KeycloakAuthenticationProcessingFilter keycloakAuthenticationProcessingFilter;
    @Autowired
    private KeycloakAuthenticatedActionsFilter keycloakAuthenticatedActionsFilter;
    @Autowired
    private KeycloakSecurityContextRequestFilter keycloakSecurityContextRequestFilter;

    /**
     * Registration for the processing filter; the other three bean methods repeat the same steps,
     * each with a different injected filter.
     */
    @Bean
    public FilterRegistrationBean keycloakAuthenticationProcessingFilterRegistration() {
        List<String> urlPatterns = new ArrayList<>();
        // setUrlPatterns replaces the default all-paths mapping with just this one pattern.
        urlPatterns.add(DO_NOT_USE_URL);

        FilterRegistrationBean filter = new FilterRegistrationBean();
        filter.setFilter(keycloakAuthenticationProcessingFilter);
        filter.setUrlPatterns(urlPatterns);

        return filter;
    }

    @Bean
    public FilterRegistrationBean keycloakPreAuthActionsFilterRegistration() {
        List<String> urlPatterns = new ArrayList<>();
        urlPatterns.add(DO_NOT_USE_URL);

        FilterRegistrationBean filter = new FilterRegistrationBean();
        filter.setFilter(keycloakPreAuthActionsFilter);
        filter.setUrlPatterns(urlPatterns);

        return filter;
    }

    @Bean
    public FilterRegistrationBean keycloakAuthenticatedActionsFilterRegistration() {
        List<String> urlPatterns = new ArrayList<>();
        urlPatterns.add(DO_NOT_USE_URL);

        FilterRegistrationBean filter = new FilterRegistrationBean();
        filter.setFilter(keycloakAuthenticatedActionsFilter);
        filter.setUrlPatterns(urlPatterns);

        return filter;
    }

    @Bean
    public FilterRegistrationBean keycloakSecurityContextRequestFilterRegistration() {
        List<String> urlPatterns = new ArrayList<>();
        urlPatterns.add(DO_NOT_USE_URL);

        FilterRegistrationBean filter = new FilterRegistrationBean();
        filter.setFilter(keycloakSecurityContextRequestFilter);
        filter.setUrlPatterns(urlPatterns);

        return filter;
    }
}
