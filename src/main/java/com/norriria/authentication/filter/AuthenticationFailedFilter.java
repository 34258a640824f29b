/*
 * Gates the chain on Spring Security's context. A request passes only when an earlier filter has
 * stored an authentication; otherwise it is answered here, and the rest of the chain never runs.
 */
package com.norriria.authentication.filter;

import com.norriria.http.util.ResponseUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Ends with 401 a request that is still unauthenticated here. Every other request continues.
 */
public class AuthenticationFailedFilter extends PerfectoFilter implements Filter {
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        // This filter sets nothing itself, so it only sees authentications stored by filters
        // placed before it.
        if (SecurityContextHolder.getContext().getAuthentication() == null) {
            ResponseUtil.fillHttpServletResponse((HttpServletResponse) res, HttpServletResponse.SC_UNAUTHORIZED, "Authentication failed");
            // Returning without calling the chain keeps the controller from running on an
            // unauthenticated request.
            return;
        }
        filterChain.doFilter(req, res);
    }

    @Override
    public void destroy() {
    }
}
