/*
 * Sets up Spring's username and password login filter with the given authentication manager. The
 * given success and failure handlers take the place of its default redirecting ones.
 */
package net.lorlavio.common.security.filter;

import net.lorlavio.common.security.service.AuthTokenManager;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

/**
 * 登录 (POST /login, 表单字段 username 与 password)；token 由成功处理器签发
 */
public class LoginFilter extends UsernamePasswordAuthenticationFilter {

    public LoginFilter(AuthenticationManager authenticationManager,
                       AuthTokenManager authTokenManager,
                       AuthenticationSuccessHandler successHandler,
                       AuthenticationFailureHandler failureHandler) {
        // Credentials read from the request are handed to this manager, and the outcome goes to
        // one of the two handlers set below.
        super(authenticationManager);
        setAuthenticationSuccessHandler(successHandler);
        setAuthenticationFailureHandler(failureHandler);
    }
}
