/*
 * Copies the tenant id cookie and the authorization cookie into request headers, so later filters
 * read browser and API clients the same way. The chain always continues with the mutable request,
 * whether or not a header was added.
 */
package com.norriria.authentication.filter;

import com.norriria.authentication.AuthenticatorUtils;

import java.io.IOException;
import java.util.Arrays;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.WebUtils;

/**
 * Takes the tenant id and the Perfecto authorization from cookies of the same names, for browsers,
 * where the request does not carry them as headers.
 */
public class CookieToHeaderFilter extends PerfectoFilter implements Filter {
    private AuthenticatorUtils authenticatorUtils;

    public CookieToHeaderFilter(AuthenticatorUtils authenticatorUtils) {
        this.authenticatorUtils = authenticatorUtils;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        MutableHttpServletRequest mutableRequest = getMutableHttpServletRequest(request);
        for (String header : Arrays.asList(authenticatorUtils.getTenantIdHeader(), authenticatorUtils.getPerfectoAuthorizationHeader())) {
            // WebUtils.getCookie matches the name exactly, so the cookie must be named like the
            // header, as in "Perfecto-TenantId=acme-example-com".
            Cookie cookie = WebUtils.getCookie(request, header);
            // A header the client sent wins: the cookie is copied only when getPerfectoHeader
            // finds nothing for that name.
            if (cookie != null && getPerfectoHeader(request, header) == null) {
                // putHeader makes the value visible under any case of the name.
                mutableRequest.putHeader(header, cookie.getValue());
            }
        }
        filterChain.doFilter(mutableRequest, res);
    }

    @Override
    public void destroy() {
    }
}
