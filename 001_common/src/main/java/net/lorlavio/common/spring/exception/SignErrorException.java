/*
 * Status-code exception using StatusCode.REQUEST_MISS_HEADER's code (declared 402); the
 * no-argument form passes that entry's message "header.missed" where the other constructor passes
 * the caller's msg.
 */
package net.lorlavio.common.spring.exception;

import net.lorlavio.common.spring.http.StatusCode;

/**
 * Missing Header Exception Class
 */
public class SignErrorException extends StatusCodeException {

    public SignErrorException(String msg) {
        super(StatusCode.REQUEST_MISS_HEADER.getCode(), msg);
    }

    public SignErrorException() {
        super(StatusCode.REQUEST_MISS_HEADER.getCode(), StatusCode.REQUEST_MISS_HEADER.getMessage());
    }
}
