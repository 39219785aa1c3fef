/*
 * Status-code exception that by default carries StatusCode.SUCCESS's code (declared 0) rather than
 * an error code; the three-argument constructor accepts any status along with a message key and
 * arguments.
 */
package net.lorlavio.common.spring.exception;

import net.lorlavio.common.spring.http.StatusCode;

/**
 * Fake Exception Class
 */
public class FakeException extends StatusCodeException {

    private static final long serialVersionUID = -1378527741340937567L;

    public FakeException(String msgKey, Object... args) {
        super(StatusCode.SUCCESS.getCode(), msgKey, args);
    }

    public FakeException() {
        super(StatusCode.SUCCESS.getCode());
    }

    public FakeException(int statusCode, String msgKey, Object... args) {
        super(statusCode, msgKey, args);
    }
}
