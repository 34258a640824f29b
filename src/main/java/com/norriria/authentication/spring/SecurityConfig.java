/*
 * Sets up Spring Security on top of the Keycloak adapter for stateless, per-tenant token
 * authentication. Which paths are protected comes from two lookupService keys. If a secure-URL
 * list is configured, only those paths need authentication and all others skip security entirely;
 * otherwise everything except an ignore list needs authentication. Custom filters are chained
 * around the Keycloak filters so that CORS, cookie, tenant and token handling run before Keycloak
 * authenticates, and redirect, failure and user-context handling run after it.
 */
package com.norriria.authentication.spring;

import com.norriria.authentication.AuthenticatorUtils;
import com.norriria.authentication.MultiKeycloakAuthenticator;
import com.norriria.authentication.filter.AuthenticationFailedFilter;
import com.norriria.authentication.filter.AuthenticationRedirectFilter;
import com.norriria.authentication.filter.CORSFilter;
import com.norriria.authentication.filter.CookieToHeaderFilter;
import com.norriria.authentication.filter.KeycloakCodeToTokenFilter;
import com.norriria.authentication.filter.OfflineTokenAuthenticatorFilter;
import com.norriria.authentication.filter.TenantIdUrlResolverFilter;
import com.norriria.authentication.filter.UserContextFilter;
import com.norriria.authentication.util.KeycloakDeploymentProvider;
import com.norriria.authentication.util.PerfectoUrlService;
import com.norriria.authentication.util.TenantUrlExtractor;
import com.norriria.lookup.LookupService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.keycloak.adapters.springsecurity.KeycloakSecurityComponents;
import org.keycloak.adapters.springsecurity.config.KeycloakWebSecurityConfigurerAdapter;
import org.keycloak.adapters.springsecurity.filter.KeycloakAuthenticationProcessingFilter;
import org.keycloak.adapters.springsecurity.filter.KeycloakPreAuthActionsFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.builders.WebSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.web.authentication.session.NullAuthenticatedSessionStrategy;
import org.springframework.security.web.authentication.session.SessionAuthenticationStrategy;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Scans the Keycloak adapter's Spring components but leaves out its HttpSessionManager, which
 * matches the stateless session policy set below.
 */
@Configuration
@ComponentScan(basePackageClasses = KeycloakSecurityComponents.class,
               excludeFilters = {@ComponentScan.Filter(type = FilterType.REGEX, pattern = "org.keycloak.adapters.springsecurity.management.HttpSessionManager")})
@EnableWebSecurity
public class SecurityConfig extends KeycloakWebSecurityConfigurerAdapter {
    // Default paths left unsecured when no ignore_urls lookup value is set; these are Ant
    // patterns, so * matches one path segment and ** any number of segments.
    public static final String[] IGNORE_URLS = {"/health", "/rest/*/health", "/rest/*/status", "/api-docs/**", "/metrics", "/prometheus", "/error"};
    @Autowired
    private MultiKeycloakAuthenticator multiKeycloakAuthenticator;
    @Autowired
    private TenantUrlExtractor tenantUrlExtractor;
    @Autowired
    private PerfectoUrlService perfectoUrlService;
    @Autowired
    private LookupService lookupService;
    @Autowired
    private KeycloakDeploymentProvider keycloakDeploymentProvider;
    @Autowired
    private AuthenticatorUtils authenticatorUtils;

    // Registers the Keycloak authentication provider with the global AuthenticationManager that
    // the processing filter below authenticates against.
    @Autowired
    public void configureGlobal(AuthenticationManagerBuilder auth) throws Exception {
        auth.authenticationProvider(keycloakAuthenticationProvider());
    }

    @Override
    @Bean
    protected SessionAuthenticationStrategy sessionAuthenticationStrategy() {
        // Does no session work after a successful login, since no HTTP session is created or kept.
        return new NullAuthenticatedSessionStrategy();
    }

    // Replaces the adapter's default filter so it uses the no-op session strategy above; as a bean
    // it is also the filter that ApplicationFilterConfig restricts at servlet level.
    @Override
    @Bean
    protected KeycloakAuthenticationProcessingFilter keycloakAuthenticationProcessingFilter() throws Exception {
        KeycloakAuthenticationProcessingFilter filter = new KeycloakAuthenticationProcessingFilter(authenticationManagerBean());
        filter.setSessionAuthenticationStrategy(sessionAuthenticationStrategy());
        return filter;
    }

