/*
 * Checks that a pool wrapped by TraceHelper runs each task with the TraceId the submitting thread
 * had in MDC at submission. It covers execute, submit(Runnable), submit(Runnable, result) and
 * submit(Callable), and checks that the worker's MDC no longer holds the id afterwards. With a
 * single worker, tasks run in submission order, so the recorded values are polled in that order.
 */
package com.teldatro.shopwebdetecttoolkit.tools.trace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/**
 * @Description : 线程池任务携带提交线程的TraceId
 */
class TraceHelperTest {

    @Test
    void poolTasksRunWithSubmittersTraceIdAndRemoveItAfter() throws Exception {
        ThreadPoolExecutor pool = TraceHelper.getCustomThreadPoolExecutor(
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));
        final BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        Runnable record = new Runnable() {
            @Override
            public void run() {
                seen.add(String.valueOf(MDC.get("TraceId")));
            }
        };

        MDC.put("TraceId", "a");
        pool.execute(record);
        // Polling with a timeout makes a lost task fail the test instead of hanging.
        assertEquals("a", seen.poll(5, TimeUnit.SECONDS));
        MDC.put("TraceId", "b");
        // get() waits for the task; its recorded "b" stays queued until it is polled.
        pool.submit(record).get();
        MDC.put("TraceId", "c");
        assertEquals("done", pool.submit(record, "done").get());
        MDC.put("TraceId", "d");
        // A Callable's own return value shows the id it saw, here "d".
        assertEquals("d", pool.submit(new Callable<String>() {
            @Override
            public String call() {
                return MDC.get("TraceId");
            }
        }).get());
        MDC.remove("TraceId");
        // put on the shared queue unwrapped, so it shows what the worker's MDC kept after the last task
        pool.getQueue().add(record);

        assertEquals("b", seen.poll(5, TimeUnit.SECONDS));
        assertEquals("c", seen.poll(5, TimeUnit.SECONDS));
        // String.valueOf turns a missing MDC value into "null", showing the worker's MDC was
        // cleared after the last wrapped task.
        assertEquals("null", seen.poll(5, TimeUnit.SECONDS));
        pool.shutdown();
    }
}
