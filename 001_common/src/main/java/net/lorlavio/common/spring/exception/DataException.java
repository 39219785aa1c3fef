/*
 * Status-code exception defaulting to StatusCode.ERROR's code (declared 500); the three-argument
 * constructor lets the caller supply any other status instead.
 */
package net.lorlavio.common.spring.exception;

import net.lorlavio.common.spring.http.StatusCode;

public class DataException extends StatusCodeException {

    public DataException(int status, String msgKey, Object... args) {
        super(status, msgKey, args);
    }

    public DataException(String msgKey, Object... args) {
        super(StatusCode.ERROR.getCode(), msgKey, args);
    }

    public DataException() {
        super(StatusCode.ERROR.getCode());
    }
}
