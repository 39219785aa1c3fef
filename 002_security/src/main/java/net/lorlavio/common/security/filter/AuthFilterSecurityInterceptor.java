/*
 * Runs FilterSecurityInterceptor's URL permission check, except on requests whose URI matches an
 * anonymous or a permit pattern; those go straight on down the chain. The patterns are read from
 * SecurityProperties on each request, so later changes to its lists apply to the next request.
 */
package net.lorlavio.common.security.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.stream.Stream;

import net.lorlavio.common.security.SecurityProperties;

import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.util.AntPathMatcher;

/**
 * URL 权限检查；anonymousUrls 与 permitUrls 不检查直接放行
 * (Spring Boot 也把这个 filter 注册到 servlet 容器，被忽略的 anonymousUrls 在那里没有认证信息)
 */
public class AuthFilterSecurityInterceptor extends FilterSecurityInterceptor {

    private SecurityProperties securityProperties;

    private AntPathMatcher antPathMatcher = new AntPathMatcher();

    public AuthFilterSecurityInterceptor(SecurityProperties securityProperties) {
        this.securityProperties = securityProperties;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // getRequestURI leaves out the query string but includes any context path, so the patterns
        // must be written against that.
        String uri = ((HttpServletRequest) request).getRequestURI();
        boolean unchecked = Stream.concat(securityProperties.getAnonymousUrls().stream(), securityProperties.getPermitUrls().stream())
                .anyMatch(url -> antPathMatcher.match(url, uri));
        if (unchecked) {
            chain.doFilter(request, response);
            return;
        }
        super.doFilter(request, response, chain);
    }
}
