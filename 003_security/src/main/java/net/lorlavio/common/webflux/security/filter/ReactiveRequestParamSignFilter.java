package net.lorlavio.common.webflux.security.filter;

/**
 * 标记接口，配置请求sign与timestamp安全验证web过滤器
 */
public interface ReactiveRequestParamSignFilter {}
