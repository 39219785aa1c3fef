/*
 * Checks the reactive security library through the WebFlux example on a random port, using the
 * same fixed user-info AES key as the servlet tests. WebTestClient covers tokens in a header or
 * cookie, refused and public requests, and the signed echo request with its 402 replies. Nested
 * groups call the error handler on a mock exchange, the demo user service, the token shell rules
 * and the authorization manager directly. Tokens come from AuthTokenManager rather than a login
 * request. A request with no token gets HTTP 401, while a bad token gets JSON code 403.
 */
package net.lorlavio.example.webflux;

import static org.assertj.core.api.Assertions.assertThat;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.lorlavio.common.spring.exception.AclException;
import net.lorlavio.common.utils.JSONUtils;
import net.lorlavio.common.webflux.security.SecurityConfigProperties;
import net.lorlavio.common.webflux.security.handler.AppAuthorizationManager;
import net.lorlavio.common.webflux.security.handler.SysFuncLoadService;
import net.lorlavio.common.webflux.security.model.AuthUser;
import net.lorlavio.common.webflux.security.service.AuthTokenManager;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.web.server.authorization.AuthorizationContext;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.test.web.reactive.server.WebTestClient;

import reactor.core.publisher.Mono;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "auth.token.user-info-key=0123456789abcdef")
class WebfluxAppTest {

    @Autowired
    WebTestClient client;

    @Autowired
    AuthTokenManager authTokenManager;

    /**
     * Creates a fresh token for the demo user with uid 1236 and subject "1236" on each call.
     */
    String token() {
        AuthUser user = new AuthUser("demouser", "hash", null);
        user.setUid(1236L);
        return authTokenManager.createJwtToken("1236", user);
    }

    Map<String, Object> json(String body) {
        return JSONUtils.parse(body, Map.class);
    }

    /**
     * expectBody reads the reply body whatever its status, so refused requests can be inspected; a
     * null header name sends no extra header.
     */
    String get(String path, String header, String value) {
        return client.get().uri(path).headers(h -> {
            if (header != null) {
                h.add(header, value);
            }
        }).exchange().expectBody(String.class).returnResult().getResponseBody();
    }

    String user(String token) {
        return get("/api/user", HttpHeaders.AUTHORIZATION, "Bearer " + token);
    }

    /**
     * Posts the fixed body {"msg":"hi"} to /api/echo?x=1 with a new bearer token; X-Sign is added
     * only when non-null.
     */
    String echo(String timestamp, String sign) {
        String body = "{\"msg\":\"hi\"}";
        return client.post().uri("/api/echo?x=1").contentType(MediaType.APPLICATION_JSON)
                .headers(h -> {
                    h.setBearerAuth(token());
                    h.add("X-Timestamp", timestamp);
                    if (sign != null) {
                        h.add("X-Sign", sign);
                    }
                }).bodyValue(body).exchange().expectBody(String.class).returnResult().getResponseBody();
    }

    @Test
    void userAnswersForTokenInHeaderOrCookie() {
        Map<String, Object> data = (Map<String, Object>) json(user(token())).get("data");
        assertThat(data).containsEntry("username", "demouser").containsEntry("uid", 1236);
        assertThat(get("/api/user", HttpHeaders.COOKIE, "token=" + token())).contains("demouser");
    }

    @Test
    void userWithoutOrWithAlteredTokenIsRefused() {
        // A request with no token is refused with HTTP status 401 rather than a JSON body.
        client.get().uri("/api/user").exchange().expectStatus().isUnauthorized();
        String token = token();
        int dot = token.lastIndexOf('.');
        // The same payload change as in the servlet test: the last character before the signature
        // dot is swapped between A and B.
        String altered = token.substring(0, dot - 1) + (token.charAt(dot - 1) == 'A' ? 'B' : 'A') + token.substring(dot);
        // A token whose signature no longer matches gets JSON code 403.
        assertThat(json(user(altered))).containsEntry("code", 403);
    }

    @Test
    void publicUrlAnswersWithoutToken() {
        assertThat(get("/public/ping", null, null)).isEqualTo("pong");
    }

    @Test
    void echoChecksTheSignAndTimestamp() {
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        // Same sign formula as the servlet test: the SHA-256 hex of the key, the query "x=1", the
        // body and the seconds timestamp.
        String sign = DigestUtils.sha256Hex("example-sign-key" + "x=1" + "{\"msg\":\"hi\"}" + now);
        assertThat(json(echo(now, sign))).isEqualTo(Map.of("msg", "hi"));
        // Here a missing sign gets code 402 with the message "miss some header", and a wrong sign
        // also gets 402.
        assertThat(json(echo(now, null))).containsEntry("code", 402).containsEntry("message", "miss some header");
        assertThat(json(echo(now, DigestUtils.sha256Hex("wrong")))).containsEntry("code", 402);
        String old = DigestUtils.sha256Hex("example-sign-key" + "x=1" + "{\"msg\":\"hi\"}" + "1700000000");
        // A correct sign over a fixed old timestamp gets 402 with the message "timestamp expired".
        assertThat(json(echo("1700000000", old))).containsEntry("code", 402).containsEntry("message", "timestamp expired");
    }

