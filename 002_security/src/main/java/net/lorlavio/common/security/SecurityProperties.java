/*
 * Holds the auth.spring-security settings for the servlet security setup: two lists of ant-style
 * URL patterns and a switch for /login. Both lists start empty and login starts enabled.
 */
package net.lorlavio.common.security;

import java.util.ArrayList;
import java.util.List;

/**
 * auth.spring-security 配置
 */
public class SecurityProperties {

    /**
     * 不经过安全过滤链的url
     */
    private List<String> anonymousUrls = new ArrayList<>();

    /**
     * 经过安全过滤链但无需登录的url
     */
    private List<String> permitUrls = new ArrayList<>();

    /**
     * 是否开启 /login 登录
     */
    private Boolean loginEnabled = true;

    public List<String> getAnonymousUrls() {
        return anonymousUrls;
    }

    /**
     * AuthFilterSecurityInterceptor streams this list on every request, so it must not be set to
     * null.
     */
    public void setAnonymousUrls(List<String> anonymousUrls) {
        this.anonymousUrls = anonymousUrls;
    }

    public List<String> getPermitUrls() {
        return permitUrls;
    }

    public void setPermitUrls(List<String> permitUrls) {
        this.permitUrls = permitUrls;
    }

    public Boolean getLoginEnabled() {
        return loginEnabled;
    }

    public void setLoginEnabled(Boolean loginEnabled) {
        this.loginEnabled = loginEnabled;
    }
}
