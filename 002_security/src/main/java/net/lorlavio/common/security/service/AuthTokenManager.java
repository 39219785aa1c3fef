/*
 * Issues and reads shelled JWTs. createJwtToken signs issuer, subject, audience, expiry and the
 * JSON payload with HMAC-SHA256 over the key string, and addTokenShell wraps the result between
 * encryptVersion and an 8-char check code. parseJwts and parseUserInfoFromRequest strip the shell
 * with removeTokenShell before verifying. parseUserInfoFromRequest finds the token in a header, or
 * else a cookie, and maps the payload claim to a Java type. All settings come through setters and
 * must be set before first use.
 */
package net.lorlavio.common.security.service;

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

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Optional;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.lorlavio.common.utils.AesUtils;
import net.lorlavio.common.utils.JSONUtils;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

public class AuthTokenManager {
  /**
   * Token lifetime in seconds; createJwtToken multiplies it by 1000, so it must be set before a
   * token is created, or unboxing null throws.
   */
  private Long expiration;
  /**
   * HMAC256 signs and verifies with this string directly and parseJwts uses its UTF-8 bytes; only
   * getSecretKey treats it as Base64.
   */
  private String key;
  private String userInfoKey;
  private String header;
  /**
   * Stripped from the header value when the value starts with it. With prefix "Bearer " the value
   * "Bearer abc" yields "abc", while a value without the prefix is used whole.
   */
  private String headerPrefix;
  /**
   * This cookie is read only when the header gives no token; a null or empty name skips the cookie
   * lookup.
   */
  private String cookieName;
  private String issuer;
  private String audience;
  private String userClaimKey = "userInfo";
  private String versionClaimKey = "version";

  /**
   * removeTokenShell always cuts VER_LEN characters, so this prefix must be exactly two chars
   * long; null or empty turns the shell off for both adding and removing.
   */
  private String encryptVersion = "AA";
  private static int CHECK_CODE_LEN = 8;
  private static int VER_LEN = 2;
  /**
   * Static, so the key built by the first getSecretKey call is shared by every instance, and later
   * setKey calls leave it unchanged.
   */
  private static SecretKey secretKey;
  private SignatureAlgorithm signatureAlgorithm = SignatureAlgorithm.HS256;

  public Long getExpiration() {
    return expiration;
  }

