/*
 * Describes one outgoing HTTP call as mutable fields and performs it with request(), which turns
 * those fields into headers, a body and a final URI before calling RestTemplate.exchange. The
 * Content-Type header decides how queryParams and requestBody are used: JSON types serialize them
 * into the body, form types encode requestBody as key=value pairs, and GET appends queryParams to
 * the URL. Instances are normally filled by HttpRequestBuilder.build.
 */
package net.lorlavio.common.spring.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

import net.lorlavio.common.utils.JSONUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

public class HttpRequest<T> {
    private RestTemplate restTemplate;

    private HttpMethod httpMethod;

    private Map<String, String> requestHeaders;

    private Object requestBody;

    private Map<String,Object> queryParams;

    private Class<T> resultType;

    private String url;

    private Map<String, Object> uriVariables;

    public HttpRequest(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }

    public void setRestTemplate(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethod httpMethod) {
        this.httpMethod = httpMethod;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.requestHeaders = requestHeaders;
    }

    public Object getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(Object requestBody) {
        this.requestBody = requestBody;
    }

    public Map getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map queryParams) {
        this.queryParams = queryParams;
    }

    public Class<T> getResultType() {
        return resultType;
    }

    public void setResultType(Class<T> resultType) {
        this.resultType = resultType;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Map<String, Object> getUriVariables() {
        return uriVariables;
    }

    public void setUriVariables(Map<String, Object> uriVariables) {
        this.uriVariables = uriVariables;
    }

    public T request(){
        HttpHeaders headers = new HttpHeaders();
        ObjectMapper mapper = new ObjectMapper();

        HttpEntity<Object> requestEntity = null;
        // Each header becomes a single-value list; a null or empty map sends no custom headers, in
        // which case neither the JSON nor the form handling applies.
        if (null != this.requestHeaders && !this.requestHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : this.requestHeaders.entrySet()) {
                headers.put(entry.getKey(), Arrays.asList(entry.getValue()));
            }
        }

        // 最终提交的数据
        Object data = null;
        // Both tests search the header list's string form, ignoring case, so
        // "[application/json;charset=UTF-8]" counts as JSON, and any type containing "form", such
        // as multipart/form-data, counts as form.
        boolean isPostJson = headers.containsKey("Content-Type") && headers.get("Content-Type").toString().toLowerCase().indexOf("application/json") >= 0;
        boolean isPostForm = headers.containsKey("Content-Type") && headers.get("Content-Type").toString().toLowerCase().indexOf("form") >= 0;

        // 如果MIME类型为JSON，那么将queryParams赋值到data
        if (this.queryParams != null  && isPostJson) {
            try {
                data = mapper.writeValueAsString(this.queryParams);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        }

        // 如果MIME类型为JSON，那么requestBody赋值到data
        if (isPostJson && !ObjectUtils.isEmpty(this.requestBody)) {
            // This runs after the queryParams step, so a non-empty requestBody replaces their
            // JSON; ObjectUtils.isEmpty treats null, "" and empty maps, collections and arrays as
            // empty, which leaves the queryParams JSON in place.
            try {
                data = mapper.writeValueAsString(this.requestBody);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }

        }

        // 序列化为查询字符串(键与值按表单URL编码)，并去掉开头的 "?"
        Function<Map<String,Object>, String> paramSerialized = (Map<String,Object> params) ->{
            UriComponentsBuilder paramsBuilder = UriComponentsBuilder.newInstance();
            params.forEach((k, v) -> {
                // URLEncoder applies form encoding, so {"b":"x y","c":"1&2"} becomes
                // "b=x+y&c=1%262"; build() is not asked to encode again, which keeps those escapes
                // intact.
                paramsBuilder.queryParam(URLEncoder.encode(k, StandardCharsets.UTF_8), v == null ? null : URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8));
            });
            String query = paramsBuilder.build().toString();
            // build() gives "?a=1&b=x+y". Cutting the leading '?' leaves "a=1&b=x+y". With no params
            // the string is empty and left as is.
            return query.isEmpty() ? query : query.substring(1);
        };

        // 如果是表单数据参数
        if (this.requestBody != null && isPostForm && httpMethod != HttpMethod.GET) {
            // A Map body is encoded directly; any other object goes to JSON and back into a Map,
            // so its JSON property names become the form keys, and an object that does not
            // serialize to a JSON object leaves data unchanged.
            if (this.requestBody instanceof Map) {
                data = paramSerialized.apply(((Map<String, Object>) this.requestBody));
            } else if (!this.requestBody.getClass().isPrimitive()) {
                String mapStr = JSONUtils.toString(this.requestBody);
                if(mapStr != null && mapStr.startsWith("{")){
                    Map m = JSONUtils.parse(mapStr,Map.class);
                    if(m != null){
                        data = paramSerialized.apply(m);
                    }
                }

            }
        }

        // 初始化URI构造器
        UriComponentsBuilder uriComponentsBuilder = UriComponentsBuilder.fromHttpUrl(this.url);
        if (this.uriVariables != null) {
            uriComponentsBuilder.uriVariables(this.uriVariables);
        }
        // url is encoded now; GET query params are strictly encoded below, so '&', '+' or braces stay in a value
        uriComponentsBuilder = UriComponentsBuilder.fromUri(uriComponentsBuilder.build().encode().toUri());
        // 如果是GET方式，则将queryParams参数拼接到url后面
        if (this.queryParams != null && httpMethod == HttpMethod.GET) {
            Iterator<Map.Entry<String, Object>> iter = this.queryParams.entrySet().iterator();
            Map.Entry<String, Object> e;
            while (iter.hasNext()) {
                e = iter.next();
                // UriUtils.encode escapes every character outside the unreserved set, so "a&b c"
                // is sent as "a%26b%20c" and cannot split into extra parameters.
                uriComponentsBuilder.queryParam(UriUtils.encode(e.getKey(), StandardCharsets.UTF_8),
                        e.getValue() == null ? null : UriUtils.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
            }
        }

        // 请求实体对象
        requestEntity = new HttpEntity<>(data, headers);

        // build(true) declares every part already encoded, so nothing is escaped twice.
        URI finallyUrl = uriComponentsBuilder.build(true).toUri();

        // 发出请求
        ResponseEntity<T> responseEntity = restTemplate.exchange(finallyUrl, httpMethod, requestEntity, this.resultType);

        // 返回数据
        return responseEntity.getBody();
    }

}
