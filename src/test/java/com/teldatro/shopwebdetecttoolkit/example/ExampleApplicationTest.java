/*
 * Starts the example app on its configured port and drives it with real HTTP requests, plus one
 * raw socket, asserting on response bodies, the TraceId response header and captured console
 * output. The tests cover how the trace id is chosen (requestId, then TraceId, then a new UUID),
 * body passthrough and request/response logging, the slow-request timeout log, MDC cleanup when
 * the handler throws, and propagation through Feign. Log assertions depend on the log pattern
 * showing the trace id in brackets and the abbreviated logger name.
 */
package com.teldatro.shopwebdetecttoolkit.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teldatro.shopwebdetecttoolkit.filter.FilterTool;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.util.StreamUtils;

/**
 * @Description : 经示例应用的真实HTTP请求验证各过滤器与Feign拦截器
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
@ExtendWith(OutputCaptureExtension.class)
class ExampleApplicationTest {

    @Autowired
    private TestRestTemplate rest;

    @Value("${server.port}")
    private int port;

    /**
     * Headers come as name, value pairs, so the varargs array must have even length; JSON content
     * type is set only when there is a body.
     */
    private ResponseEntity<String> call(HttpMethod method, String path, String body, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        if (body != null) {
            httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        }
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.add(headers[i], headers[i + 1]);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, httpHeaders), String.class);
    }

    private String echoedTraceId(String... headers) {
        String body = call(HttpMethod.POST, "/echo", "{}", headers).getBody();
        // Posting "{}" makes TraceId the only key, so cutting the fixed prefix and the trailing
        // two characters leaves the id, e.g. {"TraceId":"t1"} gives t1.
        return body.substring("{\"TraceId\":\"".length(), body.length() - 2);
    }

    @Test
    void traceIdHeaderIsReusedElseCreatedAndEchoed() {
        assertEquals("abc", call(HttpMethod.GET, "/pool", null, "TraceId", "abc").getHeaders().getFirst("TraceId"));
        // With no TraceId sent, a fresh id is returned; UUID.fromString throws and fails the test
        // if it is not a UUID.
        UUID.fromString(call(HttpMethod.GET, "/pool", null).getHeaders().getFirst("TraceId"));
    }

    @Test
    void jsonBodyReachesHandlerAndResponseComesBackUnchangedAndLogged(CapturedOutput output) {
        ResponseEntity<String> response = call(HttpMethod.POST, "/echo", "{\"name\":\"张三\"}", "TraceId", "abc");

        // The Chinese value checks that UTF-8 text survives the cached request body and the
        // buffered response unchanged, with TraceId appended by the handler.
        assertEquals("{\"name\":\"张三\",\"TraceId\":\"abc\"}", response.getBody());
        assertEquals("abc", response.getHeaders().getFirst("TraceId"));
        assertTrue(output.getOut().contains("/echo ;请求参数：{\"name\":\"张三\"}; User-Agent："));
        assertTrue(output.getOut().contains("[abc] c.t.s.filter.FilterTool - 返回结果：" + response.getBody()));
        // A fast request must not produce the timeout log.
        assertFalse(output.getOut().contains("接口调用超时"));
    }

    @Test
    void handlerSeesRequestIdElseTraceIdElseNewUuid() {
        ResponseEntity<String> both = call(HttpMethod.POST, "/echo", "{}", "requestId", "r1", "TraceId", "t1");
        // requestId wins over TraceId, both in the handler and in the response header.
        assertEquals("{\"TraceId\":\"r1\"}", both.getBody());
        assertEquals("r1", both.getHeaders().getFirst("TraceId"));
        // An empty requestId is treated as absent, so TraceId is used.
        assertEquals("t1", echoedTraceId("requestId", "", "TraceId", "t1"));
        // An empty TraceId is treated as absent too, so a new UUID is made.
        UUID.fromString(echoedTraceId("TraceId", ""));
        // Two calls without headers must get distinct generated ids.
        assertNotEquals(echoedTraceId(), echoedTraceId());
    }

    @Test
    void handlerExceptionStillClearsMdc() {
        final FilterChain failing = new FilterChain() {
            @Override
            public void doFilter(ServletRequest request, ServletResponse response) throws ServletException {
                throw new ServletException("handler failed");
            }
        };
        // Calls the filter directly with mock objects; the handler's exception must propagate out
        // of doFilter.
        assertThrows(ServletException.class,
            () -> new FilterTool().doFilter(new MockHttpServletRequest(), new MockHttpServletResponse(), failing));
        // Even after the exception, the params key must be gone from MDC.
        assertNull(MDC.get("params"));
    }

    @Test
    void nonJsonRequestIsLoggedWithParametersAsJson(CapturedOutput output) {
        call(HttpMethod.GET, "/pool?a=1", null);

        // For a request without a JSON body, the parameter map is logged as JSON, each name with
        // its list of values.
        assertTrue(output.getOut().contains("/pool ;请求参数：{\"a\":[\"1\"]}"));
    }

    @Test
    void callWithBodyOverThreeSecondsLogsTimeout(CapturedOutput output) throws Exception {
        // A raw socket controls timing: headers are sent first and the two-byte body follows after
        // 3.1 seconds, so the call exceeds three seconds.
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST /echo HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: application/json\r\n"
                + "Content-Length: 2\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.flush();
            Thread.sleep(3100);
            out.write("{}".getBytes(StandardCharsets.US_ASCII));
            // Reading to end of stream, which Connection: close ends, waits for the server to
            // finish before the log is checked.
            StreamUtils.copyToString(socket.getInputStream(), StandardCharsets.UTF_8);
        }

        // The logged URL is built from the Host header, so it has no port.
        assertTrue(output.getOut().contains("接口调用超时 - 请求地址: http://127.0.0.1/echo;"));
    }

    @Test
    void feignCallCarriesCallersTraceId() {
        // The caller's TraceId reaches the outgoing Feign request and is echoed back.
        assertEquals("{\"from\":\"feign\",\"TraceId\":\"abc\"}", call(HttpMethod.GET, "/feign", null, "TraceId", "abc").getBody());
        // An incoming requestId becomes the TraceId sent on the Feign call.
        assertEquals("{\"from\":\"feign\",\"TraceId\":\"r1\"}", call(HttpMethod.GET, "/feign", null, "requestId", "r1").getBody());
    }
}
