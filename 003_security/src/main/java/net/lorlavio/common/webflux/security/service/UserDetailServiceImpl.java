/*
 * Supplies user details for reactive Spring Security authentication from an account built in code,
 * not from a store. The returned AuthUser also carries a uid, set after construction.
 */
package net.lorlavio.common.webflux.security.service;

import java.util.List;

import net.lorlavio.common.webflux.security.model.AuthUser;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

import reactor.core.publisher.Mono;

public class UserDetailServiceImpl implements ReactiveUserDetailsService {

    @Override
    public Mono<UserDetails> findByUsername(String username) {
        // Only "demo_user" is found, with authority "1". The password is BCrypt-encoded
        // again on each call, so the hash differs but still matches "123".
        if (!"demo_user".equals(username)) {
            // An empty Mono is the not-found signal, not an error.
            return Mono.empty();
        }
        // The string is split on commas, so "1" yields a single authority and "1,2" would yield
        // two.
        List<GrantedAuthority> auths = AuthorityUtils.commaSeparatedStringToAuthorityList("1");
        AuthUser user = new AuthUser("demo_user", new BCryptPasswordEncoder().encode("123"), auths);
        // The uid is not a constructor argument, so it is set separately on each returned user.
        user.setUid(1236L);
        return Mono.just(user);
    }
}
