package net.lorlavio.common.spring.http;

import org.springframework.web.client.RestTemplate;

/**
 * The RestTemplate that HttpRequestBuilder.builder() hands to every HttpRequest.
 */
public class HttpRequestTemplate extends RestTemplate {

    public static final HttpRequestTemplate INSTANCE = new HttpRequestTemplate();
}
