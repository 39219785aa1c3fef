/*
 * Turns an exception raised while handling a request into a JSON HttpResponse body written to the
 * response. A subclass hook gets the first chance to supply the body; otherwise the exception type
 * picks the code and message.
 */
package net.lorlavio.common.webflux.security.exception;

import java.net.ConnectException;
import java.nio.charset.StandardCharsets;

import net.lorlavio.common.spring.exception.StatusCodeException;
import net.lorlavio.common.spring.http.HttpResponse;
import net.lorlavio.common.spring.http.StatusCode;
import net.lorlavio.common.spring.message.MessageSource;
import net.lorlavio.common.utils.JSONUtils;

import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.core.io.buffer.DataBufferFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class AppSecurityExceptionHandler implements ErrorWebExceptionHandler {

    /**
     * Returns null here, so handle falls back to its own mapping; a subclass can return any object
     * to be serialized instead.
     */
    public Object handleError(ServerWebExchange exchange, Throwable ex) {
        return null;
    }

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
        ex.printStackTrace();
        Object r = this.handleError(exchange, ex);
        if (r == null) {
            // The code is taken from the exception's status, e.g. 404, and the message from its
            // reason, which may be null.
            if (ex instanceof ResponseStatusException e) {
                r = new HttpResponse(e.getStatusCode().value(), e.getReason());
            } else if (ex instanceof ConnectException) {
                r = HttpResponse
                        .error(StatusCode.ERROR.getCode(), MessageSource.getMessage("network.conn.exception.desc", new Object[] {ex.getLocalizedMessage()}));
            } else if (ex instanceof StatusCodeException statusCodeException) {
                r = HttpResponse.error(statusCodeException.getCode(),
                        statusCodeException.getMessage());
            } else {
                // Any other exception, including the token filter's AccessDeniedException, is
                // reported as 403 with the reason phrase Forbidden.
                r = new HttpResponse(HttpStatus.FORBIDDEN.value(), HttpStatus.FORBIDDEN.getReasonPhrase());
            }
        }
        // Copied into a local so the supplier lambda sees an effectively final value.
        var ret = r;
        return exchange.getResponse().writeWith(Mono.fromSupplier(() -> {
            DataBufferFactory bufferFactory = exchange.getResponse().bufferFactory();
            try {
                return bufferFactory.wrap(JSONUtils.toString(ret).getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // If serialization fails, an empty body is written instead of propagating the
                // error.
                return bufferFactory.wrap(new byte[0]);
            }
        }));
    }

}
