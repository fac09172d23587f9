/*
 * Keeps the trace id per thread in the SLF4J MDC under the key TraceId. The same string is the
 * header name read from requests and written to responses.
 */
package com.teldatro.shopwebdetecttoolkit.tools.trace;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.util.StringUtils;

/**
 * @Description : TraceId操作
 */
public class TraceIdUtils {
    public static final String TRACEID = "TraceId";
    public static final String REQUEST_ID = "requestId";

    /**
     * 创建UUID
     */
    private static String createUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * 初始化
     */
    protected static void initTraceId(HttpServletRequest request) {
        String traceId = request.getHeader(TRACEID);
        // A null or empty header gets a fresh UUID; a whitespace-only value is kept as it is.
        if (StringUtils.isEmpty(traceId)) {

            traceId = createUUID();
        }
        MDC.put(TRACEID, traceId);
    }

    protected static void removeTraceId() {
        MDC.remove(TRACEID);
    }

    protected static String getTraceId() {
        return MDC.get(TRACEID);
    }

    protected static void putTraceIdToResponseHeader(HttpServletResponse httpServletResponse) {
        // Adds the id held in the MDC, so initTraceId must run first on this thread.
        httpServletResponse.addHeader(TRACEID, getTraceId());
    }
}
