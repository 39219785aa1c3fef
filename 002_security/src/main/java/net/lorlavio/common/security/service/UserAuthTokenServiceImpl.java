/*
 * Implements the token record contract without keeping any state: every add, remove and update
 * returns false, getTokenByClientId returns null, and the calls from AuthSuccessHandler leave
 * nothing stored.
 */
package net.lorlavio.common.security.service;

import net.lorlavio.common.security.model.UserAuthToken;

public class UserAuthTokenServiceImpl implements UserAuthTokenService {
  @Override
  public boolean addToken(UserAuthToken userAuthToken) {
    return false;
  }

  @Override
  public UserAuthToken getTokenByClientId(String clientId) {
    return null;
  }

  @Override
  public boolean removeTokenByClientId(String clientID) {
    return false;
  }

  @Override
  public boolean removeToken(Long uid) {
    return false;
  }

  @Override
  public boolean updateToken(UserAuthToken userAuthToken) {
    return false;
  }
}
