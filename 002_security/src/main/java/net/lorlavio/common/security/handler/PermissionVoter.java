/*
 * Votes on access by comparing the names of the user's authorities with the request's required
 * attributes. It claims support for every attribute and every object type, and vote returns only
 * ACCESS_GRANTED or ACCESS_DENIED, so it never abstains.
 */
package net.lorlavio.common.security.handler;

import java.util.Collection;

import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * Grants when the user holds an authority equal to one of the request's ConfigAttributes, as
 * SysFunctionLoadService maps them; denies otherwise.
 */
public class PermissionVoter implements AccessDecisionVoter<Object> {

  @Override
  public boolean supports(ConfigAttribute attribute) {
    return true;
  }

  @Override
  public boolean supports(Class<?> clazz) {
    return true;
  }

  @Override
  public int vote(Authentication authentication, Object object, Collection<ConfigAttribute> attributes) {
    // One match is enough to grant: attributes ["order:list"] with authorities ["admin",
    // "order:list"] give ACCESS_GRANTED. With no attributes the loop never runs and access is
    // denied.
    for (ConfigAttribute attribute : attributes) {
      for (GrantedAuthority authority : authentication.getAuthorities()) {
        if (authority.getAuthority().equals(attribute.getAttribute())) {
          return ACCESS_GRANTED;
        }
      }
    }
    return ACCESS_DENIED;
  }
}
