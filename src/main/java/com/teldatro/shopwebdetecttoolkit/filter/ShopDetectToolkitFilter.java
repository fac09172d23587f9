/*
 * Sets a trace id in the MDC from the TraceId request header, or a new UUID, and echoes it in a
 * TraceId response header. It removes the id in a finally block after the chain, so a reused
 * thread does not keep it.
 */
package com.teldatro.shopwebdetecttoolkit.filter;

import com.teldatro.shopwebdetecttoolkit.tools.trace.TraceHelper;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * @Description : 设置traceId
 */
public class ShopDetectToolkitFilter implements Filter {
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Must run before the header copy, which reads the id back from the MDC.
        TraceHelper.initTraceId((HttpServletRequest) request);
        HttpServletResponse httpServletResponse = (HttpServletResponse) response;
        TraceHelper.putTraceIdToResponseHeader(httpServletResponse);
        try {
            chain.doFilter(request, httpServletResponse);
        } finally {
            TraceHelper.removeTraceId();
        }
    }
}
