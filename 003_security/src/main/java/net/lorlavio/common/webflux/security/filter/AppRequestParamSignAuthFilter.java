package net.lorlavio.common.webflux.security.filter;

import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import net.lorlavio.common.spring.exception.SignErrorException;
import net.lorlavio.common.webflux.security.RequestParamSignProperties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 验证请求中签名与时间戳
 */
public class AppRequestParamSignAuthFilter implements WebFilter, Ordered, ReactiveRequestParamSignFilter {

    private Logger logger = LoggerFactory.getLogger(AppRequestParamSignAuthFilter.class);

    private final RequestParamSignProperties requestParamSignProperties;

    public AppRequestParamSignAuthFilter(RequestParamSignProperties requestParamSignProperties) {
        this.requestParamSignProperties = requestParamSignProperties;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        if (!requestParamSignProperties.getEnabled()) {
            return chain.filter(exchange);
        }
        ServerHttpRequest request = exchange.getRequest();

        //校验是否是要检查的url
        AntPathMatcher antPathMatcher = new AntPathMatcher();

        //不检查的白名单
        boolean isUncheck = requestParamSignProperties.getUncheckUrls().stream().anyMatch((m) -> antPathMatcher.match(m, exchange.getRequest().getPath().value()));
        if (isUncheck) {
            return chain.filter(exchange);
        }

        //要检查的列表，要在列表中
        boolean f = requestParamSignProperties.getCheckUrls().stream().anyMatch((m) -> antPathMatcher.match(m, exchange.getRequest().getPath().value()));
        if (!f) {
            return chain.filter(exchange);
        }
        String t = request.getHeaders().getFirst(requestParamSignProperties.getTimestampHeader());
        String sign = request.getHeaders().getFirst(requestParamSignProperties.getSignHeader());
        if (StringUtils.isEmpty(t) || StringUtils.isEmpty(sign)) {
            return Mono.error(new SignErrorException("miss some header"));
        }
        String q = request.getURI().getRawQuery();
        String bodyStr = null;
        if (request.getMethod() != HttpMethod.GET) {
            //非GET请求读取body参与签名
            Flux<DataBuffer> body = request.getBody();
            AtomicReference<String> bodyRef = new AtomicReference<>();
            body.subscribe(buffer -> {
                CharBuffer charBuffer = StandardCharsets.UTF_8.decode(buffer.asByteBuffer());

                DataBufferUtils.release(buffer);
                bodyRef.set(charBuffer.toString());
            });
            bodyStr = bodyRef.get();
        }

        //签名原文：key + query + body + timestamp
        String s2 = requestParamSignProperties.getKey() + (StringUtils.isEmpty(q) ? "" : q) + (StringUtils.isEmpty(bodyStr) ? "" : bodyStr) + t;

        String sign2 = DigestUtils.sha256Hex(s2);
        logger.debug("sign check|timestamp:{}|sign:{}|sign2:{}", t, sign, sign2);

        if (MessageDigest.isEqual(sign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                sign2.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            return chain.filter(exchange);
        }
        return Mono.error(new SignErrorException("miss some header"));
    }

    @Override
    public int getOrder() {
        return -99999;
    }
}
