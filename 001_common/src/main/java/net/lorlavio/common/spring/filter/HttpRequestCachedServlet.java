/*
 * Wraps a servlet request so its body can be read more than once. The first getInputStream call
 * drains the real stream into memory, and every call, including the one inside getReader, hands
 * back a new stream over those bytes. The method is synchronized so two threads cannot both copy
 * the body. Because the streams are independent, a filter can read the body and the handler still
 * sees it from the start.
 */
package net.lorlavio.common.spring.filter;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.tomcat.util.http.fileupload.IOUtils;

/**
 * 可缓存InputStream的HttpServletRequest
 */
public class HttpRequestCachedServlet extends HttpServletRequestWrapper {
    private HttpServletRequest request;
    /**
     * Null until the first getInputStream call; afterwards it holds the whole body, so memory use
     * grows with the request size.
     */
    private ByteArrayOutputStream cachedOutputStream;

    public HttpRequestCachedServlet(HttpServletRequest request) {
        super(request);
        this.request = request;
    }

    @Override
    public synchronized ServletInputStream getInputStream() throws IOException {
        if (this.cachedOutputStream == null) {
            this.cachedOutputStream = new ByteArrayOutputStream();
            IOUtils.copy(super.getInputStream(), this.cachedOutputStream);
        }
        // ByteArrayOutputStream.toByteArray copies the buffer, so each returned stream keeps its
        // own position and reading one never advances another.
        ServletInputStream inputStream = new ContentCachedInputStream(this.cachedOutputStream);
        if (inputStream.markSupported()) {
            inputStream.reset();
        }
        return inputStream;
    }

    /**
     * Reads the cached body as well, in the request's character encoding (UTF-8 when none is set).
     */
    @Override
    public BufferedReader getReader() throws IOException {
        String encoding = getCharacterEncoding();
        return new BufferedReader(new InputStreamReader(getInputStream(), encoding != null ? encoding : "UTF-8"));
    }


    private class ContentCachedInputStream extends ServletInputStream {

        private ByteArrayInputStream is;
        private boolean isFinished = false;

        public ContentCachedInputStream(ByteArrayOutputStream os) {
            this.is = new ByteArrayInputStream(os.toByteArray());
        }

        @Override
        public int read() throws IOException {
            // Only the single-byte read is overridden, and InputStream's bulk reads fall back to
            // it; reaching -1 flips isFinished so non-blocking callers see the end of the data.
            int c = is.read();
            if(c == -1){
                isFinished = true;
            }
            return c;  // 返回读取的数据
        }

        @Override
        public boolean isFinished() {
            return isFinished;
        }

        @Override
        public boolean isReady() {
            return true;  // 总是就绪
        }

        @Override
        public void setReadListener(ReadListener readListener) {
            // 读取监听器，可忽略实现
        }

        @Override
        public void close() throws IOException {
            is.close();
        }
    }

}
