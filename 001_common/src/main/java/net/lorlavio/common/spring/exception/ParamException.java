/*
 * Raised for invalid input with StatusCode.PARAM_ERROR's code (declared 400);
 * HttpRequestBuilder.build throws it with key "param.error.desc" and argument "url" when no URL is
 * set.
 */
package net.lorlavio.common.spring.exception;

import net.lorlavio.common.spring.http.StatusCode;

/**
 * Parameter Exception Class
 */
public class ParamException extends StatusCodeException {

    private static final long serialVersionUID = -613749799428461420L;

    public ParamException(String msgKey, Object... args) {
        super(StatusCode.PARAM_ERROR.getCode(), msgKey, args);
    }

    public ParamException() {
        super(StatusCode.PARAM_ERROR.getCode());
    }
}