    @Nested
    class Errors {

        @Autowired
        ErrorWebExceptionHandler handler;

        /**
         * Runs the handler on a mock GET /x exchange, blocks until the reply is written, and
         * parses the written body.
         */
        Map<String, Object> handle(Throwable ex) {
            MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/x"));
            handler.handle(exchange, ex).block();
            return json(exchange.getResponse().getBodyAsString().block());
        }

        @Test
        void errorsBecomeJson() {
            // An unmapped path with a valid token becomes JSON code 404.
            assertThat(json(get("/api/nothing", HttpHeaders.AUTHORIZATION, "Bearer " + token()))).containsEntry("code", 404);
            // AclException with the key "param.error.desc" and argument "id" becomes code 403 with
            // the message "Parameter error: id".
            assertThat(handle(new AclException("param.error.desc", "id"))).containsEntry("code", 403).containsEntry("message", "Parameter error: id");
            // ConnectException becomes code 500 with its message appended to "Network connection
            // failed: ".
            assertThat(handle(new ConnectException("refused"))).containsEntry("code", 500).containsEntry("message", "Network connection failed: refused");
        }
    }

    @Nested
    class Services {

        @Autowired
        ReactiveUserDetailsService userDetailsService;

        @Test
        void demoUserAndRequestConfigMap() {
            // This service knows the name "demo_user", with uid 1236.
            AuthUser user = (AuthUser) userDetailsService.findByUsername("demo_user").block();
            assertThat(user.getUsername()).isEqualTo("demo_user");
            assertThat(user.getUid()).isEqualTo(1236L);
            // An unknown name yields an empty Mono, which block turns into null.
            assertThat(userDetailsService.findByUsername("anyone").block()).isNull();
            assertThat(new SysFuncLoadService().getRequestConfigMap())
                    .isEqualTo(Map.of(new AntPathRequestMatcher("/**"), java.util.Set.of(new SecurityConfig("0"))));
        }
    }

    @Nested
    class TokenRules {

        @Test
        void shellIsVersionJwtAndCheckCode() {
            String token = token();
            // Two prefix characters and eight check characters surround the JWT, as in the servlet
            // shell.
            String jwt = token.substring(2, token.length() - 8);
            assertThat(token).isEqualTo("AA" + jwt + DigestUtils.sha256Hex(jwt).substring(0, 8));
            assertThat(user(jwt)).contains("demouser");
            // A wrong check code is refused with JSON code 403.
            assertThat(json(user("AA" + jwt + "00000000"))).containsEntry("code", 403);
            assertThat(authTokenManager.parseJwts(token).getSubject()).isEqualTo("1236");
        }

        @Test
        void tokenIsReadWithoutPrefixAndOnlyFromTheNamedCookie() {
            assertThat(get("/api/user", HttpHeaders.AUTHORIZATION, token())).contains("demouser");
            // Only a cookie named token is read; any other name leaves the request
            // unauthenticated, giving 401.
            client.get().uri("/api/user").header(HttpHeaders.COOKIE, "other=" + token()).exchange().expectStatus().isUnauthorized();
        }

        @Test
        void version3000UserInfoIsAesEncrypted() throws Exception {
            // Hand-built version 3000 token: user-info JSON AES/ECB encrypted with the configured
            // key, Base64-encoded and signed with HMAC256 using the manager's key.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"));
            String info = Base64.getEncoder().encodeToString(cipher.doFinal("{\"uid\":7,\"username\":\"aes\"}".getBytes(StandardCharsets.UTF_8)));
            String jwt = JWT.create().withClaim("userInfo", info).withClaim("version", 3000)
                    .withExpiresAt(new Date(System.currentTimeMillis() + 60000))
                    .sign(Algorithm.HMAC256(authTokenManager.getKey()));
            assertThat(user(jwt)).contains("\"username\":\"aes\"").contains("\"uid\":7");
        }
    }

    @Nested
    class Authorization {

        boolean granted(String path, Mono<Authentication> authentication) {
            SecurityConfigProperties properties = new SecurityConfigProperties();
            properties.setAnonymousUrls(List.of("/public/**"));
            AuthorizationContext context = new AuthorizationContext(MockServerWebExchange.from(MockServerHttpRequest.get(path)));
            return new AppAuthorizationManager(properties).check(authentication, context).block().isGranted();
        }

        @Test
        void grantsAnonymousUrlsAndAuthenticatedUsersOnly() {
            Authentication authenticated = new TestingAuthenticationToken("u", null, "0");
            // Built without authorities and then marked unauthenticated explicitly.
            Authentication unauthenticated = new TestingAuthenticationToken("u", null);
            unauthenticated.setAuthenticated(false);
            // An anonymous pattern is granted even with no authentication at all.
            assertThat(granted("/public/ping", Mono.empty())).isTrue();
            assertThat(granted("/api/user", Mono.just(authenticated))).isTrue();
            // Protected paths are granted only to an authenticated token; an unauthenticated token
            // or an empty Mono is denied.
            assertThat(granted("/api/user", Mono.just(unauthenticated))).isFalse();
            assertThat(granted("/api/user", Mono.empty())).isFalse();
        }
    }
}
