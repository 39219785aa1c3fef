/*
 * Checks the servlet security library end to end through the example application started on a
 * random port. The top-level tests go over HTTP with TestRestTemplate: form login, the token read
 * from a header or cookie, the open paths, and the signed echo request. Nested groups call library
 * classes directly: the remember-me service with an in-memory token store, the shell and claim
 * rules of AuthTokenManager, and the permission voter and security interceptor. Helper methods
 * build the requests and parse each JSON reply into a map, so assertions can read its code, data
 * and message fields.
 */
package net.lorlavio.example.servlet;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import jakarta.servlet.http.Cookie;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.lorlavio.common.security.filter.AuthFilterSecurityInterceptor;
import net.lorlavio.common.security.handler.PermissionVoter;
import net.lorlavio.common.security.model.AuthUser;
import net.lorlavio.common.security.model.UserAuthToken;
import net.lorlavio.common.security.service.AuthTokenManager;
import net.lorlavio.common.security.service.TokenRememberServiceImpl;
import net.lorlavio.common.security.service.UserAuthTokenService;
import net.lorlavio.common.utils.JSONUtils;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The user-info key is fixed here because version3000UserInfoIsAesEncrypted encrypts with the same
 * sixteen bytes as its AES key; a different value would make that test's token unreadable.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "auth.token.user-info-key=0123456789abcdef")
class ServletAppTest {

    @Autowired
    TestRestTemplate rest;

    @Autowired
    AuthTokenManager authTokenManager;

    /**
     * Parses into a raw map, so the tests compare small numbers such as the uid with int literals
     * like 1236.
     */
    Map<String, Object> json(String body) {
        return JSONUtils.parse(body, Map.class);
    }

    /**
     * Logs in as the demo user, so only the password varies.
     */
    Map<String, Object> login(String password) {
        return login("demouser", password);
    }

    /**
     * Posts a URL-encoded form to /login and parses the reply; on success its data field carries
     * the token, and on failure code is 401.
     */
    Map<String, Object> login(String username, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("username", username);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return json(rest.postForObject("/login", new HttpEntity<>(form, headers), String.class));
    }

