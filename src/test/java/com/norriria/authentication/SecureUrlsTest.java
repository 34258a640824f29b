/*
 * Starts the test application with the security_urls property set to two patterns, then checks
 * which paths need a tenant. The open path answers 200 with no header at all, while both secured
 * paths answer 400 because no tenant is given.
 */
package com.norriria.authentication;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * With a secure list, only its paths go through sign-in and every other path is open.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
                properties = "application.security.security_urls=/rest/v1/secured/**,/rest/v2/**")
public class SecureUrlsTest {
    @Autowired
    private TestRestTemplate rest;

    @Test
    public void securesOnlyTheSecureList() {
        assertEquals(200, rest.getForEntity("/rest/v1/user", String.class).getStatusCodeValue());
        assertEquals(400, rest.getForEntity("/rest/v1/secured/devices", String.class).getStatusCodeValue());
        assertEquals(400, rest.getForEntity("/rest/v2/user", String.class).getStatusCodeValue());
    }
}
