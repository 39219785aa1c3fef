package net.lorlavio.common.webflux.security.filter;

/**
 * 标记接口，配置Security授权web过滤器
 **/
public interface ReactiveAuthenticationFilter {}
