/*
 * Checks each request for a token unless its path matches an anonymous URL pattern. A user parsed
 * from the request by AuthTokenManager is wrapped in an Authentication and placed in the Reactor
 * context for downstream code. A request with no parsable user ends with an error.
 */
package net.lorlavio.common.webflux.security.filter;

import java.nio.file.AccessDeniedException;
import java.util.List;
import java.util.Optional;

import net.lorlavio.common.webflux.security.SecurityConfigProperties;
import net.lorlavio.common.webflux.security.model.AuthUser;
import net.lorlavio.common.webflux.security.service.AuthTokenManager;

import org.springframework.core.Ordered;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 身份验证filter，根据anonymousUrls决定哪些不需要身份验证，其余的都需要身份验证提供token
 **/
public class AppAuthenticationWebFilter implements WebFilter, Ordered, ReactiveAuthenticationFilter {

    private final AuthTokenManager authTokenManager;
    private SecurityConfigProperties securityConfigProperties;
    /**
     * Shared by all instances of the filter.
     */
    private static AntPathMatcher antPathMatcher = new AntPathMatcher();

    public AppAuthenticationWebFilter(AuthTokenManager authTokenManager,
            SecurityConfigProperties securityConfigProperties) {
        this.authTokenManager = authTokenManager;
        this.securityConfigProperties = securityConfigProperties;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        String path = exchange.getRequest().getURI().getPath();
        // 配置的白名单，放行
        if (securityConfigProperties.getAnonymousUrls() != null) {
            Optional<String> op = securityConfigProperties.getAnonymousUrls().stream().filter(e -> antPathMatcher.match(e, path)).findFirst();
            if (op.isPresent()) {
                return chain.filter(exchange);
            }
        }
        // 从请求中解析出用户
        AuthUser user = authTokenManager.parseUserInfoFromRequest(exchange.getRequest(), AuthUser.class);
        if (user != null) {
            // Whatever authorities the parsed user carried are replaced by a single authority
            // named 0.
            List<GrantedAuthority> auths = AuthorityUtils.commaSeparatedStringToAuthorityList("0");
            user.setAuthorities(auths);
            // use authentication to replace token
            Authentication authentication = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
            // The Authentication is written into the subscriber context, so it is visible only to
            // the downstream chain, through ReactiveSecurityContextHolder.
            return chain.filter(exchange).contextWrite(ReactiveSecurityContextHolder.withAuthentication(authentication));
        }
        // This is java.nio.file.AccessDeniedException, which the exception handler's fallback
        // branch reports as 403.
        return Mono.error(new AccessDeniedException("check token failed"));
    }

    @Override
    public int getOrder() {
        // Lower than the sign filter's -99999, so where filters are sorted by Ordered, this check
        // runs before the sign check.
        return -1000000;
    }
}
