/*
 * Logs each request's URL, parameters and user agent, then passes the request down the chain with
 * a wrapped response. Afterwards it logs the response text and writes the captured bytes to the
 * real response. A request id is taken from the headers or generated, stored in the MDC under
 * TraceId, and returned in a TraceId response header. The MDC is cleared on both the normal and
 * the exception exit.
 */
package com.teldatro.shopwebdetecttoolkit.filter;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.MediaType;
import org.springframework.util.StringUtils;

/**
 * @Description : 记录请求参数、返回结果及执行时间
 */
public class FilterTool implements Filter {

    private static Logger log = LoggerFactory.getLogger(FilterTool.class);
    /**
     * Milliseconds; a request whose non-empty response takes longer, e.g. 3500 ms, is logged at
     * error level.
     */
    private static final long TIMEOUT_THRESHOLD = 3000; //超时阈值3s
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        long startTime = System.currentTimeMillis();
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;
        //全局补偿requestId
        //原始
        String requestId = request.getHeader("requestId");
        //链路TraceId
        String traceId = request.getHeader("TraceId");
        // Fallback order is the requestId header, then the TraceId header, then a random UUID; an
        // empty header counts as missing.
        if (requestId == null || requestId.isEmpty()) {
            requestId = traceId;
        }
        if (requestId == null || requestId.isEmpty()) {
            requestId = UUID.randomUUID().toString();
        }
        MDC.put("TraceId", requestId);
        // setHeader replaces any TraceId value the outer filter already added, so the client sees
        // this id.
        response.setHeader("TraceId", requestId);
        String contentType = request.getContentType();
        RequestWrapper wrapper = null;
        String params;
        // Only JSON requests are read through the wrapper, which then replaces the request so
        // later code reads through it. Other requests log their parameter map serialized as JSON.
        if (!StringUtils.isEmpty(contentType) && contentType.contains(MediaType.APPLICATION_JSON_VALUE)) {
            wrapper = new RequestWrapper(request);
            params = wrapper.getBody();
            request = wrapper;
        }else {
            params = JSON.toJSONString(request.getParameterMap());
        }
        MDC.put("params", params);
        String userAgent = request.getHeader("User-Agent");
        //处理请求url为null的情况
        String requestURL;
        if (request.getRequestURL() != null) {
            requestURL = request.getRequestURL().toString();
        }else {
            requestURL = "";
        }
        log.info("请求地址：{} ;请求参数：{}; User-Agent：{}", requestURL, params, userAgent);
        //响应内容
        ResponseWrapper wrapperResponse = new ResponseWrapper(response);
        try {
            // A non-JSON request is wrapped here too, so the TraceId header can be attached before
            // it is passed on.
            if (wrapper == null) {
                wrapper = new RequestWrapper(request);
                //继续进行透传
                wrapper.addHeader("TraceId", requestId);
                filterChain.doFilter(wrapper, wrapperResponse);
            } else {
                //继续进行透传
                wrapper.addHeader("TraceId", requestId);
                filterChain.doFilter(wrapper, wrapperResponse);
            }
        } catch (Throwable e) {
            // Clearing the whole MDC also drops keys set by the outer filter; the exception is
            // rethrown unchanged.
            MDC.clear();
            throw e;
        }
        try {
            byte[] bytes = wrapperResponse.getBytes();

            // Timing and response logging happen only for a non-empty body, so an empty response
            // is never reported as slow.
            if (bytes.length > 0) {
                String responseText = new String(bytes, "UTF-8");
                // 记录执行时间
                long endTime = System.currentTimeMillis();
                long duration = endTime - startTime;
                // 如果执行时间超过阈值，输出错误日志
                if (duration > TIMEOUT_THRESHOLD) {
                    log.error("接口调用超时 - 请求地址: {}; 执行时间: {}ms; 超时阈值: {}ms", 
                        requestURL, duration, TIMEOUT_THRESHOLD);
                }
                log.info("返回结果：{}", responseText);
            }
            // The bytes are taken from the response wrapper and copied to the real output stream;
            // a failure here is logged, not rethrown.
            ServletOutputStream out = response.getOutputStream();

            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            log.error("输出异常：{}", e);
        }finally {
            MDC.clear();
        }
    }

}
