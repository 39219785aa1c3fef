/*
 * Answers unauthenticated requests that reach Spring Security's entry point. The failure message
 * is logged as a warning, and an HttpResponse holding the 403 code and its reason phrase is
 * serialized as JSON into the response body.
 */
package net.lorlavio.common.security.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import net.lorlavio.common.spring.http.HttpResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;

public class AuthEntryPoint implements AuthenticationEntryPoint {
  private final Logger logger = LoggerFactory.getLogger(this.getClass());

  @Override
  public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {
    logger.warn("commence: {}", authException.getMessage());
    HttpResponse<?> r = new HttpResponse<>(HttpStatus.FORBIDDEN.value(), HttpStatus.FORBIDDEN.getReasonPhrase());
    // A new ObjectMapper is built on each call, and only the body is written here; the HTTP status
    // of the response itself is never set.
    new ObjectMapper().writeValue(response.getWriter(), r);
  }
}