    /**
     * A null header name sends the request with no extra header, and the value is then ignored;
     * the body is returned whatever the status, so refusals are checked by their content.
     */
    String get(String path, String header, String value) {
        HttpHeaders headers = new HttpHeaders();
        if (header != null) {
            headers.add(header, value);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody();
    }

    /**
     * Sends the token with the "Bearer " prefix; tokenIsReadWithoutPrefixAndFromCookieOfAnyCase
     * checks the bare form separately.
     */
    String user(String token) {
        return get("/api/user", HttpHeaders.AUTHORIZATION, "Bearer " + token);
    }

    /**
     * Posts to /api/echo with the query x=1, which is part of the signed string. X-Timestamp is
     * always sent, while X-Sign is added only when non-null, so a missing sign can be tested.
     */
    String echo(String token, String body, String timestamp, String sign) {
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(token);
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("X-Timestamp", timestamp);
        if (sign != null) {
            headers.add("X-Sign", sign);
        }
        return rest.postForObject("/api/echo?x=1", new HttpEntity<>(body, headers), String.class);
    }

    @Test
    void loginGivesTokenAndWrongPasswordGives401() {
        Map<String, Object> ok = login("123");
        assertThat(ok.get("code")).isEqualTo(0);
        // Every issued token starts with the two-character "AA" prefix.
        assertThat((String) ok.get("data")).startsWith("AA");
        // A wrong password and an unknown user both answer code 401.
        assertThat(login("bad").get("code")).isEqualTo(401);
        assertThat(login("someone", "123").get("code")).isEqualTo(401);
    }

    @Test
    void userAnswersForTokenInHeaderOrCookie() {
        String token = (String) login("123").get("data");
        Map<String, Object> data = (Map<String, Object>) json(user(token)).get("data");
        // The uid comes back as 1236 for the demo user.
        assertThat(data).containsEntry("username", "demouser").containsEntry("uid", 1236);
        // The same token is also accepted from a cookie named token.
        assertThat(get("/api/user", HttpHeaders.COOKIE, "token=" + token)).contains("demouser");
    }

    @Test
    void userWithoutOrWithAlteredTokenIsRefused() {
        // Without any token the reply's code is 403.
        assertThat(json(get("/api/user", null, null))).containsEntry("code", 403);
        String token = (String) login("123").get("data");
        // lastIndexOf finds the dot before the JWT signature, so the character at dot - 1 is the
        // last one of the payload; changing it to A, or to B if it already is A, breaks the
        // signature.
        int dot = token.lastIndexOf('.');
        String altered = token.substring(0, dot - 1) + (token.charAt(dot - 1) == 'A' ? 'B' : 'A') + token.substring(dot);
        // Only the absence of the user name is checked, not the form of the refusal.
        assertThat(user(altered)).doesNotContain("demouser");
    }

    @Test
    void publicAndOpenUrlsAnswerWithoutToken() {
        assertThat(get("/public/ping", null, null)).isEqualTo("pong");
        assertThat(get("/open/ping", null, null)).isEqualTo("pong");
    }

    @Test
    void echoChecksTheSignAndTimestamp() {
        String token = (String) login("123").get("data");
        String body = "{\"msg\":\"hi\"}";
        // The timestamp is in seconds, not milliseconds.
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        // The sign is the SHA-256 hex of the key "example-sign-key", the query "x=1", the body and
        // the timestamp concatenated in that order; a different order gives another hash and the
        // request is refused.
        String sign = DigestUtils.sha256Hex("example-sign-key" + "x=1" + body + now);
        assertThat(json(echo(token, body, now, sign))).isEqualTo(Map.of("msg", "hi"));
        // A missing sign and a wrong sign both give code 403.
        assertThat(json(echo(token, body, now, null))).containsEntry("code", 403);
        assertThat(json(echo(token, body, now, DigestUtils.sha256Hex("wrong")))).containsEntry("code", 403);
        // A correctly built sign over a fixed old timestamp is still refused, so the timestamp's
        // age is checked as well as the hash.
        String old = DigestUtils.sha256Hex("example-sign-key" + "x=1" + body + "1700000000");
        assertThat(json(echo(token, body, "1700000000", old))).containsEntry("code", 403);
    }

    @Nested
    class RememberMe {

        @Autowired
        UserDetailsService userDetailsService;

        /**
         * Token store keyed by client id. JUnit creates a new nested-class instance for each test,
         * so every test starts with an empty map.
         */
        Map<String, UserAuthToken> store = new HashMap<>();

        /**
         * In-memory token service for the remember-me tests: updateToken reuses addToken and so
         * replaces the entry with the same client id, and removeToken drops every token whose uid
         * matches.
         */
        UserAuthTokenService tokens = new UserAuthTokenService() {
            public boolean addToken(UserAuthToken t) {
                store.put(t.getClientId(), t);
                return true;
            }

            public UserAuthToken getTokenByClientId(String id) {
                return store.get(id);
            }

            public boolean removeTokenByClientId(String clientId) {
                return store.remove(clientId) != null;
            }

            public boolean removeToken(Long uid) {
                return store.values().removeIf(t -> t.getUid().equals(uid));
            }

            public boolean updateToken(UserAuthToken t) {
                return addToken(t);
            }
        };

        /**
         * Calls autoLogin with only a remember-me cookie set; it returns null when the cookie is
         * refused.
         */
        Authentication autoLogin(TokenRememberServiceImpl service, String cookieValue) {
            MockHttpServletRequest request = new MockHttpServletRequest();
            request.setCookies(new Cookie("remember-me", cookieValue));
            return service.autoLogin(request, new MockHttpServletResponse());
        }

        @Test
        void cookieFromLoginSuccessLogsInAndWrongValueIsRefused() {
            // "k" is the remember-me key passed to the service.
            TokenRememberServiceImpl service = new TokenRememberServiceImpl("k", userDetailsService, tokens);
            MockHttpServletRequest request = new MockHttpServletRequest();
            // The remember-me parameter set to "true" makes loginSuccess write the cookie read
            // below.
            request.setParameter("remember-me", "true");
            MockHttpServletResponse response = new MockHttpServletResponse();
            service.loginSuccess(request, response, new TestingAuthenticationToken(userDetailsService.loadUserByUsername("demouser"), null));
            String cookie = response.getCookie("remember-me").getValue();

            // The cookie written by loginSuccess logs the demo user back in with uid 1236.
            Authentication auth = autoLogin(service, cookie);
            assertThat(((AuthUser) auth.getPrincipal()).getUid()).isEqualTo(1236L);

            // The cookie value is Base64 of a colon-separated string whose first part is the
            // client id.
            String clientId = new String(Base64.getDecoder().decode(cookie), StandardCharsets.UTF_8).split(":")[0];
            // A known client id with a wrong second part is refused, and so is an unknown client
            // id.
            assertThat(autoLogin(service, Base64.getEncoder().encodeToString((clientId + ":wrong").getBytes()))).isNull();
            assertThat(autoLogin(service, Base64.getEncoder().encodeToString("unknown:wrong".getBytes()))).isNull();
        }
    }

    @Nested
    class TokenRules {

        AuthUser demo() {
            // The password "hash" gives tokenDoesNotCarryThePassword a string to look for.
            AuthUser user = new AuthUser("demouser", "hash", null);
            user.setUid(1236L);
            return user;
        }

        @Test
        void shellIsVersionJwtAndCheckCode() {
            // The subject is "1236", which parseJwts reads back below.
            String token = authTokenManager.createJwtToken("1236", demo());
            // The shell is two prefix characters, the JWT, and eight check characters, so cutting
            // 2 from the front and 8 from the end leaves the JWT.
            String jwt = token.substring(2, token.length() - 8);
            // The check code is the first eight hex characters of the SHA-256 of the JWT.
            assertThat(token).isEqualTo("AA" + jwt + DigestUtils.sha256Hex(jwt).substring(0, 8));
            // A bare JWT without the shell is also accepted.
            assertThat(user(jwt)).contains("demouser");
            // A shell with a wrong check code is refused.
            assertThat(user("AA" + jwt + "00000000")).doesNotContain("demouser");
            // parseJwts takes the full shell and returns the JWT's claims.
            assertThat(authTokenManager.parseJwts(token).getSubject()).isEqualTo("1236");
        }

        @Test
        @ExtendWith(OutputCaptureExtension.class)
        void tokenIsNotLogged(CapturedOutput output) {
            String token = authTokenManager.createJwtToken("1236", demo());
            assertThat(user(token)).contains("demouser");
            // The captured console output must not contain the token after a request that used it.
            assertThat(output).doesNotContain(token);
        }

        @Test
        void tokenIsReadWithoutPrefixAndFromCookieOfAnyCase() {
            String token = authTokenManager.createJwtToken("1236", demo());
            // The token is accepted in the Authorization header without "Bearer ", and from a
            // cookie named TOKEN in upper case.
            assertThat(get("/api/user", HttpHeaders.AUTHORIZATION, token)).contains("demouser");
            assertThat(get("/api/user", HttpHeaders.COOKIE, "TOKEN=" + token)).contains("demouser");
            // A cookie with any other name is ignored.
            assertThat(get("/api/user", HttpHeaders.COOKIE, "other=" + token)).doesNotContain("demouser");
        }

        @Test
        void tokenDoesNotCarryThePassword() {
            // substring(2) drops only the prefix; JWT.decode reads the claims without checking the
            // signature, and the userInfo claim holds the user's JSON.
            String jwt = JWT.decode(authTokenManager.createJwtToken("1236", demo()).substring(2)).getClaim("userInfo").asString();
            assertThat(jwt).contains("demouser").doesNotContain("hash");
        }

        @Test
        void version3000UserInfoIsAesEncrypted() throws Exception {
            // Builds a version 3000 token by hand: the user-info JSON is AES/ECB encrypted with
            // the configured key, Base64-encoded, put into the userInfo claim and signed with
            // HMAC256 using the manager's key, valid for 60 seconds.
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"));
            String info = Base64.getEncoder().encodeToString(cipher.doFinal("{\"uid\":7,\"username\":\"aes\"}".getBytes(StandardCharsets.UTF_8)));
            String jwt = JWT.create().withClaim("userInfo", info).withClaim("version", 3000)
                    .withExpiresAt(new Date(System.currentTimeMillis() + 60000))
                    .sign(Algorithm.HMAC256(authTokenManager.getKey()));
            // The bare JWT is accepted and the decrypted uid 7 and name "aes" are returned.
            assertThat(user(jwt)).contains("\"username\":\"aes\"").contains("\"uid\":7");
        }

        @Test
        void expiredTokenIsRefused() {
            // A separate manager with the same key but a negative expiration makes a token that is
            // already expired when created.
            AuthTokenManager expired = new AuthTokenManager();
            expired.setKey(authTokenManager.getKey());
            expired.setExpiration(-10L);
            assertThat(user(expired.createJwtToken("1236", demo()))).doesNotContain("demouser");
        }
    }

    @Nested
    class Permissions {

        /**
         * The interceptor bean from the running application, so it uses the application's
         * configured permit URLs.
         */
        @Autowired
        AuthFilterSecurityInterceptor interceptor;

        @Test
        void voterGrantsMatchingAuthorityOnly() {
            PermissionVoter voter = new PermissionVoter();
            // The single required attribute is "0".
            List<org.springframework.security.access.ConfigAttribute> attributes = List.of(new SecurityConfig("0"));
            // An authority equal to the attribute grants access, and any other ("1") denies it.
            assertThat(voter.vote(new TestingAuthenticationToken("u", null, "0"), null, attributes)).isEqualTo(AccessDecisionVoter.ACCESS_GRANTED);
            assertThat(voter.vote(new TestingAuthenticationToken("u", null, "1"), null, attributes)).isEqualTo(AccessDecisionVoter.ACCESS_DENIED);
        }

        @Test
        void interceptorLetsAnonymousAndPermitUrlsThrough() throws Exception {
            // Clearing the context makes the following requests anonymous.
            SecurityContextHolder.clearContext();
            for (String uri : List.of("/public/ping", "/open/ping")) {
                MockFilterChain chain = new MockFilterChain();
                interceptor.doFilter(new MockHttpServletRequest("GET", uri), new MockHttpServletResponse(), chain);
                // A non-null request in the chain shows the interceptor passed the request on.
                assertThat(chain.getRequest()).isNotNull();
            }
            // A protected path with no authentication throws instead of passing.
            assertThatThrownBy(() -> interceptor.doFilter(new MockHttpServletRequest("GET", "/api/user"), new MockHttpServletResponse(), new MockFilterChain()))
                    .isInstanceOf(AuthenticationCredentialsNotFoundException.class);
        }
    }
}
