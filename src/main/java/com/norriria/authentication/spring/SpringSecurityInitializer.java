/*
 * Adds servlet-level pieces once the Spring Security filter chain is registered: a listener that
 * publishes HTTP session events to Spring, and UserContextCleanerFilter mapped to every path.
 */
package com.norriria.authentication.spring;

import com.norriria.authentication.filter.UserContextCleanerFilter;

import javax.servlet.ServletContext;

import org.springframework.security.web.context.AbstractSecurityWebApplicationInitializer;
import org.springframework.security.web.session.HttpSessionEventPublisher;

public class SpringSecurityInitializer extends AbstractSecurityWebApplicationInitializer {
    @Override
    protected void afterSpringSecurityFilterChain(ServletContext servletContext) {
        servletContext.addListener(new HttpSessionEventPublisher());
        // isMatchAfter true places this mapping after previously declared ones, and null
        // dispatcher types means plain REQUEST dispatches only.
        servletContext.addFilter("userContextCleanerFilter", UserContextCleanerFilter.class)
                .addMappingForUrlPatterns(null, true, "/*");

    }
}
