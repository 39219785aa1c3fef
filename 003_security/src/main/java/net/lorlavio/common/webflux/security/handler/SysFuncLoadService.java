/*
 * Builds the ordered table that maps Ant-style request patterns to the permission attributes a
 * request needs. Raw paths go through determineAntUrl first, so a path ending in "/" covers
 * everything below it. As written the table has one entry: every path under the root maps to
 * permission "0".
 */
package net.lorlavio.common.webflux.security.handler;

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
import org.springframework.stereotype.Service;

@Service
public class SysFuncLoadService {

    /**
     * 生成Request-Permission的匹配路由表
     *
     * @return RequestMatcher与权限集的有序映射
     */
    public LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> getRequestConfigMap() {
        //Request-Permission的匹配路由表
        /**
         * 其中urlPermissionMap为<ant通配的url,用到该url的权限ID列表>，
         * 如<"/adf/af/**",["1","3"]>,表示请求URL符合"/adf/af/**"的资源需要相应权限为1或3的用户才能访问
         */
        Map<String, Set<String>> urlPermissionMap = new HashMap<>();
        //根路径下所有路径对应权限"0"
        Set<String> funcIds = new HashSet<>();
        funcIds.add("0");
        urlPermissionMap.put(determineAntUrl("/"), funcIds);

        /**
         * 将表内容转换为RequestMatcher<--->Collection<ConfigAttribute>之间对应的表，这里用LinkedHashMap
         */

        LinkedHashMap<RequestMatcher, Collection<ConfigAttribute>> requestMap = new LinkedHashMap<>();
        // Keys are read from a HashMap, so the LinkedHashMap gets HashMap iteration order, not the
        // order of the put calls; with a single entry this has no effect.
        for (String url : urlPermissionMap.keySet()) {
            Set<String> permissions = urlPermissionMap.get(url);
            // Each permission ID becomes one SecurityConfig, and collecting to a set drops
            // duplicate IDs.
            Collection<ConfigAttribute> configAttributes = permissions.stream().map(permission -> {
                return new SecurityConfig(permission);
            }).collect(Collectors.toSet());
            requestMap.put(new AntPathRequestMatcher(url), configAttributes);
        }

        return requestMap;
    }


    /**
     * 处理url地址，以/结尾的路径名后面加上两个*，使得url可以通配某目录，否则原样返回
     *
     * @param url 原始url
     * @return ant通配的url，url为空时返回null
     */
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
