/*
 * Issues a JWT for the authenticated principal after a successful login and records it through
 * UserAuthTokenService. The principal's uid becomes the token subject and the whole principal its
 * payload. On each login the earlier record for that uid is removed before the new one is added,
 * and the token string goes back to the client inside a JSON success body.
 */
package net.lorlavio.common.security.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Date;
import java.util.UUID;

import net.lorlavio.common.security.model.AuthUser;
import net.lorlavio.common.security.model.UserAuthToken;
import net.lorlavio.common.security.service.AuthTokenManager;
import net.lorlavio.common.security.service.UserAuthTokenService;
import net.lorlavio.common.spring.http.HttpResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

public class AuthSuccessHandler implements AuthenticationSuccessHandler {


  private AuthTokenManager authTokenManager;

  private UserAuthTokenService userAuthTokenService;

  public AuthSuccessHandler(AuthTokenManager authTokenManager, UserAuthTokenService userAuthTokenService) {
    this.authTokenManager = authTokenManager;
    this.userAuthTokenService = userAuthTokenService;
  }

  @Override
  public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
    System.out.println("=== AuthSuccessHandler:" + authentication);

    // The cast requires the principal to be an AuthUser; any other principal type throws
    // ClassCastException here.
    AuthUser user = (AuthUser) authentication.getPrincipal();


    String jwts = authTokenManager.createJwtToken(String.valueOf(user.getUid()), user);

    userAuthTokenService.removeToken(user.getUid());
    userAuthTokenService.addToken(createAuthToken(user.getUid(), jwts));
    new ObjectMapper().writeValue(response.getWriter(), HttpResponse.success(jwts));
  }

  /**
   * The stored record has a random UUID as client id and the current time. It keeps only the
   * SHA-256 hex digest of the full shelled token, not the token itself.
   */
  private UserAuthToken createAuthToken(Long uid, String jwts) {
    UserAuthToken newToken = new UserAuthToken();
    newToken.setUid(uid);
    newToken.setClientId(UUID.randomUUID().toString());
    newToken.setToken(DigestUtils.sha256Hex(jwts));
    newToken.setUpdateTime(new Date());
    return newToken;
  }

}
