package net.lorlavio.common.security.service;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

public class SysFunctionLoadService {
  /**
   * 获取请求的路径和其需要的角色的映射关系
   *
   * @return Map
   */
  public LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> getRequestConfigMap() {
    // Every path under the root is mapped to the single attribute "0".
    Map<String, Set<String>> urlPermissionMap = new HashMap<>();
    Set<String> funcIds = new HashSet<>();
    funcIds.add("0");
    urlPermissionMap.put(determineAntUrl("/"), funcIds);

    LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> requestMap = new LinkedHashMap<>();
    // Entries are copied in HashMap iteration order, which becomes the matcher order once there is
    // more than one.
    for (String url : urlPermissionMap.keySet()) {
      Set<String> permissions = urlPermissionMap.get(url);
      Collection<ConfigAttribute> configAttributes = permissions.stream().map(permission -> new SecurityConfig(permission)).collect(Collectors.toSet());
      requestMap.put(new AntPathRequestMatcher(url), configAttributes);
    }
    return requestMap;
  }

  private String determineAntUrl(String url) {
    if (StringUtils.isEmpty(url)) {
      return null;
    }
    if (url.endsWith("/")) {
      return url.substring(0, url.lastIndexOf("/")) + "/**";
    }
    return url;
  }
}
