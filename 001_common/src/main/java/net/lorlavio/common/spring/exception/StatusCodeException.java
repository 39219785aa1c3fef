package net.lorlavio.common.spring.exception;

import net.lorlavio.common.spring.message.MessageSource;

/**
 * Base of the exceptions that carry a status code; the message is msgKey's text with args filled
 * in by MessageSource.
 */
public class StatusCodeException extends RuntimeException {

    private static final long serialVersionUID = 2315431286215439262L;

    /**
     * Request attribute under which a filter keeps the exception it throws.
     */
    public static String COMMON_EXCEPTION_REQ_KEY = "COMMON_EXCEPTION";

    private final int code;

    private final String msgKey;

    private final Object[] args;

    public StatusCodeException(int code) {
        this(code, null);
    }

    public StatusCodeException(int code, String msgKey, Object... args) {
        super(msgKey);
        this.code = code;
        this.msgKey = msgKey;
        this.args = args;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        if (msgKey == null) {
            return null;
        }
        return MessageSource.getMessage(msgKey, args);
    }
}
