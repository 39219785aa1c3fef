/*
 * Issues and reads HMAC-SHA256 JWTs that carry a user payload as a JSON string claim.
 * createJwtToken signs with the key string, then wraps the token in a shell: the encryptVersion
 * prefix, the JWT, and the first 8 hex characters of its SHA-256. parseJwts and
 * parseUserInfoFromRequest strip that shell before verifying. parseUserInfoFromRequest takes the
 * token from a header, or from a cookie when the header is empty. It verifies the token,
 * AES-decrypts the payload when a version claim says so, and parses the JSON into the requested
 * type. The setters must be called before any of this.
 */
package net.lorlavio.common.webflux.security.service;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.JWTVerifier;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.io.Decoders;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import lombok.Getter;
import lombok.Setter;

import net.lorlavio.common.utils.AesUtils;
import net.lorlavio.common.utils.JSONUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpCookie;
import org.springframework.http.server.reactive.ServerHttpRequest;

public class AuthTokenManager {
    @Setter
    @Getter
    private Long expiration;
    @Setter
    @Getter
    private String key;
    @Setter
    @Getter
    private String userInfoKey;
    @Setter
    @Getter
    private String header;
    @Setter
    @Getter
    private String headerPrefix;
    @Setter
    @Getter
    private String cookieName;
    @Setter
    @Getter
    private String issuer;
    @Setter
    @Getter
    private String audience;
    @Getter
    @Setter
    private String userClaimKey = "userInfo";
    @Getter
    @Setter
    private String versionClaimKey = "version";
    @Setter
    @Getter
    private String encryptVersion = "AA";
    /**
     * removeTokenShell always strips VER_LEN = 2 leading characters, whatever the length of
     * encryptVersion; the default "AA" matches that.
     */
    private static int CHECK_CODE_LEN = 8;
    private static int VER_LEN = 2;
    /**
     * Static, so the first key decoded is cached and shared by every instance in the JVM.
     */
    private static SecretKey secretKey;
    private SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;

    /**
     * Unlike signing and verifying, which use the key string directly, this decodes key as Base64.
     */
    public SecretKey getSecretKey() {
        if (secretKey == null) {
            synchronized (this) {
                if (secretKey == null) {
                    byte[] encodedKey = Decoders.BASE64.decode(key);
                    secretKey = new SecretKeySpec(encodedKey, signatureAlgorithm.getJcaName());
                }
            }
        }
        return secretKey;
    }

    private String addTokenShell(String token) {
        if (StringUtils.isNotEmpty(encryptVersion)) {
            // For a JWT T, the result is "AA" + T + sha256Hex(T).substring(0, 8), so the token
            // grows by 10 characters.
            String checkCode = DigestUtils.sha256Hex(token).substring(0, CHECK_CODE_LEN);
            return encryptVersion + token + checkCode;
        }
        return token;
    }

    private String removeTokenShell(String token) {
        // Input shorter than 10 characters (VER_LEN + CHECK_CODE_LEN) has no shell and comes back
        // unchanged.
        if (StringUtils.isEmpty(encryptVersion) || token.length() < VER_LEN + CHECK_CODE_LEN) {
            return token;
        }
        String checkCode = token.substring(token.length() - CHECK_CODE_LEN);
        // The JWT is what lies between the 2-character prefix and the 8-character check code.
        String jwt = token.substring(VER_LEN, token.length() - CHECK_CODE_LEN);
        String expectedCheckCode = DigestUtils.sha256Hex(jwt).substring(0, CHECK_CODE_LEN);
        // sha256Hex returns lowercase hex, and the comparison ignores case. If the codes differ,
        // the whole input is returned, so an unshelled JWT still reaches the verifier.
        if (checkCode.equalsIgnoreCase(expectedCheckCode)) {
            return jwt;
        }
        return token;
    }

    public String createJwtToken(String uid, Object payload) {
        String payloadString = JSONUtils.toString(payload);
        JWTCreator.Builder builder = JWT.create()
                .withIssuer(issuer)
                .withSubject(uid)
                .withAudience(audience)
                .withClaim(userClaimKey, payloadString)
                .withExpiresAt(new Date(System.currentTimeMillis() + expiration * 1000L));
        String token = builder.sign(Algorithm.HMAC256(key));
        return addTokenShell(token);
    }

    public Claims parseJwts(String token) {
        // The shell is stripped, and the key's raw bytes verify, as Algorithm.HMAC256(key) signed.
        Jws<Claims> jws = Jwts.parser().setSigningKey(key.getBytes(StandardCharsets.UTF_8)).build().parseClaimsJws(removeTokenShell(token));
        return jws.getBody();
    }

    public void removeToken(String token) {

    }

    private String parseTokenFromHeader(ServerHttpRequest request) {
        String authToken = request.getHeaders().getFirst(header);
        // When the header value lacks the prefix, it is returned whole as the token.
        if (authToken != null && authToken.startsWith(headerPrefix)) {
            authToken = authToken.substring(headerPrefix.length());
        }
        return authToken;
    }

    private String parseTokenFromCookie(ServerHttpRequest request) {
        // 从cookie中获取Token
        if (!StringUtils.isEmpty(cookieName) && request.getCookies() != null) {
            HttpCookie cookie = request.getCookies().getFirst(cookieName);
            if (cookie != null) {
                return cookie.getValue();
            }
        }
        return null;
    }

    /**
     * 从请求中解析用户信息
     *
     * @param request 请求
     * @param payloadType 用户信息的类型
     * @return 用户信息，无Token时返回null
     */
    public <T> T parseUserInfoFromRequest(ServerHttpRequest request, Type payloadType) {
        // The header wins; the cookie is consulted only when the header yields null or "".
        String token = this.parseTokenFromHeader(request);
        if (StringUtils.isEmpty(token)) {
            token = this.parseTokenFromCookie(request);
        }
        if (!StringUtils.isEmpty(token)) {
            String jwt = removeTokenShell(token);
            JWTVerifier jwtVerifier = JWT.require(Algorithm.HMAC256(key))
                    .build();
            // verify throws on a bad signature or an expired token, so those cases raise an
            // exception instead of returning null.
            DecodedJWT decodedJwt = jwtVerifier.verify(jwt);
            Claim userInfoClaim = decodedJwt.getClaim(userClaimKey);
            if (userInfoClaim == null) {
                return null;
            }
            String userInfoString = userInfoClaim.asString();
            Claim versionClaim = decodedJwt.getClaim(versionClaimKey);
            // A version claim of 3000 or more means the claim holds Base64 of AES ciphertext under
            // userInfoKey. Tokens from createJwtToken set no version claim, so their payload is
            // read as plain JSON.
            if (versionClaim != null && !versionClaim.isMissing() && versionClaim.asInt() >= 3000) {
                userInfoString = AesUtils.decryptString(Base64.decodeBase64(userInfoString), userInfoKey);
            }
            // The JSON string is converted to payloadType and returned as T, which is not checked
            // against that type.
            return JSONUtils.parse(userInfoString, payloadType);
        }
        return null;
    }

}
