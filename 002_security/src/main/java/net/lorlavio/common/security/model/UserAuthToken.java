/*
 * Carries one stored remember-me login: the uid it belongs to, the clientId used to look it up,
 * the stored token and when it was written.
 */
package net.lorlavio.common.security.model;

import java.util.Date;

/**
 * A stored login: the token field holds a SHA-256 hex, never the token itself.
 */
public class UserAuthToken {

  private Long uid;
  private String clientId;
  private String token;
  /**
   * TokenRememberServiceImpl sets this to the moment the login is made.
   */
  private Date updateTime;

  public Long getUid() {
    return uid;
  }

  public void setUid(Long uid) {
    this.uid = uid;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public Date getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(Date updateTime) {
    this.updateTime = updateTime;
  }
}
