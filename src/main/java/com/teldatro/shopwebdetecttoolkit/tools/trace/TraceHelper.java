/*
 * Public static facade over TraceIdUtils, whose methods are protected and so reachable only within
 * this package. The filter and the Feign interceptor, in other packages, go through it. It also
 * builds the trace-carrying executor, whose constructor is protected.
 */
package com.teldatro.shopwebdetecttoolkit.tools.trace;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @Description : 链路信息处理
 */
public class TraceHelper {
    /**
     * 初始化
     */
    public static CustomThreadPoolExecutor getCustomThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor) {
        // Nanoseconds keep the copied keep-alive time without rounding.
        return new CustomThreadPoolExecutor(threadPoolExecutor, TimeUnit.NANOSECONDS);
    }

    /**
     * 返回response中
     */
    public static void putTraceIdToResponseHeader(HttpServletResponse httpServletResponse) {
        TraceIdUtils.putTraceIdToResponseHeader(httpServletResponse);
    }

    /**
     * 初始化
     */
    public static void initTraceId(HttpServletRequest request) {
        TraceIdUtils.initTraceId(request);
    }

    /**
     * 移除
     */
    public static void removeTraceId() {
        TraceIdUtils.removeTraceId();
    }


    /**
     * 获取traceId的值
     */
    public static String getTraceId() {
        return TraceIdUtils.getTraceId();
    }


}
