package net.lorlavio.common.webflux.security;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * auth.spring-security 配置
 */
public class SecurityConfigProperties {

    /**
     * 无需身份验证的url，白名单
     */
    @Setter
    @Getter
    private List<String> anonymousUrls = new ArrayList<>();
}
