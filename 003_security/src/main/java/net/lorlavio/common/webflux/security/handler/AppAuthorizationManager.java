/*
 * Decides access for WebFlux requests. A path matching any anonymousUrls ant pattern is allowed
 * without looking at the authentication. Any other path is allowed only when an authentication is
 * present and marked authenticated.
 */
package net.lorlavio.common.webflux.security.handler;

import net.lorlavio.common.webflux.security.SecurityConfigProperties;

import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.ReactiveAuthorizationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authorization.AuthorizationContext;
import org.springframework.util.AntPathMatcher;

import reactor.core.publisher.Mono;

/**
 * anonymousUrls放行，其余只允许已认证用户
 */
public class AppAuthorizationManager implements ReactiveAuthorizationManager<AuthorizationContext> {

    private final SecurityConfigProperties securityConfigProperties;
    private static AntPathMatcher antPathMatcher = new AntPathMatcher();

    public AppAuthorizationManager(SecurityConfigProperties securityConfigProperties) {
        this.securityConfigProperties = securityConfigProperties;
    }

    @Override
    public Mono<AuthorizationDecision> check(Mono<Authentication> authentication, AuthorizationContext context) {
        // getPath is decoded and has no query string, so the patterns see only the path.
        String path = context.getExchange().getRequest().getURI().getPath();
        if (securityConfigProperties.getAnonymousUrls().stream().anyMatch(e -> antPathMatcher.match(e, path))) {
            return Mono.just(new AuthorizationDecision(true));
        }
        // An empty authentication Mono, where no user could be loaded, becomes a denial instead of
        // an empty result.
        return authentication.map(a -> new AuthorizationDecision(a.isAuthenticated()))
                .defaultIfEmpty(new AuthorizationDecision(false));
    }
}
