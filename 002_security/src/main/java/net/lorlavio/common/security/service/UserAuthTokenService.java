/*
 * Contract for token records keyed by client id and by user id; AuthSuccessHandler calls
 * removeToken by uid, then addToken, on each login.
 */
package net.lorlavio.common.security.service;

import net.lorlavio.common.security.model.UserAuthToken;

public interface UserAuthTokenService {
  public boolean addToken(UserAuthToken userAuthToken);

  UserAuthToken getTokenByClientId(String id);

  public boolean removeTokenByClientId(String clientID);

  public boolean removeToken(Long uid);

  public boolean updateToken(UserAuthToken userAuthToken);
}