    @Override
    public void configure(WebSecurity web) throws Exception {
        String[] secureUrls = getSecureUrls();
        if(secureUrls == null) {
            web.ignoring().antMatchers(getIgnoreUrls());
        } else {

            List<RequestMatcher> matcherList = new ArrayList<>(secureUrls.length);
            for (String secureUrl : secureUrls) {
                matcherList.add(new AntPathRequestMatcher(secureUrl));
            }

            // The negated OR of all secure patterns matches every request that hits none of them,
            // so only the secure paths enter the chain.
            web.ignoring().requestMatchers(new NegatedRequestMatcher(new OrRequestMatcher(matcherList)));

        }
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {

        // The adapter's configure adds the Keycloak filters, among them
        // KeycloakPreAuthActionsFilter and KeycloakAuthenticationProcessingFilter, which the
        // custom filters below are positioned against.
        super.configure(http);
        http.csrf().disable();

        // STATELESS stops Spring Security from creating or using an HTTP session, so each request
        // must carry its own credentials.
        http.sessionManagement().sessionCreationPolicy(SessionCreationPolicy.STATELESS);

        String[] secureUrls = getSecureUrls();
        // Same two modes as the WebSecurity configure: listed secure paths require authentication
        // and the rest are permitted, or ignore-list paths are permitted and the rest require
        // authentication.
        if (secureUrls != null) {
            http.authorizeRequests().antMatchers(secureUrls).authenticated().anyRequest().permitAll();
        } else {
            http.authorizeRequests().antMatchers(getIgnoreUrls()).permitAll().anyRequest().authenticated();
        }
        // Each addFilterBefore anchors on the class added by the line before, and an anchor must
        // already be registered, so these lines must keep this order. The resulting sequence is
        // CORSFilter, CookieToHeaderFilter, TenantIdUrlResolverFilter, KeycloakCodeToTokenFilter,
        // OfflineTokenAuthenticatorFilter, then KeycloakPreAuthActionsFilter.
        http.addFilterBefore(new OfflineTokenAuthenticatorFilter(multiKeycloakAuthenticator, authenticatorUtils), KeycloakPreAuthActionsFilter.class);
        http.addFilterBefore(new KeycloakCodeToTokenFilter(perfectoUrlService, keycloakDeploymentProvider, authenticatorUtils), OfflineTokenAuthenticatorFilter.class);
        http.addFilterBefore(new TenantIdUrlResolverFilter(tenantUrlExtractor, authenticatorUtils, lookupService), KeycloakCodeToTokenFilter.class);
        http.addFilterBefore(new CookieToHeaderFilter(authenticatorUtils), TenantIdUrlResolverFilter.class);
        http.addFilterBefore(new CORSFilter(authenticatorUtils), CookieToHeaderFilter.class);
        // Chained the same way after the processing filter: AuthenticationRedirectFilter, then
        // AuthenticationFailedFilter, then UserContextFilter.
        http.addFilterAfter(new AuthenticationRedirectFilter(perfectoUrlService, lookupService, authenticatorUtils), KeycloakAuthenticationProcessingFilter.class);
        http.addFilterAfter(new AuthenticationFailedFilter(), AuthenticationRedirectFilter.class);
        http.addFilterAfter(new UserContextFilter(multiKeycloakAuthenticator, authenticatorUtils), AuthenticationFailedFilter.class);

    }

    // Null or empty lookup values fall back to IGNORE_URLS; otherwise the value is split on commas
    // without trimming, so "/a, /b" yields "/a" and " /b".
    private String[] getIgnoreUrls() {
        String ignoreUrls = lookupService.get("application.security.ignore_urls");
        String[] result;
        if(StringUtils.isEmpty(ignoreUrls)) {
            result = IGNORE_URLS;
        } else {
            result = ignoreUrls.split(",");
        }
        return result;
    }

    // Null means no secure-URL list is configured and selects the ignore-list mode in both
    // configure methods; otherwise the value is split on commas the same way, untrimmed.
    private String[] getSecureUrls() {
        String secureUrls = lookupService.get("application.security.security_urls");
        String[] result;
        if(StringUtils.isEmpty(secureUrls)) {
            result = null;
        } else {
            result = secureUrls.split(",");
        }
        return result;
    }

}
