/*
 * Answers a failed login by logging the reason and writing a JSON HttpResponse built from
 * StatusCode.AUTH_ERROR to the response's writer.
 */
package net.lorlavio.common.security.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import net.lorlavio.common.spring.http.HttpResponse;
import net.lorlavio.common.spring.http.StatusCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

public class AuthFailureHandler implements AuthenticationFailureHandler {
  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  /**
   * Writes a JSON body with StatusCode.AUTH_ERROR (401), as AuthEntryPoint writes its body.
   */
  @Override
  public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response, AuthenticationException exception) throws IOException, ServletException {
    // Only the exception's message is logged, at warn level, so no stack trace is kept.
    logger.warn("login fail: {}", exception.getMessage());
    // A new ObjectMapper is made on each failure and serializes the HttpResponse straight onto the
    // response's character writer.
    new ObjectMapper().writeValue(response.getWriter(), new HttpResponse<>(StatusCode.AUTH_ERROR));
  }
}
