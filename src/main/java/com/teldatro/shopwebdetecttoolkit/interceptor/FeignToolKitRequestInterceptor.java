/*
 * Copies the current thread's MDC trace id into a TraceId header on each outgoing Feign request,
 * so the id travels with the call.
 */
package com.teldatro.shopwebdetecttoolkit.interceptor;

import com.teldatro.shopwebdetecttoolkit.tools.trace.TraceHelper;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.stereotype.Component;

/**
 * @Description : 往feign调用的请求头里面添加header
 */
@Component
public class FeignToolKitRequestInterceptor implements RequestInterceptor {
    @Override
    public void apply(RequestTemplate template) {
        template.header("TraceId", TraceHelper.getTraceId());
    }
}