  public void setExpiration(Long expiration) {
    this.expiration = expiration;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getHeader() {
    return header;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  public String getHeaderPrefix() {
    return headerPrefix;
  }

  public void setHeaderPrefix(String headerPrefix) {
    this.headerPrefix = headerPrefix;
  }

  public String getCookieName() {
    return cookieName;
  }

  public void setCookieName(String cookieName) {
    this.cookieName = cookieName;
  }

  public String getIssuer() {
    return issuer;
  }

  public void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  public String getAudience() {
    return audience;
  }

  public void setAudience(String audience) {
    this.audience = audience;
  }

  public String getUserClaimKey() {
    return userClaimKey;
  }

  public void setUserClaimKey(String userClaimKey) {
    this.userClaimKey = userClaimKey;
  }

  public String getUserInfoKey() {
    return userInfoKey;
  }

  public void setUserInfoKey(String userInfoKey) {
    this.userInfoKey = userInfoKey;
  }

  public String getVersionClaimKey() {
    return versionClaimKey;
  }

  public void setVersionClaimKey(String versionClaimKey) {
    this.versionClaimKey = versionClaimKey;
  }

  public String getEncryptVersion() {
    return encryptVersion;
  }

  public void setEncryptVersion(String encryptVersion) {
    this.encryptVersion = encryptVersion;
  }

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

  /**
   * For token "h.p.s" the result is "AA" + "h.p.s" + the first 8 hex chars of sha256Hex("h.p.s"),
   * which is 10 chars longer than the input.
   */
  private String addTokenShell(String token) {
    if (StringUtils.isNotEmpty(this.encryptVersion)) {
      String checkCode = DigestUtils.sha256Hex(token).substring(0, CHECK_CODE_LEN);
      return this.encryptVersion + token + checkCode;
    }
    return token;

  }

  /**
   * 移除加密外壳
   *
   * @param token token
   * @return token
   */
  private String removeTokenShell(String token) {
    // Input shorter than 10 chars has no shell and comes back untouched.
    if (StringUtils.isEmpty(this.encryptVersion) || token.length() < VER_LEN + CHECK_CODE_LEN) {
      return token;
    }

    // The leading 2 chars are dropped without being compared to encryptVersion.
    String checkCode = token.substring(token.length() - CHECK_CODE_LEN);
    String jwt = token.substring(VER_LEN, token.length() - CHECK_CODE_LEN);
    String expectedCheckCode = DigestUtils.sha256Hex(jwt).substring(0, CHECK_CODE_LEN);

    // The comparison ignores case, since sha256Hex yields lowercase. On a mismatch the full input
    // is returned and left to the callers' signature check.
    if (checkCode.equalsIgnoreCase(expectedCheckCode)) {
      return jwt;
    }
    return token;
  }


  /**
   * 创建token
   *
   * @param uid     user id
   * @param payload {@link Object} payload
   * @return token
   */
  public String createJwtToken(String uid, Object payload) {
    String payloadString = JSONUtils.toString(payload);
    JWTCreator.Builder builder = JWT.create()
        .withIssuer(issuer)
        .withSubject(uid)
        .withAudience(audience)
        .withClaim(this.userClaimKey, payloadString)
        .withExpiresAt(new Date(System.currentTimeMillis() + this.expiration * 1000));

    String token = builder.sign(Algorithm.HMAC256(this.key));
    return addTokenShell(token);
  }


  public void removeToken(String token) {

  }

  /**
   * 解析token
   *
   * @param token token
   * @return Claims
   */
  public Claims parseJwts(String token) {
    // The shell is stripped, and the key's raw bytes verify, as Algorithm.HMAC256(key) signed.
    Jws<Claims> jws = Jwts.parser()
        .setSigningKey(this.key.getBytes(StandardCharsets.UTF_8))
        .build()
        .parseClaimsJws(removeTokenShell(token));
    // A bad signature or an expired token makes parseClaimsJws throw a jjwt exception, so no
    // Claims are returned for it.
    return jws.getBody();
  }


  private String parseTokenFromHeader(HttpServletRequest request) {
    String authToken = request.getHeader(this.header);
    if (authToken != null && authToken.startsWith(this.headerPrefix)) {
      authToken = authToken.substring(this.headerPrefix.length());
    }
    return authToken;
  }

  private String parseTokenFromCookie(HttpServletRequest request) {
    if (!StringUtils.isEmpty(this.cookieName) && request.getCookies() != null) {
      Optional<Cookie> op = Arrays.stream(request.getCookies()).filter((c) -> c.getName().equalsIgnoreCase(this.cookieName)).findFirst();
      if (op.isPresent()) {
        return op.get().getValue();
      }
    }
    return null;
  }

  /**
   * Looks for the token in the header, then in the cookie, and returns null when neither gives
   * one. A token that fails the signature or expiry check makes verify throw instead of returning
   * null.
   */
  public <T> T parseUserInfoFromRequest(HttpServletRequest request, Type payloadType) {
    String token = parseTokenFromHeader(request);
    if (StringUtils.isEmpty(token)) {
      token = parseTokenFromCookie(request);
    }
    if (!StringUtils.isEmpty(token)) {
      String jwt = removeTokenShell(token);
      JWTVerifier jwtVerifier = JWT.require(Algorithm.HMAC256(this.key)).build();
      DecodedJWT decodedJwt = jwtVerifier.verify(jwt);


      Claim userInfoClaim = decodedJwt.getClaim(userClaimKey);
      if (userInfoClaim == null) {
        return null;
      }
      String userInfoString = userInfoClaim.asString();

      // From version 3000 on, the user info claim is AES-encrypted and Base64-encoded
      Claim versionClaim = decodedJwt.getClaim(versionClaimKey);
      if (versionClaim != null && !versionClaim.isMissing()) {
        if (versionClaim.asInt() >= 3000) {
          // Such values are Base64-decoded, then decrypted with userInfoKey before they are parsed
          // as JSON.
          userInfoString = AesUtils.decryptString(Base64.decodeBase64(userInfoString), this.userInfoKey);
        }
      }


      return JSONUtils.parse(userInfoString, payloadType);
    }
    return null;
  }
}
