/*
 * Supplies Spring Security with user details. loadUserByUsername serves the login flow, and
 * loadUserByUid builds the same user from a uid. Both create a new AuthUser on each call without
 * reading any store.
 */
package net.lorlavio.common.security.service;

import java.util.List;

import net.lorlavio.common.security.model.AuthUser;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/**
 * Only the username "demouser" resolves; any uid resolves to that user: uid 1236 with authority "1".
 */
public class UserDetailServiceImpl implements UserDetailsService {
  @Override
  public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
    // Any other name, null included, throws UsernameNotFoundException, since
    // "demouser".equals(null) is false.
    if (!"demouser".equals(username)) {
      throw new UsernameNotFoundException(username);
    }
    List<GrantedAuthority> auths = AuthorityUtils.commaSeparatedStringToAuthorityList("1");
    // A new BCryptPasswordEncoder hashes the fixed password with a random salt on each call. The
    // stored hash differs every time but still matches the same raw password under a BCrypt check.
    AuthUser user = new AuthUser("demouser", new BCryptPasswordEncoder().encode("123"), auths);
    user.setUid(1236L);
    return user;
  }

  public UserDetails loadUserByUid(Long uid) {
    List<GrantedAuthority> auths = AuthorityUtils.commaSeparatedStringToAuthorityList("1");
    AuthUser user = new AuthUser("demouser", new BCryptPasswordEncoder().encode("123"), auths);
    user.setUid(1236L);
    return user;

  }
}
