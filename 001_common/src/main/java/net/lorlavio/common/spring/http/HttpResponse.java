/*
 * Response envelope holding a status code, a message and an optional data payload, defaulting to
 * StatusCode.SUCCESS's code and message. Static factories take the code from StatusCode or accept
 * explicit values, and the setters return this for chaining, as in paramError(String). toString
 * renders the whole object through JSONUtils.
 */
package net.lorlavio.common.spring.http;

import com.fasterxml.jackson.annotation.JsonIgnore;

import net.lorlavio.common.utils.JSONUtils;

public class HttpResponse<T> {
    private int code = StatusCode.SUCCESS.getCode();
    private String message = StatusCode.SUCCESS.getMessage();
    private T data;

    public HttpResponse() {
    }

    public HttpResponse(StatusCode statusCode) {
        this.code = statusCode.getCode();
        this.message = statusCode.getMessage();
    }

    /**
     * Keeps the default success code and message, so wrapping data alone yields a successful
     * response.
     */
    public HttpResponse(T data) {
        setData(data);
    }

    public HttpResponse( int status, String msg) {
        this.code = status;
        this.message = msg;
    }

    public HttpResponse( int status, String msg, T data) {
        this.code = status;
        this.message = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public HttpResponse<T> setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public HttpResponse<T> setMessage(String message) {
        this.message = message;
        return this;
    }

    public T getData() {
        return data;
    }

    public HttpResponse<T> setData(T data) {
        this.data = data;
        return this;
    }

    @JsonIgnore
    public boolean isSuccess(){
        return this.code == StatusCode.SUCCESS.getCode();
    }

    public boolean hasData(){
        return this.data != null;
    }

    @JsonIgnore
    public String getErrorMessage(){
        // Returns null on success; otherwise a null message is replaced in the field by "Server
        // Error", so later getMessage calls also see that text.
        if(isSuccess()){
            return null;
        }
        if(this.message == null){
            this.message = "Server Error";
        }
        return this.message;
    }

    @Override
    public String toString(){
        return  JSONUtils.toString(this);
    }

    public static <T> HttpResponse<T> paramError(){
        return new HttpResponse<T>(StatusCode.PARAM_ERROR);
    }

    public static <T> HttpResponse<T> paramError(String msg){
        return new HttpResponse<T>(StatusCode.PARAM_ERROR).setMessage(msg);
    }

    public static <T> HttpResponse<T> success(){
        return new HttpResponse<T>(StatusCode.SUCCESS);
    }

    public static <T> HttpResponse<T> success(T data){
        HttpResponse<T> response = new HttpResponse<T>(StatusCode.SUCCESS);
        response.setData(data);
        return response;
    }

    public static <T> HttpResponse<T> error(){
        return new HttpResponse<T>(StatusCode.ERROR);
    }

    public static <T> HttpResponse<T> error(int code, String message){
        return new HttpResponse<T>(code, message);
    }

    public static <T> HttpResponse<T> error(StatusCode statusCode){
        return new HttpResponse<T>(statusCode);
    }
}
