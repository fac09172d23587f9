/*
 * Exercises TraceIdUtils with mock requests and responses. initTraceId takes the TraceId header,
 * or a new UUID when that header is empty. putTraceIdToResponseHeader copies the current id into
 * the response, and removeTraceId clears it so getTraceId returns null.
 */
package com.teldatro.shopwebdetecttoolkit.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * @Description : TraceIdUtils的四个公开方法
 */
class TraceIdUtilsTest {

    @Test
    void traceIdFromHeaderElseNewUuidIsPutOnResponseAndRemoved() {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("TraceId", "abc");
        MockHttpServletResponse response = new MockHttpServletResponse();
        TraceIdUtils.initTraceId(request);
        // Must follow initTraceId, since it copies the id that call set.
        TraceIdUtils.putTraceIdToResponseHeader(response);

        assertEquals("abc", TraceIdUtils.getTraceId());
        assertEquals("abc", response.getHeader("TraceId"));
        TraceIdUtils.removeTraceId();
        assertNull(TraceIdUtils.getTraceId());

        MockHttpServletRequest empty = new MockHttpServletRequest();
        // An empty header counts as absent, so a UUID is generated instead.
        empty.addHeader("TraceId", "");
        TraceIdUtils.initTraceId(empty);
        UUID.fromString(TraceIdUtils.getTraceId());
        // Clears the id so it does not stay set for later tests.
        TraceIdUtils.removeTraceId();
    }
}
