/*
 * Rejects requests to configured URLs unless a timestamp header and a SHA-256 sign header are
 * present and valid. filter decides whether the path is checked and validates the timestamp
 * window. For non-GET requests it reads the whole body, rebuilds the request so the body can be
 * read again, and passes the body text to checkSign. checkSign rebuilds the signed text from the
 * key, raw query, body and timestamp and compares hashes.
 */
package net.lorlavio.common.webflux.security.filter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import net.lorlavio.common.spring.exception.SignErrorException;
import net.lorlavio.common.webflux.security.RequestParamSignProperties;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.Ordered;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.http.HttpMethod;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpRequestDecorator;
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

    /**
     * Allowed drift in seconds, applied both before and after the server clock.
     */
    private static final long TIMESTAMP_EXPIRE_SECONDS = 300;

    public AppRequestParamSignAuthFilter(RequestParamSignProperties requestParamSignProperties) {
        this.requestParamSignProperties = requestParamSignProperties;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // With the flag off, every request passes without looking at the headers or URL lists.
        if (!requestParamSignProperties.getEnabled()) {
            return chain.filter(exchange);
        }
        ServerHttpRequest request = exchange.getRequest();

        //校验是否是要检查的url
        AntPathMatcher antPathMatcher = new AntPathMatcher();

        //不检查的白名单
        boolean isUncheck = requestParamSignProperties.getUncheckUrls().stream().anyMatch((m) -> antPathMatcher.match(m, exchange.getRequest().getPath().value()));
        // The unchecked list is tested first, so a path that appears in both lists is not checked.
        if (isUncheck) {
            return chain.filter(exchange);
        }

        //要检查的列表，要在列表中
        boolean isCheck = requestParamSignProperties.getCheckUrls().stream().anyMatch((m) -> antPathMatcher.match(m, exchange.getRequest().getPath().value()));
        if (!isCheck) {
            // Paths matching neither list pass without any sign check.
            return chain.filter(exchange);
        }
        String timestamp = request.getHeaders().getFirst(requestParamSignProperties.getTimestampHeader());
        String sign = request.getHeaders().getFirst(requestParamSignProperties.getSignHeader());
        if (StringUtils.isEmpty(timestamp) || StringUtils.isEmpty(sign)) {
            return Mono.error(new SignErrorException("miss some header"));
        }
        //时间戳(秒)须在当前时间前后 TIMESTAMP_EXPIRE_SECONDS 之内
        if (Math.abs(System.currentTimeMillis() / 1000 - NumberUtils.toLong(timestamp)) > TIMESTAMP_EXPIRE_SECONDS) {
            // The distance from now is compared, e.g. now 1000 and header 700 give 300 and pass,
            // while 699 gives 301 and fails. A non-numeric header parses to 0 and so fails.
            return Mono.error(new SignErrorException("timestamp expired"));
        }
        // The raw query keeps its percent-encoding, so the client must sign the query exactly as
        // sent.
        String queryString = request.getURI().getRawQuery();
        if (request.getMethod() == HttpMethod.GET) {
            // GET requests are signed without any body text.
            return checkSign(exchange, chain, timestamp, sign, queryString, null);
        }
        //非GET请求读取body参与签名，读完后为后续处理重新提供body
        Flux<DataBuffer> body = request.getBody();
        return DataBufferUtils.join(body).map(buffer -> {
            byte[] bytes = new byte[buffer.readableByteCount()];
            buffer.read(bytes);
            // The bytes are copied out first and the joined buffer is released, since it is not
            // handed on.
            DataBufferUtils.release(buffer);
            return bytes;
        }).defaultIfEmpty(new byte[0]).flatMap(bytes -> {
            ServerHttpRequest cached = new ServerHttpRequestDecorator(request) {
                @Override
                public Flux<DataBuffer> getBody() {
                    // Each subscription wraps the same cached bytes, so downstream handlers can
                    // read the body that was consumed here.
                    return Flux.defer(() -> Flux.just(exchange.getResponse().bufferFactory().wrap(bytes)));
                }
            };
            return checkSign(exchange.mutate().request(cached).build(), chain, timestamp, sign, queryString, new String(bytes, StandardCharsets.UTF_8));
        });
    }

    /**
     * Example: key k, query a=1, body {} and timestamp 1000 give the text ka=1{}1000, whose
     * SHA-256 hex must equal the sign header.
     */
    private Mono<Void> checkSign(ServerWebExchange exchange, WebFilterChain chain, String timestamp, String sign, String queryString, String bodyStr) {
        //签名原文：key + query + body + timestamp
        String signSource = requestParamSignProperties.getKey() + (StringUtils.isEmpty(queryString) ? "" : queryString) + (StringUtils.isEmpty(bodyStr) ? "" : bodyStr) + timestamp;

        String expectedSign = DigestUtils.sha256Hex(signSource);
        logger.debug("sign check|timestamp:{}|sign:{}|sign2:{}", timestamp, sign, expectedSign);

        // Both sides are lowercased, so upper-case hex in the header is accepted.
        if (MessageDigest.isEqual(sign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                expectedSign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            return chain.filter(exchange);
        }
        // A mismatched sign fails the request with SignErrorException.
        return Mono.error(new SignErrorException("miss some header"));
    }

    @Override
    public int getOrder() {
        return -99999;
    }
}
