/*
 * Implements remember-me with one token per login. On a successful login it makes a random value
 * and stores its SHA-256 hex, together with the user's uid, under a new random clientId. It then
 * puts the clientId and the raw value into the cookie. On a later request it looks up the
 * clientId, hashes the cookie value, compares the two digests and loads the user by uid.
 */
package net.lorlavio.common.security.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import net.lorlavio.common.security.model.AuthUser;
import net.lorlavio.common.security.model.UserAuthToken;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.rememberme.AbstractRememberMeServices;
import org.springframework.security.web.authentication.rememberme.InvalidCookieException;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;

/**
 * remember-me: the cookie carries clientId and a random token value; UserAuthTokenService keeps
 * the SHA-256 hex of that value under the clientId.
 */
public class TokenRememberServiceImpl extends AbstractRememberMeServices {

  /**
   * 16 random bytes Base64-encode to 24 characters, the last two of which are "=" padding.
   */
  private static final int TOKEN_BYTES = 16;

  private final SecureRandom random = new SecureRandom();

  private UserAuthTokenService userAuthTokenService;

  public TokenRememberServiceImpl(String key, UserDetailsService userDetailsService, UserAuthTokenService userAuthTokenService) {
    super(key, userDetailsService);
    this.userAuthTokenService = userAuthTokenService;
  }

  @Override
  protected void onLoginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication successfulAuthentication) {
    // The principal must be an AuthUser, because its uid is what the stored token points to.
    AuthUser user = (AuthUser) successfulAuthentication.getPrincipal();
    byte[] bytes = new byte[TOKEN_BYTES];
    random.nextBytes(bytes);
    String tokenValue = Base64.getEncoder().encodeToString(bytes);

    UserAuthToken token = new UserAuthToken();
    token.setUid(user.getUid());
    token.setClientId(UUID.randomUUID().toString());
    token.setToken(DigestUtils.sha256Hex(tokenValue));
    token.setUpdateTime(new Date());
    userAuthTokenService.addToken(token);
    // The raw value exists only in the cookie. The base class encodes the two parts into one
    // cookie value, valid for getTokenValiditySeconds.
    setCookie(new String[] {token.getClientId(), tokenValue}, getTokenValiditySeconds(), request, response);
  }

  @Override
  protected UserDetails processAutoLoginCookie(String[] cookieTokens, HttpServletRequest request, HttpServletResponse response) {
    // The base class has already split the decoded cookie into parts, and anything other than a
    // clientId and a value is rejected before any lookup.
    if (cookieTokens.length != 2) {
      throw new InvalidCookieException("Cookie token did not contain 2 tokens");
    }
    UserAuthToken token = userAuthTokenService.getTokenByClientId(cookieTokens[0]);
    if (token == null) {
      throw new RememberMeAuthenticationException("No token found for client id " + cookieTokens[0]);
    }
    // Both sides are hex digests compared with MessageDigest.isEqual, whose running time does not
    // depend on where the bytes first differ.
    byte[] expected = token.getToken().getBytes(StandardCharsets.UTF_8);
    byte[] actual = DigestUtils.sha256Hex(cookieTokens[1]).getBytes(StandardCharsets.UTF_8);
    if (!MessageDigest.isEqual(expected, actual)) {
      throw new RememberMeAuthenticationException("Invalid remember-me token");
    }
    // The user details service must be a UserDetailServiceImpl, because the user is loaded by the
    // token's uid rather than by a username.
    return ((UserDetailServiceImpl) getUserDetailsService()).loadUserByUid(token.getUid());
  }
}
