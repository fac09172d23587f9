/*
 * Keeps a request trace id in the SLF4J MDC under "TraceId", taken from the incoming header of
 * that name or a new random UUID. Call initTraceId before reading or echoing it into the response,
 * and removeTraceId afterwards, since MDC values stay bound to the thread.
 */
package com.teldatro.shopwebdetecttoolkit.utils;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.util.StringUtils;

//链路追踪
public class TraceIdUtils {

    public static final String TRACEID = "TraceId";

    private static String createUUID(){
        return UUID.randomUUID().toString();
    }

    public static void initTraceId(HttpServletRequest request){
        String traceId = request.getHeader(TRACEID);
        // A missing (null) or empty header both fall back to a new UUID.
        if(StringUtils.isEmpty(traceId)){
            traceId = createUUID();
        }
        MDC.put(TRACEID,traceId);
    }

    public static void removeTraceId(){
        MDC.remove(TRACEID);
    }

    public static String getTraceId(){
        return MDC.get(TRACEID);
    }

    public static void putTraceIdToResponseHeader(HttpServletResponse httpServletResponse){
        // Sends back the id that initTraceId stored on this thread.
        httpServletResponse.addHeader(TRACEID,TraceIdUtils.getTraceId());
    }
}
