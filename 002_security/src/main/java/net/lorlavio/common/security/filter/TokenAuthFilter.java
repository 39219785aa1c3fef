/*
 * Authenticates a request from the token it carries, so the stateless chain gets a user without a
 * session. For URIs outside anonymousUrls, with nothing yet in the context, AuthTokenManager
 * parses the request into a userClass instance. A found user goes into the SecurityContext with
 * one fixed authority. If no user is found, later authorization decides the request.
 */
package net.lorlavio.common.security.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import net.lorlavio.common.security.SecurityProperties;
import net.lorlavio.common.security.model.AuthUser;
import net.lorlavio.common.security.service.AuthTokenManager;
import net.lorlavio.common.spring.exception.AuthException;
import net.lorlavio.common.spring.exception.StatusCodeException;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 自动登录过滤器
 */
public class TokenAuthFilter extends OncePerRequestFilter {

    private AuthTokenManager authTokenManager;

    private SecurityProperties securityProperties;

    private AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * parseUserInfoFromRequest builds an instance of this type, which may be set to any AuthUser
     * subclass.
     */
    private Class<? extends AuthUser> userClass = AuthUser.class;


    public TokenAuthFilter(AuthTokenManager authTokenManager, SecurityProperties securityProperties) {
        this.authTokenManager = authTokenManager;
        this.securityProperties = securityProperties;
    }

    public Class<? extends AuthUser> getUserClass() {
        return userClass;
    }

    public void setUserClass(Class<? extends AuthUser> userClass) {
        this.userClass = userClass;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        boolean isAnonymous = securityProperties.getAnonymousUrls().stream().anyMatch(url -> antPathMatcher.match(url, request.getRequestURI()));
        AuthUser user = null;
        // An authentication already in the context is never replaced.
        if (!isAnonymous && SecurityContextHolder.getContext().getAuthentication() == null) {
            try {
                user = authTokenManager.parseUserInfoFromRequest(request, userClass);
            } catch (Exception e) {
                // Any parse error becomes an AuthException, which is stored under
                // COMMON_EXCEPTION_REQ_KEY before it is thrown.
                AuthException authException = new AuthException();
                request.setAttribute(StatusCodeException.COMMON_EXCEPTION_REQ_KEY, authException);
                throw authException;
            }
            if (user != null) {
                // Replaces whatever authorities were parsed with a single authority named "0".
                List<GrantedAuthority> auths = AuthorityUtils.commaSeparatedStringToAuthorityList("0");
                user.setAuthorities(auths);
                // The three-argument constructor marks the token as authenticated. Credentials are
                // null.
                UsernamePasswordAuthenticationToken authentication = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
                authentication.setDetails(new WebAuthenticationDetailsSource().buildDetails(request));
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
        }
        // Reached unless parsing failed, including when no user was found.
        filterChain.doFilter(request, response);
    }

}
