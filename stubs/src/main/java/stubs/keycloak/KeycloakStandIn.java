/*
 * Stand-in for a Keycloak server (a sign-in service is not rebuilt here), for the example service and
 * the tests. It serves, on loopback, the two OpenID Connect endpoints of every realm that the library
 * and its users call:
 *   GET  /auth/realms/{realm}/protocol/openid-connect/auth   redirects to redirect_uri with a single-use code
 *                                                            (redeemed only with the same redirect_uri)
 *   POST /auth/realms/{realm}/protocol/openid-connect/token  grants authorization_code, refresh_token, password
 * No password is checked. Access tokens are RS256 tokens signed with the fixed key pair below; the
 * tenant settings carry PUBLIC_KEY. Refresh tokens are opaque values remembered here; they serve as
 * offline tokens. Start: main [port], the port defaulting to 8180.
 */
package stubs.keycloak;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.util.JsonSerialization;
import org.springframework.util.StreamUtils;

public final class KeycloakStandIn {
    public static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlTSxPQPiaUMx/PdfclEsJgarNd6CNjM/3moFQYfWw6hxx51POt50" +
            "NxNkxzdLG5ecU/IxRKvjrGHnpDWr45vy10HxVkzYydDzOpdMt6i3ZE6ZZ1tm6JWOsVQ+QvU9YIGBI4f492VsjviEZL2dPaCA" +
            "/mOsC01mwKdZ8M4XwJ5emPlJ5tpJjOrgx8wrCkGEID/v2tDVN32cbfXN9KfHY+oqkzNpHkLyCWGPsVqAWPHZ62AiXBBVql1U" +
            "p/N+w0g0OmhUnnFG2lessBg33qvpvfSmN81yR1Ix9Uf0jkLyD71WPxIXg9X/5QHlBdarMy8tPZAMuJHfubn6CRQ7376gIN7n" +
            "QQIDAQAB";
    private static final String PRIVATE_KEY = "MIIEpEYVBWJSIhocebcD5i5BWKSKEPKQFMytseGdZiXXJkMTKOMKYMO2G+UsOrY9347yOJqiBlj26rP7Cn/dulCMc7sKcWEM" +
            "nU867tI2J6LRM4qkc4jI2yQLy+ImKjdbGnhgx/PFLzKZHNzH9GN9l0h7nNemHpibM7uhcL9oXG2X5S1laEBcw/g7QKjW+DOr" +
            "vZ09xLY+N0uLCCoQf8mbhnqYba7Y+Kxv3pnX4bNRkCcHNQOoS+/m0QI1uUmm5g27n9yq0wuEI1hcLjQAPH+oNgZT9opxQPKc" +
            "EFWqVUAn539GPRM4fYNfxShxS7oxJKfhu+k94JD8vFMOJsT2N/IEXnCPxNT/GsdH0r/aAuVV7ydvOl08lIw6lu+3mofIONci" +
            "vqAg8vgFKwJDVSDSvuRHLzRFdwVo4LWSbooWpe6vly4LDuuuUPE/Btl73hXrFXDocA57Cd7Tn1RSowmEpyx28bybYTCuTaba" +
            "Q6oT62dUfWxT2dsxstamFfYgqxO7MOTJWZUkL2tb28YOT49GXH93/MxVJq3h1z7yiqTvvF49z5J9UK3vr125fQ0V57iBaT++" +
            "oY7tkielhPmt49VXD7BbZ2IvNZnRI10RIdltCUO/uJiHKvze0S00DbqDcIkORZR8kOlb5W7lyy+nussbX4b2YKNBmVNscsA/" +
            "r6xXouGIk6kN8ZngJzfCYeQgjTaFb0hv80d3o2GN2cV4T91KpuJqmOdRqa+kLA8UZyyVEQGbUNWIqYM2QEO9GdYh3DjjHpmB" +
            "y+x0YZmyDaNJ2mXARBvkfHkDPjZkwfjxOpOXjjcOlxdtPXpeQ0B1SSe1RRlms+wZ9S6M//qrUyJk5Mz0Nkx7I1YzN8AXKfGa" +
            "uBTi6PiIwuDDE3D692PbtOMg5cfkQtxspXYh/F24dIPMiMHHA0v96LELjnCLwATZ4DHHUpp8MEt1jm9fGFFJRh+5LIzgf8Wz" +
            "vgDtppXz5fix3hNIocTyDymKr3dzY6yD077i8+4gl9UrsRjJqu/cC8wpFPvdK53bvJ2E0QvObfSqmNEE6p0ilwiNH3X/409r" +
            "7d46VnwzQ3gX/O/6eRZuYfVJ0Zhy7sefcJoQjNVlJiUOzOGvoKkQGDYmd007Q2tBhlgp2mjwAEQzqKdTgv1Xg0hkCSBBLZg2" +
            "sPIBiTRmLN/zxHMVE/RXQ/qed19/24lWVNTR8QZWxkQpj6bK1e1Hl5IygfYE+J9jj82aFEXuuz7HhCnKE6tIOxFFXRGmQtxN" +
            "mxv6G84Ti7iU+wNlpUBgKP5MhtVIqA9WJy3Xxq9HZ+FT6Mm4Bx4B0xsYATZOCSjZB/EArCT9YqsyJfE5ykZVbU3B2wGI6iUr" +
            "/hufY/2mZfDQfxjxonOTMwQ39tw/uG0FNUKWUgVd/CTMnGSFXl0gyQZ08k4wfb3F6lBd+gD/MUtkrtja3ScLOKutJJt/XhU3" +
            "ifSK5OPSLxGNGxUouKbzwvvplPnDjvTRMLuyiRMYUL9Wv+m95nGs51wGA67qcNW33Ota8kU8HaPlOItj4zk2DqB0w83v1sNe" +
            "3tbQE9Uic0++KHiNfR6gxDnMci/dqCztkedq/XjM+4ODhTB9pX0h7VYlyekqko5jHcZOTv7DpbkDHrwZWPUI0ND=";
    private static final int TOKEN_LIFETIME_SECONDS = 300;

