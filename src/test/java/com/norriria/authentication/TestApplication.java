package com.norriria.authentication;

import com.norriria.usercontext.UserContext;
import com.norriria.usercontext.UserContextHolder;
import com.zalvavel.services.common.actuator.monitoring.impl.PrometheusMonitoringService;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import stubs.keycloak.KeycloakStandIn;

/**
 * A service that loads the library, as the example does, with the Keycloak stand-in started
 * in-process on a free port that the test settings point at.
 */
@SpringBootApplication(scanBasePackages = "com.norriria")
@RestController
public class TestApplication {
    static final KeycloakStandIn KEYCLOAK;
    static final String KEYCLOAK_URL;

    static {
        try {
            KEYCLOAK = KeycloakStandIn.start(0);
        } catch (Exception e) {
            // A static initializer may not throw a checked exception, so a failed start is
            // wrapped, and initializing the class then fails.
            throw new IllegalStateException(e);
        }
        KEYCLOAK_URL = "http://localhost:" + KEYCLOAK.getPort();
        System.setProperty("stand_in.url", KEYCLOAK_URL);
        System.setProperty("stand_in.public_key", KeycloakStandIn.PUBLIC_KEY);
    }

    /**
     * The answer is whatever the library left in the holder for this request's thread, or null
     * when nothing is set there.
     */
    @GetMapping("/rest/v1/user")
    public UserContext user() {
        return UserContextHolder.getUserContext();
    }

    @Bean
    public PrometheusMonitoringService prometheusMonitoringService() {
        return new PrometheusMonitoringService();
    }
}
