/*
 * Clears the user context after the rest of the chain has run.
 */
package com.norriria.authentication.filter;

import com.norriria.usercontext.UserContextHolder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Removes the thread's user context once the request is done, also after an exception, so the
 * next request on the thread does not see it.
 */
public class UserContextCleanerFilter extends PerfectoFilter implements Filter {
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {
        try {
            filterChain.doFilter(req, res);
        } finally {
            // Because this runs in finally, the removal also happens when a later filter or the
            // controller throws. It only clears contexts set while the chain runs inside it, so it
            // belongs ahead of the filters that set one.
            UserContextHolder.removeUserContext();
        }
    }

    @Override
    public void destroy() {
    }
}
