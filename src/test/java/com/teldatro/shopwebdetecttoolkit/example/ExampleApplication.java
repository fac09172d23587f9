/*
 * Small Spring Boot web app that the tests drive over HTTP. /echo returns the posted JSON map with
 * the received TraceId header added, /feign calls /echo on this same server through a Feign
 * client, and /pool runs a task on a traced single-thread pool and returns the TraceId the task
 * sees in MDC.
 */
package com.teldatro.shopwebdetecttoolkit.example;

import com.teldatro.shopwebdetecttoolkit.tools.trace.CustomThreadPoolExecutor;
import com.teldatro.shopwebdetecttoolkit.tools.trace.TraceHelper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

/**
 * @Description : 示例应用，工具包只经由其自动配置注册
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class ExampleApplication {

    /**
     * One worker and an unbounded queue run tasks one at a time in submission order; the
     * TraceHelper wrapper lets a task see the submitting thread's TraceId in MDC, as
     * TraceHelperTest checks.
     */
    private final CustomThreadPoolExecutor pool = TraceHelper.getCustomThreadPoolExecutor(
        new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()));

    @Autowired
    private EchoClient echoClient;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The URL points back at this app's own address and port, so the Feign call loops into the
     * local /echo handler.
     */
    @FeignClient(name = "echo", url = "http://${server.address}:${server.port}")
    public interface EchoClient {
        @PostMapping("/echo")
        Map<String, Object> echo(@RequestBody Map<String, Object> body);
    }

    @PostMapping("/echo")
    public Map<String, Object> echo(@RequestBody Map<String, Object> body,
        @RequestHeader(value = "TraceId", required = false) String traceId) {
        // Puts the header value as it reaches the handler, which the tests show can differ from
        // what the client sent; with no header it stores null under TraceId.
        body.put("TraceId", traceId);
        return body;
    }

    @GetMapping("/feign")
    public Map<String, Object> feign() {
        return echoClient.echo(Collections.<String, Object>singletonMap("from", "feign"));
    }

    @GetMapping("/pool")
    public String pool() throws Exception {
        // Blocks until the worker returns; the result is null when the worker's MDC has no
        // TraceId.
        return pool.submit(new Callable<String>() {
            @Override
            public String call() {
                return MDC.get("TraceId");
            }
        }).get();
    }
}
