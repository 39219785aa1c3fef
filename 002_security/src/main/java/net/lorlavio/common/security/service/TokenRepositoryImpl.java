/*
 * Persistent remember-me token store whose create, update and lookup methods only print their
 * arguments to standard output, and removeUserTokens does nothing. No token is kept, and
 * getTokenForSeries returns null for every series, so a remember-me lookup finds no token.
 */
package net.lorlavio.common.security.service;

import java.util.Date;

import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;

public class TokenRepositoryImpl implements PersistentTokenRepository {

  @Override
  public void createNewToken(PersistentRememberMeToken token) {
    System.out.println("=== craetenewToken:" + token);
  }

  @Override
  public void updateToken(String series, String tokenValue, Date lastUsed) {
    System.out.println("=== updateToken:" + series + lastUsed);
  }

  @Override
  public PersistentRememberMeToken getTokenForSeries(String seriesId) {
    System.out.println("=== getTokenForSeries:" + seriesId);
    return null;
  }

  @Override
  public void removeUserTokens(String username) {

  }
}
