/*
 * Starts an embedded Tomcat with an empty root context and hands SpringSecurityInitializer to
 * Spring's container initializer. It then reads the filter registrations the context holds after
 * startup. The server is always stopped and destroyed in finally, so a failing assertion leaves no
 * running container behind.
 */
package com.norriria.authentication.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.norriria.authentication.filter.UserContextCleanerFilter;

import java.util.Collections;

import javax.servlet.FilterRegistration;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.SpringServletContainerInitializer;

/**
 * A servlet container starting the WAR finds the initializer, which registers the Spring Security
 * chain and then the user context cleaner on every path.
 */
public class SpringSecurityInitializerTest {
    @Rule
    public TemporaryFolder baseDir = new TemporaryFolder();

    @Test
    public void registersUserContextCleanerWhenContainerStarts() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(baseDir.getRoot().getPath());
        // Port 0 lets Tomcat take any free port, so runs never clash over a fixed one.
        tomcat.setPort(0);
        // An empty path makes this the root context, and its document base is the temporary folder
        // because no web content is needed.
        StandardContext context = (StandardContext) tomcat.addContext("", baseDir.getRoot().getPath());
        // Clearing these caches at stop needs java.io opened on JDK 17.
        context.setClearReferencesObjectStreamClassCaches(false);
        // The set given here is what SpringServletContainerInitializer receives as the classes it
        // handles, so only SpringSecurityInitializer runs, with no classpath scan.
        context.addServletContainerInitializer(new SpringServletContainerInitializer(), Collections.singleton(SpringSecurityInitializer.class));
        tomcat.start();
        try {
            // getFilterRegistration gives null for a name that was never registered, so this
            // proves the Spring Security chain was added.
            assertNotNull(context.getServletContext().getFilterRegistration("springSecurityFilterChain"));
            FilterRegistration cleaner = context.getServletContext().getFilterRegistration("userContextCleanerFilter");
            assertEquals(UserContextCleanerFilter.class.getName(), cleaner.getClassName());
            assertEquals(Collections.singleton("/*"), cleaner.getUrlPatternMappings());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
