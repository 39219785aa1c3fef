/*
 * Wires the reactive security setup: token handling, a security context repository, an
 * authorization manager, two web filters for token and sign checks, and a JSON error handler.
 * Property beans are bound from auth.spring-security, auth.token and auth.param.sign and injected
 * into the filters and managers that need them. The chain at the end disables CSRF, loads the
 * security context through the repository and lets the authorization manager decide every
 * exchange.
 */
package net.lorlavio.common.webflux.security;

import net.lorlavio.common.webflux.security.exception.AppSecurityExceptionHandler;
import net.lorlavio.common.webflux.security.filter.AppAuthenticationWebFilter;
import net.lorlavio.common.webflux.security.filter.AppRequestParamSignAuthFilter;
import net.lorlavio.common.webflux.security.filter.ReactiveAuthenticationFilter;
import net.lorlavio.common.webflux.security.filter.ReactiveRequestParamSignFilter;
import net.lorlavio.common.webflux.security.handler.AppAuthorizationManager;
import net.lorlavio.common.webflux.security.handler.JwtSecurityContextRepository;
import net.lorlavio.common.webflux.security.service.AuthTokenManager;
import net.lorlavio.common.webflux.security.service.UserDetailServiceImpl;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.web.reactive.error.ErrorWebFluxAutoConfiguration;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.authorization.ReactiveAuthorizationManager;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.authorization.AuthorizationContext;
import org.springframework.security.web.server.context.ServerSecurityContextRepository;
import org.springframework.web.server.WebFilter;

/**
 * security配置
 **/
@Configuration
@AutoConfigureBefore(ErrorWebFluxAutoConfiguration.class)
public class WebfluxSecurityAutoConfig {

    /**
     * Bound from auth.spring-security and shared by the authorization manager and the token
     * filter.
     */
    @Bean
    @ConfigurationProperties(prefix = "auth.spring-security")
    public SecurityConfigProperties securityConfigProperties() {
        return new SecurityConfigProperties();
    }

    /**
     * 用于从请求中获取认证信息
     */
    @Bean
    @ConditionalOnMissingBean(ServerSecurityContextRepository.class)
    public ServerSecurityContextRepository serverSecurityContextRepository(AuthTokenManager authTokenManager) {
        // Backs off when the application defines its own repository; otherwise the context is
        // loaded through the shared AuthTokenManager bean.
        return new JwtSecurityContextRepository(authTokenManager);
    }

    /**
     * jwt token manager
     */
    @Bean
    @ConfigurationProperties(prefix = "auth.token")
    public AuthTokenManager authTokenManager() {
        // A single token manager instance is injected into both the repository and the
        // authentication filter, so both read tokens with the same settings.
        return new AuthTokenManager();
    }

    /**
     * 验证管理器
     */
    @Bean
    public ReactiveAuthorizationManager authorizationManager(SecurityConfigProperties securityConfigProperties) {
        // Declared with a raw type; the chain below asks for
        // ReactiveAuthorizationManager<AuthorizationContext> and receives this bean.
        return new AppAuthorizationManager(securityConfigProperties);
    }

    @Bean
    @ConditionalOnMissingBean(ReactiveUserDetailsService.class)
    public ReactiveUserDetailsService userDetailsService() {
        // Used only when no other ReactiveUserDetailsService bean exists.
        return new UserDetailServiceImpl();
    }

    /**
     * 异常处理，将异常转换为json响应输出
     */
    @Bean
    @ConditionalOnMissingBean(ErrorWebExceptionHandler.class)
    @Order(-1)
    public ErrorWebExceptionHandler errorWebExceptionHandler() {
        // This class is configured before ErrorWebFluxAutoConfiguration, so this handler is
        // registered first. Spring Boot's default error handler, which is conditional on a missing
        // ErrorWebExceptionHandler, is then not created.
        return new AppSecurityExceptionHandler();
    }

    /**
     * 身份验证过滤器
     */
    @Bean
    @ConditionalOnMissingBean(ReactiveAuthenticationFilter.class)
    @Order(1)
    public WebFilter authenticationWebFilter(AuthTokenManager authTokenManager,
            SecurityConfigProperties securityConfigProperties) {
        // Skipped when a bean implementing the ReactiveAuthenticationFilter marker already exists,
        // which lets an application replace this filter.
        return new AppAuthenticationWebFilter(authTokenManager, securityConfigProperties);
    }

    /**
     * request请求带sign 与timestamp参数安全配置
     */
    @Bean
    @ConfigurationProperties(prefix = "auth.param.sign")
    public RequestParamSignProperties requestParamSignProperties() {
        return new RequestParamSignProperties();
    }

    /**
     * request请求带sign 与timestamp参数验证
     */
    @Bean
    @ConditionalOnMissingBean(ReactiveRequestParamSignFilter.class)
    @Order(1)
    public WebFilter requestParamSignWebFilter(RequestParamSignProperties requestParamSignProperties) {
        // Registered unless replaced through the ReactiveRequestParamSignFilter marker; whether it
        // checks anything depends on the enabled flag, which is read per request.
        return new AppRequestParamSignAuthFilter(requestParamSignProperties);
    }

    /**
     * 安全过滤链：token加载认证信息，authorizationManager决定每个请求是否放行
     */
    @Bean
    @ConditionalOnMissingBean(SecurityWebFilterChain.class)
    public SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
            ServerSecurityContextRepository serverSecurityContextRepository,
            ReactiveAuthorizationManager<AuthorizationContext> authorizationManager) {
        // No URL is permitted here by pattern: every exchange goes through the authorization
        // manager, so anonymous paths have to be allowed by the manager itself.
        return http.csrf(csrf -> csrf.disable())
                .securityContextRepository(serverSecurityContextRepository)
                .authorizeExchange(exchanges -> exchanges.anyExchange().access(authorizationManager))
                .build();
    }
}
