/*
 * Mutable holder for a single trace id string, with a plain getter and setter.
 */
package com.teldatro.shopwebdetecttoolkit.tools.trace;

/**
 * @Description : 提交任务时的链路信息
 */
public class TraceContext {

    private String traceId;

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
