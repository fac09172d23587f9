/*
 * Reads the whole request body into memory once, at construction, so it can be read many times as
 * a string, a stream or a reader, and lets headers be added that take precedence over the wrapped
 * request's. Added headers live in a case-insensitive map that getHeader, getHeaders and
 * getHeaderNames check before falling back to the wrapped request.
 */
package com.teldatro.shopwebdetecttoolkit.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.springframework.util.StreamUtils;

/**
 * @Description : 缓存请求体并可添加请求头的请求包装
 */
public class RequestWrapper extends HttpServletRequestWrapper {

    /**
     * Case-insensitive, so "traceid" and "TraceId" name one entry; each name holds one value, and
     * a later addHeader replaces it.
     */
    private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final byte[] body;

    public RequestWrapper(HttpServletRequest request) throws IOException {
        super(request);
        // Drains the original stream here, so later readers must go through this wrapper; an empty
        // body gives a zero-length array.
        body = StreamUtils.copyToByteArray(request.getInputStream());
    }

    public String getBody() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    @Override
    public String getHeader(String name) {
        return headers.containsKey(name) ? headers.get(name) : super.getHeader(name);
    }

    @Override
    public Enumeration<String> getHeaders(String name) {
        // An added name yields exactly one value and hides all of the wrapped request's values for
        // that name.
        return headers.containsKey(name) ? Collections.enumeration(Collections.singletonList(headers.get(name)))
            : super.getHeaders(name);
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        // The case-insensitive set merges names that differ only in case, so an added "traceid"
        // and an original "TraceId" are listed once.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.addAll(Collections.list(super.getHeaderNames()));
        names.addAll(headers.keySet());
        return Collections.enumeration(names);
    }

    @Override
    public ServletInputStream getInputStream() {
        // Each call starts a new stream at byte 0, which is what lets the body be read again.
        final ByteArrayInputStream in = new ByteArrayInputStream(body);
        return new ServletInputStream() {
            @Override
            public int read() {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // True once every cached byte is consumed, and at once for an empty body.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener(ReadListener readListener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public BufferedReader getReader() {
        // Decodes as UTF-8 whatever charset the request declares.
        return new BufferedReader(new InputStreamReader(getInputStream(), StandardCharsets.UTF_8));
    }
}
