/*
 * Runs the test application on a random port and drives it over HTTP with TestRestTemplate, using
 * real tokens from the realms "acme-example-com" and "operator" at TestApplication.KEYCLOAK_URL.
 * The helpers at the end build header pairs, fetch tokens by password grant and follow the login
 * redirect. getUser asserts 200 and returns the user context as a map. One test changes the
 * environment and restores it, because all tests share one application context.
 */
package com.norriria.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvavel.services.common.actuator.monitoring.impl.PrometheusMonitoringService;
import com.zalvavel.services.common.actuator.monitoring.metric.ICounterMetric;
import com.zalvavel.services.common.actuator.monitoring.metric.IGaugeMetric;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.embedded.LocalServerPort;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The jobs of the library in a service that loads it, against the Keycloak stand-in, then the
 * rules they rest on.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public class SecurityJobsTest {
    private static final String USER = "/rest/v1/user";
    private static final String TENANT = "Perfecto-TenantId";
    /**
     * The dotted host form, which the library normalizes to the realm name acme-example-com.
     */
    private static final String ACME = "acme.example.com";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ConfigurableEnvironment environment;
    @Autowired
    private PrometheusMonitoringService monitoringService;
    @LocalServerPort
    private int port;

    @Test
    public void resolvesTheTenantOfEachRequest() {
        // The TENANTID query parameter also names the tenant; its mixed case is lowered, so the
        // login redirect goes to realm acme-example-com.
        assertTrue(get(USER + "?TENANTID=ACME-example-com").getHeaders().getLocation().getPath().startsWith("/auth/realms/acme-example-com/"));
        // Without any tenant the request ends with this message instead of a redirect.
        assertEquals("Missing Perfecto-TenantId header", get(USER).getBody());
    }

    @Test
    public void signsInWithBearerTokenOfTenantRealm() {
        // The header carries the dotted form while the context reports acme-example-com, so the
        // normalized id is what gets stored.
        Map user = getUser("Authorization", bearer("acme-example-com", "bob"), TENANT, ACME);
        assertEquals("acme-example-com", user.get("tenantId"));
        assertEquals("bob", user.get("userName"));
    }

    @Test
    public void turnsOfflineTokenIntoAccessToken() {
        // The refresh_token of a password grant serves as the offline token; the context keeps it
        // unchanged next to the exchanged access token.
        String offlineToken = token("acme-example-com", "bob").get("refresh_token");
        Map user = getUser("Perfecto-Authorization", offlineToken, TENANT, ACME);
        assertEquals("bob", user.get("userName"));
        assertEquals(offlineToken, user.get("offlineToken"));
    }

    @Test
    public void redirectsToLoginElseAnswers401() throws Exception {
        // The redirect_uri carries the full original query, page=2 included, URL-encoded and under
        // the tenant's application host.
        assertEquals(TestApplication.KEYCLOAK_URL + "/auth/realms/acme-example-com/protocol/openid-connect/auth?client_id=test-service&redirect_uri="
                        + URLEncoder.encode("http://acme.app.example.com/rest/v1/user?TENANTID=acme-example-com&page=2", "UTF-8") + "&response_type=code",
                get(USER + "?TENANTID=acme-example-com&page=2").getHeaders().getLocation().toString());

        // addFirst puts the override ahead of every other property source; the finally block
        // removes it so tests running later in the shared context see the default again.
        environment.getPropertySources().addFirst(new MapPropertySource("test", Collections.singletonMap("authenticator.redirect", "false")));
        try {
            // With redirects off, a tenant without credentials gets 401 instead of the login page.
            assertEquals(401, get(USER, TENANT, ACME).getStatusCodeValue());
        } finally {
            environment.getPropertySources().remove("test");
        }
    }

    @Test
    public void exchangesLoginCodeForToken() {
        // Logs in through Keycloak and returns the service URL that carries the login code.
        URI service = loginAsAlice("TENANTID=acme-example-com&page=2");
        assertEquals("alice", rest.getForObject(service, Map.class).get("userName"));

        // The first call spent the login code, so the same URL now fails with 500 and
        // "Authentication failed".
        ResponseEntity<String> reused = rest.getForEntity(service, String.class);
        assertEquals(500, reused.getStatusCodeValue());
        assertEquals("Authentication failed", reused.getBody());

        // An entry without "=" and a repeated key go back to Keycloak in the redirect_uri as they left.
        assertEquals("alice", rest.getForObject(loginAsAlice("TENANTID=acme-example-com&flag&tag=a&tag=b"), Map.class).get("userName"));
    }

    @Test
    public void setsOperatorUserContextStack() {
        // The stack is a JSON array of tenant and user pairs; its last entry, carol, becomes the
        // user.
        String stack = "[{\"tenantId\":\"acme-example-com\",\"userName\":\"bob\"},{\"tenantId\":\"acme-example-com\",\"userName\":\"carol\"}]";
        Map user = getUser("Authorization", bearer("operator", "root"), TENANT, "operator", "Perfecto-UserContextStack", stack);
        assertEquals("carol", user.get("userName"));
        assertEquals("acme-example-com", user.get("tenantId"));
    }

    @Test
    public void answersCorsPreflightAndTakesCookiesAsHeaders() {
        // CORSFilter answers the preflight before any tenant check and echoes the origin.
        ResponseEntity<String> preflight = exchange(HttpMethod.OPTIONS, USER, "Origin", "http://ui.example.com");
        assertEquals(200, preflight.getStatusCodeValue());
        assertEquals("http://ui.example.com", preflight.getHeaders().getAccessControlAllowOrigin());
        assertTrue(preflight.getHeaders().getAccessControlAllowHeaders().contains("Perfecto-Authorization"));

        String offlineToken = token("acme-example-com", "bob").get("refresh_token");
        // Only cookies are sent; CookieToHeaderFilter turns them into the two headers.
        assertEquals("bob", getUser("Cookie", "Perfecto-TenantId=acme-example-com; Perfecto-Authorization=" + offlineToken).get("userName"));
    }

    @Test
    public void leavesIgnoredPathsOpen() {
        // /health is left open, while /rest/v1/user still needs a tenant and answers 400 without
        // one.
        assertEquals(200, get("/health").getStatusCodeValue());
        assertEquals(400, get(USER).getStatusCodeValue());
    }

    @Test
    public void recordsMetricsInActuator() {
        // IGaugeMetric has two methods, so an anonymous class supplies both.
        monitoringService.submitGaugeMetric(new IGaugeMetric() {
            public String getName() {
                return "test.temperature";
            }

            public double getValue() {
                return 21.5;
            }
        });
        // ICounterMetric has a single method, so a lambda supplies the name.
        ICounterMetric counter = () -> "test.requests";
        monitoringService.submitCounterIncrementMetric(counter);
        monitoringService.submitCounterIncrementMetric(counter);
        monitoringService.submitCounterDecrementMetric(counter);
        Map metrics = rest.getForObject("/metrics", Map.class);
        // Actuator prefixes names with gauge. and counter.; two increments minus one decrement
        // leave 1.
        assertEquals(21.5, metrics.get("gauge.test.temperature"));
        assertEquals(1, metrics.get("counter.test.requests"));

        monitoringService.submitCounterResetMetric(counter);
        assertEquals(0, rest.getForObject("/metrics", Map.class).get("counter.test.requests"));
    }

    @Test
    public void resolvesTenantInOrderAndRefusesBadOnes() {
        String acmeToken = bearer("acme-example-com", "bob");
        // With both the tenant header and X-tenant present, the tenant header decides: the acme
        // token is accepted although X-tenant says operator.
        assertEquals("bob", getUser("Authorization", acmeToken, TENANT, ACME, "X-tenant", "operator").get("userName"));
        assertEquals("bob", getUser("Authorization", acmeToken, "X-tenant", ACME).get("userName"));
        // An id with no configured tenant is refused with 400, not 401.
        assertEquals(400, get(USER, TENANT, "UNCONFIGURED_TENANT_ID").getStatusCodeValue());
        // Under /rest/v1/internal the acme tenant gets 401, and with no tenant at all the login
        // goes to the operator realm.
        assertEquals(401, get("/rest/v1/internal/devices", TENANT, ACME).getStatusCodeValue());
        assertTrue(get("/rest/v1/internal/devices").getHeaders().getLocation().getPath().startsWith("/auth/realms/operator/"));
    }

    @Test
    public void matchesPerfectoHeadersInAnyCaseWithUnderscoresOrLegacyNames() {
        String acmeToken = bearer("acme-example-com", "bob");
        // Upper case with underscores, lower case and the bare legacy name all reach the same
        // tenant.
        for (String header : new String[] {"PERFECTO_TENANTID", "perfecto-tenantid", "TenantId"}) {
            assertEquals(header, "bob", getUser("Authorization", acmeToken, header, ACME).get("userName"));
        }
    }

    @Test
    public void refusesBadTokensAndCodes() {
        // A malformed bearer token fails verification and gives 401.
        assertEquals(401, get(USER, TENANT, ACME, "Authorization", "Bearer not-a-token").getStatusCodeValue());
        // Keycloak refuses the unknown offline token, and the authenticator turns that refusal
        // into 401.
        assertEquals(401, get(USER, TENANT, ACME, "Perfecto-Authorization", "unknown-offline-token").getStatusCodeValue());
        String operatorOfflineToken = token("operator", "root").get("refresh_token");
        // The acme realm refuses an offline token issued by the operator realm.
        assertEquals(401, get(USER, TENANT, ACME, "Perfecto-Authorization", operatorOfflineToken).getStatusCodeValue());
        // An unknown login code ends with 500 and "Authentication failed", just as a reused one
        // does.
        ResponseEntity<String> badCode = get(USER + "?TENANTID=acme-example-com&code=unknown");
        assertEquals(500, badCode.getStatusCodeValue());
        assertEquals("Authentication failed", badCode.getBody());
        MultiValueMap<String, String> codeInBody = new LinkedMultiValueMap<>();
        codeInBody.add("code", "unknown");
        // A code sent in a POST form body is read as well, and fails the same way.
        assertEquals("Authentication failed", rest.exchange(USER, HttpMethod.POST, new HttpEntity<>(codeInBody, headers(TENANT, ACME)), String.class).getBody());
    }

    @Test
    public void appliesUserContextStackOnlyForOperator() {
        String stack = "[{\"tenantId\":\"acme-example-com\",\"userName\":\"carol\"}]";
        String stackHeader = "Perfecto-UserContextStack";
        // The stack is ignored for a user who is not the operator, so bob stays the user.
        assertEquals("bob", getUser("Authorization", bearer("acme-example-com", "bob"), TENANT, ACME, stackHeader, stack).get("userName"));
        String operatorToken = bearer("operator", "root");
        // An empty stack leaves the operator user root in place.
        assertEquals("root", getUser("Authorization", operatorToken, TENANT, "operator", stackHeader, "[]").get("userName"));
        // A stack that is not valid JSON gives 400.
        assertEquals(400, get(USER, "Authorization", operatorToken, TENANT, "operator", stackHeader, "{not json").getStatusCodeValue());
    }

    /**
     * Reads the login redirect, calls it with login_hint=alice appended, and checks that the way
     * back carries the original query followed by &code=. It then moves the returned path and
     * query onto the local port, since the redirect_uri names the application host.
     */
    private URI loginAsAlice(String query) {
        URI login = get(USER + "?" + query).getHeaders().getLocation();
        URI back = rest.exchange(URI.create(login + "&login_hint=alice"), HttpMethod.GET, null, String.class).getHeaders().getLocation();
        assertTrue(back.getQuery().startsWith(query + "&code="));
        // The raw path and query keep their encoding, so the code and the query entries reach the
        // service as Keycloak sent them.
        return URI.create("http://localhost:" + port + back.getRawPath() + "?" + back.getRawQuery());
    }

    /**
     * Password grant for the test-service client; the answer is the token JSON, read for
     * access_token and refresh_token.
     */
    private Map<String, String> token(String realm, String user) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "password");
        form.add("client_id", "test-service");
        form.add("username", user);
        return rest.postForObject(TestApplication.KEYCLOAK_URL + "/auth/realms/" + realm + "/protocol/openid-connect/token", form, Map.class);
    }

    /**
     * Builds an Authorization value from a fresh access token of the given realm.
     */
    private String bearer(String realm, String user) {
        return "Bearer " + token(realm, user).get("access_token");
    }

    private Map getUser(String... headers) {
        ResponseEntity<Map> response = rest.exchange(USER, HttpMethod.GET, new HttpEntity<>(headers(headers)), Map.class);
        // Any status other than 200 fails the test here, before the body is used.
        assertEquals(200, response.getStatusCodeValue());
        return response.getBody();
    }

    private ResponseEntity<String> get(String path, String... headers) {
        return exchange(HttpMethod.GET, path, headers);
    }

    private ResponseEntity<String> exchange(HttpMethod method, String path, String... headers) {
        return rest.exchange(path, method, new HttpEntity<>(headers(headers)), String.class);
    }

    private static HttpHeaders headers(String... namesAndValues) {
        HttpHeaders headers = new HttpHeaders();
        // The arguments are name, value pairs. add appends, so a repeated name keeps every value,
        // and an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            headers.add(namesAndValues[i], namesAndValues[i + 1]);
        }
        return headers;
    }
}
