/*
 * Adds CORS headers to any request that carries an Origin header, echoing that origin, and answers
 * a preflight itself. Requests without Origin pass through untouched. The allowed-header list is
 * built from AuthenticatorUtils, so it follows the same names the other filters read.
 */
package com.norriria.authentication.filter;

import com.norriria.authentication.AuthenticatorUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Allows cross-origin calls from the request's origin, with credentials and the Perfecto headers.
 * A preflight request ends here with 200, before any tenant or token check.
 */
public class CORSFilter extends PerfectoFilter implements Filter {
    private AuthenticatorUtils authenticatorUtils;

    public CORSFilter(AuthenticatorUtils authenticatorUtils) {
        this.authenticatorUtils = authenticatorUtils;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        String origin = request.getHeader("Origin");
        // Without an Origin header nothing is added, and even an OPTIONS request goes down the
        // chain.
        if (origin != null) {
            // The origin is echoed rather than "*", because browsers refuse a wildcard origin on a
            // response that allows credentials.
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, PATCH, DELETE, OPTIONS");
            // With the names the tests use, this lists "Authorization, Content-Type,
            // Perfecto-TenantId, Perfecto-Authorization, Perfecto-UserContextStack".
            response.setHeader("Access-Control-Allow-Headers", String.join(", ", "Authorization", "Content-Type",
                    authenticatorUtils.getTenantIdHeader(), authenticatorUtils.getPerfectoAuthorizationHeader(), authenticatorUtils.getUserContextStackHeader()));
            if ("OPTIONS".equals(request.getMethod())) {
                response.setStatus(HttpServletResponse.SC_OK);
                // The headers are already set, so the preflight answer is complete; the chain,
                // with its tenant and token checks, is skipped.
                return;
            }
        }
        filterChain.doFilter(req, res);
    }

    @Override
    public void destroy() {
    }
}
