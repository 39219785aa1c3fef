/*
 * Runs HttpRequestBuilder against a real local HTTP server, so URL building and the encoding of
 * queries and bodies are checked as they go over the wire. The server starts once for the class.
 * It echoes each request's method, path, raw query, Content-Type and body back as a JSON map. Each
 * test requests that map with Map as the result type and asserts on it. The tests share only the
 * server and base, so their order does not matter.
 */
package net.lorlavio.common;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import net.lorlavio.common.spring.exception.ParamException;
import net.lorlavio.common.spring.http.HttpRequestBuilder;
import net.lorlavio.common.utils.JSONUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;

class HttpRequestBuilderTest {

    private static HttpServer server;
    private static String base;

    /**
     * Answers with what it received: method, path, query, Content-Type and body.
     */
    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, Object> seen = new LinkedHashMap<>();
            seen.put("method", exchange.getRequestMethod());
            seen.put("path", exchange.getRequestURI().getPath());
            // The raw query keeps its percent-encoding, so the assertions see exactly what the
            // client sent.
            seen.put("query", exchange.getRequestURI().getRawQuery());
            seen.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] out = JSONUtils.toString(seen).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void getSendsQueryParamsAndFillsUriVariables() {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("q", "abc");
        query.put("n", 2);
        // "{id}" is filled from the URI variables, giving /items/7, and the LinkedHashMap's
        // insertion order gives q=abc&n=2.
        Map<?, ?> seen = HttpRequestBuilder.<Map>builder().setUrl(base + "/items/{id}")
                .setUriVariables(Map.of("id", 7)).setQueryParams(query).setResultType(Map.class)
                .build().request();
        assertThat(seen.get("method")).isEqualTo("GET");
        assertThat(seen.get("path")).isEqualTo("/items/7");
        assertThat(seen.get("query")).isEqualTo("q=abc&n=2");
        Map<?, ?> special = HttpRequestBuilder.<Map>builder().setBaseUrl(base).setPath("/items")
                .setQueryParams(Map.of("q", "a&b+c {x}")).setResultType(Map.class).build().request();
        assertThat(special.get("path")).isEqualTo("/items");
        // Reserved characters in the value are percent-encoded: & to %26, + to %2B, space to %20
        // and the braces to %7B and %7D, so "{x}" is sent literally and not taken as a URI
        // variable.
        assertThat(special.get("query")).isEqualTo("q=a%26b%2Bc%20%7Bx%7D");
    }

    @Test
    void postJsonSendsBodyAsJson() {
        Map<?, ?> seen = HttpRequestBuilder.<Map>builder().setUrl(base + "/json").setHttpMethod(HttpMethod.POST)
                .setPostJson(true).setRequestBody(Map.of("name", "x")).setResultType(Map.class)
                .build().request();
        assertThat(seen.get("contentType")).isEqualTo("application/json");
        // The echoed body is parsed back instead of compared as text, so the check does not depend
        // on JSON spacing.
        assertThat(JSONUtils.<Map>parse((String) seen.get("body"), Map.class)).isEqualTo(Map.of("name", "x"));
    }

    @Test
    void postFormSendsMapAsFormText() {
        Map<String, Object> form = new LinkedHashMap<>();
        form.put("a", 1);
        form.put("b", "x y&c=é");
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        Map<?, ?> seen = HttpRequestBuilder.<Map>builder().setUrl(base + "/form").setHttpMethod(HttpMethod.POST)
                .setRequestHeaders(headers).setRequestBody(form).setResultType(Map.class)
                .build().request();
        // With the form Content-Type the map goes out as form text in insertion order: space
        // becomes +, & and = become %26 and %3D so they cannot split fields, and é becomes its
        // UTF-8 bytes %C3%A9.
        assertThat(seen.get("body")).isEqualTo("a=1&b=x+y%26c%3D%C3%A9");
    }

    @Test
    void missingUrlIsParamError() {
        // Building with no URL fails before any request is sent, as a ParamException with code 400
        // whose message names url.
        assertThatThrownBy(() -> HttpRequestBuilder.builder().build())
                .isInstanceOfSatisfying(ParamException.class, e -> {
                    assertThat(e.getCode()).isEqualTo(400);
                    assertThat(e.getMessage()).contains("url");
                });
    }
}
