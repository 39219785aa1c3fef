/*
 * Collects request settings through chained setters and turns them into an HttpRequest with
 * build(). builder() starts from HttpRequestTemplate.INSTANCE, and the method defaults to GET.
 * build copies the header map into a new one, but it passes queryParams, uriVariables and
 * requestBody by reference, so later edits to those objects reach the built request.
 */
package net.lorlavio.common.spring.http;

import java.util.HashMap;
import java.util.Map;

import net.lorlavio.common.spring.exception.ParamException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;

public class HttpRequestBuilder<T> {
    private HttpRequestTemplate restTemplate;

    private Map<String, String> requestHeaders;

    private Map queryParams;

    private Class<T> resultType;

    private Object requestBody;
    /**
     * Stays GET unless changed; with GET, queryParams go into the URL and requestBody is never
     * form-encoded.
     */
    private HttpMethod httpMethod = HttpMethod.GET;

    private String url;

    private String baseUrl;
    private String path;
    private Map<String, Object> uriVariables;

    public HttpRequestBuilder<T> setRestTemplate(HttpRequestTemplate restTemplate) {
        this.restTemplate = restTemplate;
        return this;
    }

    public HttpRequestBuilder<T> setPostJson(Boolean t) {
        // Call order matters with setRequestHeaders: if this runs first, the header is lost when
        // that map replaces this one; if it runs after, it writes into the caller's own map. A
        // null argument throws NullPointerException on unboxing.
        if (this.requestHeaders == null) {
            this.requestHeaders = new HashMap<String, String>();
        }
        if (t) {
            this.requestHeaders.put("Content-Type", "application/json");
        } else {
            this.requestHeaders.remove("Content-Type");
        }
        return this;
    }

    public HttpRequestBuilder<T> setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
        return this;
    }

    public HttpRequestBuilder<T> setQueryParams(Map<String, Object> queryParams) {
        this.queryParams = queryParams;
        return this;
    }

    public HttpRequestBuilder<T> setResultType(Class resultType) {
        this.resultType = resultType;
        return this;
    }

    public HttpRequestBuilder<T> setRequestBody(Object requestBody) {
        this.requestBody = requestBody;
        return this;
    }

    public HttpRequestBuilder<T> setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
        return this;
    }

    public HttpRequestBuilder<T> setUrl(String url) {
        this.url = url;
        return this;
    }

    public HttpRequestBuilder<T> setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public HttpRequestBuilder<T> setPath(String path) {
        this.path = path;
        return this;
    }

    public HttpRequestBuilder<T> setUriVariables(Map<String, Object> uriVariables) {
        this.uriVariables = uriVariables;
        return this;
    }

    public static<T> HttpRequestBuilder<T> builder() {
        return new HttpRequestBuilder<T>().setRestTemplate(HttpRequestTemplate.INSTANCE);
    }

    public HttpRequest<T> build(){
        HttpRequest<T> httpRequest = new HttpRequest<>(this.restTemplate);
        // 请求头
        Map headers = new HashMap<String,Object>();
        if(this.requestHeaders != null){
            headers.putAll(this.requestHeaders);
        }
        httpRequest.setRequestHeaders(headers);

        // 查询参数
        httpRequest.setQueryParams(this.queryParams);
        httpRequest.setUriVariables(this.uriVariables);
        httpRequest.setResultType(this.resultType);
        httpRequest.setRequestBody(this.requestBody);
        httpRequest.setHttpMethod(this.httpMethod);
        httpRequest.setUrl(StringUtils.isNotEmpty(this.url) ? this.url : StringUtils.defaultString(this.baseUrl) + StringUtils.defaultString(this.path));
        // url, or else baseUrl + path, must be non-empty, or ParamException("param.error.desc", "url") is thrown.
        if(StringUtils.isEmpty(httpRequest.getUrl())){
            throw new ParamException("param.error.desc", "url");
        }
        return httpRequest;
    }

}
