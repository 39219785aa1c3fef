/*
 * Sets up this module's Spring Security for token-based, session-less requests and builds the one
 * SecurityFilterChain. It supplies default beans for token handling, user lookup, remember-me,
 * login outcome handlers and two custom filters, and most of them give way to an application bean
 * of the same type. Settings under auth.spring-security reach the ignore list, the permit list,
 * the token filter and the optional login filter through one SecurityProperties. In the chain,
 * TokenAuthFilter can put a user into the context before the signature filter and the URL
 * permission interceptor decide whether the request goes on.
 */
package net.lorlavio.common.security;

import java.util.ArrayList;
import java.util.List;

import net.lorlavio.common.security.filter.AuthFilterSecurityInterceptor;
import net.lorlavio.common.security.filter.LoginFilter;
import net.lorlavio.common.security.filter.RequestParamSignAuthFilter;
import net.lorlavio.common.security.filter.TokenAuthFilter;
import net.lorlavio.common.security.handler.AuthDeniedHandler;
import net.lorlavio.common.security.handler.AuthEntryPoint;
import net.lorlavio.common.security.handler.AuthFailureHandler;
import net.lorlavio.common.security.handler.AuthSuccessHandler;
import net.lorlavio.common.security.handler.PermissionVoter;
import net.lorlavio.common.security.service.AuthSecurityMetadataSource;
import net.lorlavio.common.security.service.AuthTokenManager;
import net.lorlavio.common.security.service.SysFunctionLoadService;
import net.lorlavio.common.security.service.TokenRememberServiceImpl;
import net.lorlavio.common.security.service.TokenRepositoryImpl;
import net.lorlavio.common.security.service.UserAuthTokenService;
import net.lorlavio.common.security.service.UserAuthTokenServiceImpl;
import net.lorlavio.common.security.service.UserDetailServiceImpl;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.access.AccessDecisionVoter;
import org.springframework.security.access.vote.AffirmativeBased;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityCustomizer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.access.intercept.FilterSecurityInterceptor;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.authentication.rememberme.AbstractRememberMeServices;
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository;
import org.springframework.security.web.util.matcher.AnyRequestMatcher;

@Configuration
public class SecurityAutoConfig {

    /**
     * The placeholder has no default, so if auth.token.key is not set, startup fails. This key is
     * passed to the remember-me service.
     */
    @Value("${auth.token.key}")
    private String authTokenKey;

    /**
     * 前后端分离架构下的Token认证服务
     *
     * @return
     */
    @Bean
    @ConfigurationProperties(prefix = "auth.token")
    @ConditionalOnMissingBean(AuthTokenManager.class)
    @Order(1)
    public AuthTokenManager authTokenManager() {
        // The @ConfigurationProperties on this method binds auth.token.* properties onto the
        // returned instance.
        return new AuthTokenManager();
    }

    /**
     * 用户验证
     *
     * @return
     */
    @Bean
    @ConditionalOnMissingBean(UserDetailsService.class)
    public UserDetailsService userDetailsService() {
        return new UserDetailServiceImpl();
    }

    /**
     * 用户AuthToken接口
     *
     * @return
     */
    @Bean
    @ConditionalOnMissingBean(UserAuthTokenService.class)
    public UserAuthTokenService userAuthTokenService() {
        return new UserAuthTokenServiceImpl();
    }

    /**
     * remember-me协议服务
     *
     * @return
     */
    @Bean
    @ConditionalOnMissingBean(AbstractRememberMeServices.class)
    public AbstractRememberMeServices rememberMeServices(UserDetailsService userDetailsService, UserAuthTokenService userAuthTokenService) {
        // The parameters are whichever beans of these types the context holds, which need not be
        // the defaults defined here.
        return new TokenRememberServiceImpl(authTokenKey, userDetailsService, userAuthTokenService);
    }

    /**
     * 认证后的成功操作
     *
     * @return
     */
    @Bean
    @ConditionalOnMissingBean(AuthenticationSuccessHandler.class)
    public AuthSuccessHandler authenticationSuccessHandler() {
        // In a @Configuration class, direct calls to @Bean methods go through the container. When
        // these beans come from this class, the handler gets the same singletons as everyone else.
        return new AuthSuccessHandler(authTokenManager(), userAuthTokenService());
    }

    /**
     * 认证后的失败操作
     *
     * @return
     */
    @Bean
    @ConditionalOnMissingBean(AuthenticationFailureHandler.class)
    public AuthenticationFailureHandler authenticationFailureHandler() {
        return new AuthFailureHandler();
    }

    /**
     * 加载系统菜单接口
     *
     * @return
     */
    @Bean
    @ConditionalOnMissingBean(SysFunctionLoadService.class)
    public SysFunctionLoadService sysFunctionLoadService() {
        return new SysFunctionLoadService();
    }

    /**
     * 绑定接口参数自动配置认证过滤器
     *
     * @return
     */
    @Bean
    @ConditionalOnMissingBean(RequestParamSignAuthFilter.class)
    @ConfigurationProperties(prefix = "auth.param.sign")
    public RequestParamSignAuthFilter requestParamSignAuthFilter() {
        // Settings under auth.param.sign.* fill the setters, for example check-urls fills
        // checkUrls.
        return new RequestParamSignAuthFilter();
    }

