/*
 * Enumerates response status codes, each paired with a message key, which HttpResponse and the
 * exception classes read.
 */
package net.lorlavio.common.spring.http;

public enum StatusCode {
    SUCCESS(0, "success"),  // 成功
    ERROR(500, "svc.error"),  // 服务端错误
    PARAM_ERROR(400, "param.error"),  // 参数错误
    AUTH_ERROR(401, "auth.error"),  // 鉴权错误
    REQUEST_TIME_ERROR(402, "timestamp.error"),  // 时间戳错误
    /**
     * Codes are not unique: three entries share 402, so a code alone cannot tell which entry
     * produced it.
     */
    REQUEST_MISS_HEADER(402, "header.missed"),  // 缺少header
    REQUEST_INVALID(402, "request.invalid"),  // 非法请求
    ACL_ERROR(403, "acl.error"),  // 权限错误
    DB_ERROR(550, "db.handle.error"),  // 数据处理错误
    ;

    private int code;
    private String message;

    StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /**
     * The setters change the single shared constant, so a new code or message applies to every
     * later user of that entry.
     */
    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public static String STATUS_CODE_KEY = "query";
    public static String STATUS_MSG_KEY = "msg";
    public static String STATUS_DATA_KEY = "data";
}
