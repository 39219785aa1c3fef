/*
 * Rejects requests to configured URLs unless they carry a fresh timestamp header and a SHA-256
 * signature over a shared key, the query string, a JSON body and that timestamp. Paths matching
 * uncheckUrls pass first. After that, only paths matching checkUrls are verified, and all others
 * pass unchecked. Paths are compared with Ant-style patterns against the request URI.
 */
package net.lorlavio.common.security.filter;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.lorlavio.common.spring.exception.DataException;
import net.lorlavio.common.spring.filter.HttpRequestCachedServlet;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * 接口参数校验 (query string + request body)
 */
public class RequestParamSignAuthFilter extends OncePerRequestFilter {

    /**
     * When this is false, doFilterInternal passes every request on without any check.
     */
    private boolean enabled = true;//是否开启 默认true

    private String signHeader;//头部 sign 标识

    private String key;//appkey

    private String timestampHeader;//头部 timestamp 标识

    /**
     * Ant-style patterns. A null checkUrls list means no request is verified.
     */
    private List<String> checkUrls;//验证的URL
    private List<String> uncheckUrls;//非验证URL
    private List<AntPathRequestMatcher> checkURLMatchers;
    private List<AntPathRequestMatcher> uncheckURLMatchers;

    private AntPathMatcher antPathMatcher = new AntPathMatcher();

    /**
     * Largest allowed gap, in seconds and in either direction, between the timestamp header and
     * the server clock.
     */
    private static final long TIMESTAMP_EXPIRE_SECONDS = 300;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSignHeader() {
        return signHeader;
    }

    public void setSignHeader(String signHeader) {
        this.signHeader = signHeader;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTimestampHeader() {
        return timestampHeader;
    }

    public void setTimestampHeader(String timestampHeader) {
        this.timestampHeader = timestampHeader;
    }

    public List<String> getCheckUrls() {
        return checkUrls;
    }

    public void setCheckUrls(List<String> checkUrls) {
        this.checkUrls = checkUrls;
    }

    public List<String> getUncheckUrls() {
        return uncheckUrls;
    }

    public void setUncheckUrls(List<String> uncheckUrls) {
        this.uncheckUrls = uncheckUrls;
    }

    /**
     * Turns each configured pattern into an AntPathRequestMatcher. A null list gives an empty
     * matcher list.
     */
    @PostConstruct
    public void init() {
        checkURLMatchers = new ArrayList<>();
        if (checkUrls != null) {
            for (String url : checkUrls) {
                checkURLMatchers.add(new AntPathRequestMatcher(url));
            }
        }

        uncheckURLMatchers = new ArrayList<>();
        if (uncheckUrls != null) {
            for (String url : uncheckUrls) {
                uncheckURLMatchers.add(new AntPathRequestMatcher(url));
            }
        }
    }


    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException, DataException {
        if (!enabled) {
            //如果没有开启开关，则直接放行
            filterChain.doFilter(request, response);
            return;
        }
        HttpRequestCachedServlet cachedServletRequest = new HttpRequestCachedServlet(request);

        // uncheckUrls is tested before checkUrls, so a URI matching both lists passes unsigned.
        boolean isUncheck = uncheckUrls != null && uncheckUrls.stream()
                .anyMatch(url -> antPathMatcher.match(url, request.getRequestURI()));
        if (isUncheck) {
            filterChain.doFilter(cachedServletRequest, response);
            return;
        }

        boolean isCheck = checkUrls != null && checkUrls.stream()
                .anyMatch(url -> antPathMatcher.match(url, request.getRequestURI()));
        if (!isCheck) {
            filterChain.doFilter(request, response);
            return;
        }

        String timestamp = request.getHeader(timestampHeader);
        String sign = request.getHeader(signHeader);

        // A checked URL needs both headers. AuthenticationException is abstract, which is why the
        // anonymous subclasses are empty.
        if (StringUtils.isEmpty(timestamp) || StringUtils.isEmpty(sign)) {
            throw new AuthenticationException("miss some header") {
            };
        }
        //时间戳(秒)须在当前时间前后 TIMESTAMP_EXPIRE_SECONDS 之内
        if (Math.abs(System.currentTimeMillis() / 1000 - NumberUtils.toLong(timestamp)) > TIMESTAMP_EXPIRE_SECONDS) {
            throw new AuthenticationException("timestamp expired") {
            };
        }

        String queryString = cachedServletRequest.getQueryString();

        String body = null;
        // A check with contains accepts types such as application/json;charset=UTF-8. Bodies that
        // are not JSON are left out of the signature.
        if (cachedServletRequest.getContentType() != null && cachedServletRequest.getContentType().toLowerCase().contains("application/json")) {
            body = getBody(cachedServletRequest.getInputStream());
        }

        // The parts are joined without separators. Key K, query a=1&b=2, body {} and timestamp
        // 1300 give the string K a=1&b=2 {} 1300 with the spaces removed. An empty query or body
        // adds nothing.
        String signSource = key + (StringUtils.isEmpty(queryString) ? "" : queryString) + (StringUtils.isEmpty(body) ? "" : body) + timestamp;
        String expectedSign = DigestUtils.sha256Hex(signSource);
        // Both sides are lowercased, so the client may send hex in either case.
        // MessageDigest.isEqual compares the bytes in time that does not depend on where they
        // first differ.
        if (sign == null || !MessageDigest.isEqual(sign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8),
                expectedSign.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))) {
            throw new AuthenticationException("sign error") {
            };
        }

        filterChain.doFilter(cachedServletRequest, response);
    }

    /**
     * Reads the stream to its end as UTF-8, in chunks of 1024 chars. On an IOException it returns
     * whatever was read so far.
     */
    private String getBody(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

            char[] buffer = new char[1024];
            int charsRead = -1;
            while ((charsRead = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, charsRead);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }


}
