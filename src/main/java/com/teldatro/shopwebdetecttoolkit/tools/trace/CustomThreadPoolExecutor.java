/*
 * Carries the submitting thread's MDC trace id into worker threads. Each execute and submit wraps
 * the task: the id is read when the task is handed in, put into the worker's MDC before the task
 * runs, and removed afterwards even if the task throws.
 */
package com.teldatro.shopwebdetecttoolkit.tools.trace;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.MDC;

/**
 * @Description : Thread pool executor
 */
public class CustomThreadPoolExecutor   extends ThreadPoolExecutor {
    /**
     * Copies the sizes, keep-alive, thread factory and rejection handler from the given executor
     * and reuses its queue object. The keep-alive is read in the given unit.
     */
    protected CustomThreadPoolExecutor(ThreadPoolExecutor threadPoolExecutor, TimeUnit timeUnit) {
        super(threadPoolExecutor.getCorePoolSize(), threadPoolExecutor.getMaximumPoolSize(), threadPoolExecutor.getKeepAliveTime(timeUnit), timeUnit, threadPoolExecutor.getQueue(), threadPoolExecutor.getThreadFactory(), threadPoolExecutor.getRejectedExecutionHandler());
    }

    @Override
    public void execute(Runnable command) {
        super.execute(wrap(command));
    }

    @Override
    public Future<?> submit(Runnable task) {
        // AbstractExecutorService.submit hands its FutureTask to execute, which is overridden
        // here, so a submitted task is wrapped twice with the same captured id.
        return super.submit(wrap(task));
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return super.submit(wrap(task), result);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return super.submit(wrap(task));
    }

    private TraceContext getTraceContext() {
        TraceContext invocationContext = new TraceContext();
        invocationContext.setTraceId(TraceIdUtils.getTraceId());
        return invocationContext;
    }

    private void processTrace(TraceContext invocationContext) {
        MDC.put(TraceIdUtils.TRACEID, invocationContext.getTraceId());
    }

    private void removeTrace() {
        MDC.remove(TraceIdUtils.TRACEID);
    }

    private Runnable wrap(final Runnable task) {
        // Captured now on the calling thread, not on the worker, which is why the context is built
        // outside the returned Runnable.
        final TraceContext invocationContext = getTraceContext();

        return new Runnable() {
            @Override
            public void run() {
                try {
                    processTrace(invocationContext);
                    task.run();
                } finally {
                    // The key is removed, not restored, so a worker thread holds no trace id
                    // between tasks.
                    removeTrace();
                }
            }
        };
    }

    private <C> Callable<C> wrap(final Callable<C> task) {
        final TraceContext invocationContext = getTraceContext();

        return new Callable<C>() {
            @Override
            public C call() throws Exception {
                try {
                    processTrace(invocationContext);
                    return task.call();
                } finally {
                    removeTrace();
                }
            }
        };
    }
}
