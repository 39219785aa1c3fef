package net.lorlavio.common.security.model;

import com.alibaba.fastjson2.annotation.JSONField;

import java.util.Collection;
import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The logged-in user. It travels as the token's JSON claim: the password hash and the authorities
 * stay out of it, and the filters set the authorities themselves.
 */
public class AuthUser implements UserDetails {

  private Long uid;
  private String username;
  private String password;
  private List<GrantedAuthority> authorities;

  public AuthUser() {
  }

  public AuthUser(String username, String password, List<GrantedAuthority> authorities) {
    this.username = username;
    this.password = password;
    this.authorities = authorities;
  }

  public Long getUid() {
    return uid;
  }

  public void setUid(Long uid) {
    this.uid = uid;
  }

  @Override
  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  @Override
  @JSONField(serialize = false)
  public String getPassword() {
    return password;
  }

  @Override
  @JSONField(serialize = false)
  public Collection<? extends GrantedAuthority> getAuthorities() {
    return authorities;
  }

  public void setAuthorities(List<GrantedAuthority> authorities) {
    this.authorities = authorities;
  }
}
