/*
 * Captures everything the handler writes, through either the output stream or the writer, into one
 * in-memory buffer instead of the wrapped response, and returns it from getBytes. The class never
 * forwards these bytes to the wrapped response itself.
 */
package com.teldatro.shopwebdetecttoolkit.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * @Description : 缓存返回内容的响应包装
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private PrintWriter writer;

    public ResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    @Override
    public ServletOutputStream getOutputStream() {
        // Every call returns a new stream object, but all of them write into the same buffer.
        return new ServletOutputStream() {
            @Override
            public void write(int b) {
                buffer.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener writeListener) {
                throw new UnsupportedOperationException();
            }
        };
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (writer == null) {
            // Created once, with the response's character encoding, and then reused, so text and
            // stream writes share the buffer.
            writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
        }
        return writer;
    }

    public byte[] getBytes() {
        if (writer != null) {
            // The writer holds encoded characters until flushed; without this, trailing text would
            // be missing from the returned bytes.
            writer.flush();
        }
        return buffer.toByteArray();
    }
}
