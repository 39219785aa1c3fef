/*
 * Signals an access-control failure by passing StatusCode.ACL_ERROR's code (declared 403) to
 * StatusCodeException, with an optional message key and arguments.
 */
package net.lorlavio.common.spring.exception;

import net.lorlavio.common.spring.http.StatusCode;

public class AclException extends StatusCodeException {

    private static final long serialVersionUID = -613749799428461420L;

    public AclException(String msgKey, Object... args) {
        super(StatusCode.ACL_ERROR.getCode(), msgKey, args);
    }

    public AclException() {
        super(StatusCode.ACL_ERROR.getCode());
    }
}