    /** Login codes and refresh tokens, each with the realm, client and user it was issued for (codes with their redirect_uri). */
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    private final PrivateKey privateKey;
    private final HttpServer server;

    private KeycloakStandIn(int port) throws Exception {
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/auth/realms/", this::handle);
        server.start();
    }

    /** Starts the stand-in on the port, or on a free one for port 0. */
    public static KeycloakStandIn start(int port) throws Exception {
        return new KeycloakStandIn(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        KeycloakStandIn keycloak = start(args.length > 0 ? Integer.parseInt(args[0]) : 8180);
        System.out.println("Keycloak stand-in listening on http://localhost:" + keycloak.getPort() + "/auth");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // /auth/realms/{realm}/protocol/openid-connect/{endpoint}
            String[] path = exchange.getRequestURI().getPath().split("/");
            // Any realm name is served with no realm set up first, while Keycloak answers 404 for
            // a realm it does not have.
            if (path.length != 7 || !"protocol".equals(path[4]) || !"openid-connect".equals(path[5])) {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            } else if ("auth".equals(path[6]) && "GET".equals(exchange.getRequestMethod())) {
                authorize(exchange, path[3], parse(exchange.getRequestURI().getRawQuery()));
            } else if ("token".equals(path[6]) && "POST".equals(exchange.getRequestMethod())) {
                token(exchange, path[3], parse(StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8)));
            } else {
                send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        } finally {
            exchange.close();
        }
    }

    private void authorize(HttpExchange exchange, String realm, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        if (redirectUri == null || !"code".equals(params.get("response_type"))) {
            send(exchange, 400, "{\"error\":\"invalid_request\"}");
            return;
        }
        String user = params.containsKey("login_hint") ? params.get("login_hint") : "user";
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {realm, params.get("client_id"), user, redirectUri});
        // The request's state parameter is not copied onto the redirect, unlike Keycloak, which
        // returns it with the code. Codes here also never expire, while Keycloak's lapse after a
        // short lifespan.
        exchange.getResponseHeaders().set("Location", redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
        exchange.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange exchange, String realm, Map<String, String> params) throws IOException {
        // No client_secret or other client authentication is checked, unlike Keycloak, which
        // refuses a confidential client that does not authenticate.
        String grantType = String.valueOf(params.get("grant_type"));
        String[] grant;
        switch (grantType) {
            case "authorization_code":
                // The code's client is not compared with this request's client_id, while Keycloak
                // refuses a code issued to another client.
                grant = params.get("code") == null ? null : codes.remove(params.get("code"));
                // As Keycloak does, a code is refused unless redirect_uri is the one of its login request.
                grant = grant == null || grant[3].equals(params.get("redirect_uri")) ? grant : null;
                break;
            case "refresh_token":
                grant = params.get("refresh_token") == null ? null : refreshTokens.get(params.get("refresh_token"));
                break;
            case "password":
                grant = params.get("username") == null ? null : new String[] {realm, params.get("client_id"), params.get("username")};
                break;
            default:
                send(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
                return;
        }
        if (grant == null || !realm.equals(grant[0])) {
            send(exchange, 400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String client = params.containsKey("client_id") ? params.get("client_id") : grant[1];
        // A refresh keeps and returns the same refresh token, while Keycloak issues a new one in
        // each refresh response.
        String refreshToken = params.containsKey("refresh_token") ? params.get("refresh_token") : UUID.randomUUID().toString();
        refreshTokens.put(refreshToken, new String[] {realm, client, grant[2]});

        AccessToken accessToken = new AccessToken();
        accessToken.id(UUID.randomUUID().toString());
        accessToken.issuer("http://" + exchange.getRequestHeaders().getFirst("Host") + "/auth/realms/" + realm);
        accessToken.subject(grant[2]);
        accessToken.setPreferredUsername(grant[2]);
        accessToken.type("Bearer");
        accessToken.issuedFor(client);
        accessToken.issuedNow();
        accessToken.expiration(accessToken.getIssuedAt() + TOKEN_LIFETIME_SECONDS);

        AccessTokenResponse response = new AccessTokenResponse();
        response.setToken(new JWSBuilder().jsonContent(accessToken).rsa256(privateKey));
        response.setTokenType("bearer");
        response.setExpiresIn(TOKEN_LIFETIME_SECONDS);
        response.setRefreshToken(refreshToken);
        send(exchange, 200, JsonSerialization.writeValueAsString(response));
    }

    private static Map<String, String> parse(String encoded) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(name, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