    /**
     * token 过滤器
     *
     * @return
     */
    @Bean
    @ConditionalOnMissingBean(TokenAuthFilter.class)
    public TokenAuthFilter tokenAuthFilter(AuthTokenManager authTokenManager, SecurityProperties securityProperties) {
        return new TokenAuthFilter(authTokenManager, securityProperties);
    }

    /**
     * 授权配置
     *
     * @return
     */
    @Bean
    @ConfigurationProperties(prefix = "auth.spring-security")
    public SecurityProperties securityProperties() {
        // This single instance is shared by the token filter, the interceptor, the ignored URLs
        // and the permit list.
        return new SecurityProperties();
    }

    /**
     * 网络请求过滤
     *
     * @param authenticationConfiguration
     * @param sysFunctionLoadService
     * @return
     * @throws Exception
     */
    @Bean
    @ConditionalOnMissingBean(AuthFilterSecurityInterceptor.class)
    public AuthFilterSecurityInterceptor authFilterSecurityInterceptor(AuthenticationConfiguration authenticationConfiguration,
                                                                       SysFunctionLoadService sysFunctionLoadService,
                                                                       SecurityProperties securityProperties) throws Exception {
        // AffirmativeBased grants access once any voter grants it. PermissionVoter is the only
        // voter, so its vote decides, and an abstain-only outcome is denied by default.
        List<AccessDecisionVoter<? extends Object>> voters = new ArrayList<>();
        voters.add(new PermissionVoter());
        AuthFilterSecurityInterceptor filterSecurityInterceptor = new AuthFilterSecurityInterceptor(securityProperties);
        filterSecurityInterceptor.setSecurityMetadataSource(new AuthSecurityMetadataSource(sysFunctionLoadService.getRequestConfigMap()));
        filterSecurityInterceptor.setAccessDecisionManager(new AffirmativeBased(voters));
        filterSecurityInterceptor.setAuthenticationManager(authenticationConfiguration.getAuthenticationManager());
        // Checks that the metadata source, the decision manager and the authentication manager are
        // all set, so a missing one fails at startup and not on the first request.
        filterSecurityInterceptor.afterPropertiesSet();
        return filterSecurityInterceptor;
    }

    @Bean
    public WebSecurityCustomizer webSecurityCustomizer(SecurityProperties securityProperties) {
        return (web) -> {
            // Requests matching anonymousUrls skip every filter of the chain, the token filter
            // included. permitUrls, by contrast, still pass through the chain.
            web.debug(false).ignoring().requestMatchers(securityProperties.getAnonymousUrls().toArray(new String[0]));
        };
    }

    @Bean
    PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    @Bean
    public PersistentTokenRepository persistentTokenRepository() {
        return new TokenRepositoryImpl();
    }

    @Bean
    public SecurityFilterChain securityFilterChain(HttpSecurity http,
                                                   SecurityProperties securityProperties,
                                                   TokenAuthFilter tokenAuthFilter,
                                                   RequestParamSignAuthFilter requestParamSignAuthFilter,
                                                   AuthFilterSecurityInterceptor authFilterSecurityInterceptor,
                                                   AuthenticationConfiguration authenticationConfiguration,
                                                   AuthTokenManager authTokenManager,
                                                   AuthenticationSuccessHandler authenticationSuccessHandler,
                                                   AuthenticationFailureHandler authenticationFailureHandler) throws Exception {

        // No CSRF token is required and no session keeps the context, so each request must bring
        // its own token. Only permitUrls are open to unauthenticated users.
        http.csrf(csrf -> csrf.disable())
                .sessionManagement(sessionManagement -> sessionManagement.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .authorizeHttpRequests(registry -> registry.requestMatchers(securityProperties.getPermitUrls().toArray(new String[0])).permitAll().anyRequest().authenticated());
        // AuthEntryPoint answers requests that have no authentication, and AuthDeniedHandler
        // answers authenticated users who are refused.
        http.exceptionHandling(exceptions -> exceptions.defaultAuthenticationEntryPointFor(new AuthEntryPoint(), AnyRequestMatcher.INSTANCE).accessDeniedHandler(new AuthDeniedHandler()).authenticationEntryPoint(new AuthEntryPoint()));
        // Runs ahead of the username/password slot, so the token user is already set when later
        // filters look at the context.
        http.addFilterBefore(tokenAuthFilter, UsernamePasswordAuthenticationFilter.class);
        http.addFilterAfter(requestParamSignAuthFilter, FilterSecurityInterceptor.class);
        http.addFilterAfter(authFilterSecurityInterceptor, FilterSecurityInterceptor.class);
        // LoginFilter takes the username/password position only when loginEnabled is true.
        if (securityProperties.getLoginEnabled()) {
            http.addFilterAt(new LoginFilter(authenticationConfiguration.getAuthenticationManager(),
                    authTokenManager,
                    authenticationSuccessHandler,
                    authenticationFailureHandler), UsernamePasswordAuthenticationFilter.class);
        }
        return http.build();
    }

}
