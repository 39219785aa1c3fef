/*
 * Rebuilds the security context on every request from the token that AuthTokenManager parses out
 * of it, and never stores one. A parsed AuthUser becomes an authenticated
 * UsernamePasswordAuthenticationToken. With no parseable user the Mono is empty and the request
 * carries no authentication.
 */
package net.lorlavio.common.webflux.security.handler;

import java.util.List;

import net.lorlavio.common.webflux.security.model.AuthUser;
import net.lorlavio.common.webflux.security.service.AuthTokenManager;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 从请求的token中加载SecurityContext；无状态，不保存
 */
public class JwtSecurityContextRepository implements ServerSecurityContextRepository {

    private final AuthTokenManager authTokenManager;

    public JwtSecurityContextRepository(AuthTokenManager authTokenManager) {
        this.authTokenManager = authTokenManager;
    }

    @Override
    public Mono<Void> save(ServerWebExchange exchange, SecurityContext context) {
        // Nothing is kept, because load builds the context afresh from the request each time.
        return Mono.empty();
    }

    @Override
    public Mono<SecurityContext> load(ServerWebExchange exchange) {
        // defer puts the parsing off until subscription, and justOrEmpty turns a null user into an
        // empty Mono.
        return Mono.defer(() -> Mono.justOrEmpty(authTokenManager.<AuthUser>parseUserInfoFromRequest(exchange.getRequest(), AuthUser.class)))
                .map(user -> {
                    // Every user gets the one authority "0", whatever the token held.
                    List<GrantedAuthority> auths = AuthorityUtils.commaSeparatedStringToAuthorityList("0");
                    user.setAuthorities(auths);
                    // The three-argument constructor marks the token as authenticated, and the
                    // credentials are left null.
                    return new SecurityContextImpl(new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
                });
    }
}
