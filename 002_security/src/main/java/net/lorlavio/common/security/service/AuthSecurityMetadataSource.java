/*
 * Gives Spring Security the access attributes for each request. These come from the map of request
 * matchers to attributes, such as the one SysFunctionLoadService builds, and are matched in the
 * map's insertion order.
 */
package net.lorlavio.common.security.service;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.web.access.intercept.DefaultFilterInvocationSecurityMetadataSource;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class AuthSecurityMetadataSource extends DefaultFilterInvocationSecurityMetadataSource {

  public AuthSecurityMetadataSource(LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> requestMap) {
    super(requestMap);
  }
}
