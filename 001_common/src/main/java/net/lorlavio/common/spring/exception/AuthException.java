/*
 * Signals an authentication failure by passing StatusCode.AUTH_ERROR's code (declared 401) to
 * StatusCodeException, with an optional message key and arguments.
 */
package net.lorlavio.common.spring.exception;

import net.lorlavio.common.spring.http.StatusCode;

public class AuthException extends StatusCodeException {

    private static final long serialVersionUID = -613749799428461420L;

    public AuthException(String msgKey, Object... args) {
        super(StatusCode.AUTH_ERROR.getCode(), msgKey, args);
    }

    public AuthException() {
        super(StatusCode.AUTH_ERROR.getCode());
    }
}
