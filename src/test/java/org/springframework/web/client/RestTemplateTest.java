/*
 * Tests the module's RestTemplate tracing against a local JDK HTTP server. The server notes each
 * request's traceparent header in order and answers "ok", or 404 for /missing. In direct mode,
 * each call must be recorded with its URL template, arguments, port, status and any error. It must
 * also send a traceparent whose parent id is the call's step id, and with no current transaction
 * it must record nothing and send no header. In interceptor mode, the template must register its
 * interceptor once, record the query string, and record a failed connection with status 0.
 */
package org.springframework.web.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.http.client.support.InterceptingHttpAccessor;

import com.sun.net.httpserver.HttpServer;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.spring2_1.WeaveConf;

// Runs under the stand-in agent's weaver, with mtrace_enabled=true (pom.xml).
class RestTemplateTest {
	HttpServer server;
	String base;
	/**
	 * Holds one entry per request in arrival order, null where the request carried no traceparent;
	 * the index checks below rely on that order.
	 */
	List<String> traceparents = new ArrayList<String>();

	@BeforeEach
	void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			traceparents.add(x.getRequestHeaders().getFirst("traceparent"));
			// The response length of 2 matches the two bytes of "ok" written next.
			x.sendResponseHeaders(x.getRequestURI().getPath().equals("/missing") ? 404 : 200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterEach
	void stop() {
		server.stop(0);
		// Clears the thread's transaction even when a test fails midway, so no context is carried
		// into the next test.
		TraceContextManager.end();
	}

	@Test
	void directModeRecordsTheCall() {
		RestOperations rest = (RestOperations) (Object) new RestTemplate();
		TraceContext ctx = TraceContextManager.start("/tx");
		assertEquals("ok", rest.getForObject(base + "/items/{id}", String.class, 7));
		HttpcContext call = (HttpcContext) ctx.profile.get(0);
		assertEquals("/items/{id}", call.spec.url);
		assertEquals("7", call.spec.parameter);
		assertEquals(server.getAddress().getPort(), call.spec.port);
		assertEquals(200, call.status);
		// The traceparent's last-but-one field is the step id as 16 hex digits, so step 0x1a would
		// end the header with "-000000000000001a-01".
		assertTrue(traceparents.get(0).endsWith(String.format("-%016x-01", call.spec.stepId)));

		assertThrows(HttpClientErrorException.class, () -> rest.getForObject(base + "/missing", String.class));
		// The failed call still lands in the profile, at index 1, with the exception RestTemplate
		// threw for the 404.
		assertTrue(((HttpcContext) ctx.profile.get(1)).error instanceof HttpClientErrorException);

		TraceContextManager.end();
		assertEquals("ok", rest.getForObject(base + "/", String.class));
		// Index 2 is the third request, made after end(), so it went out with no traceparent, and
		// the profile stays at the two earlier calls.
		assertNull(traceparents.get(2));
		assertEquals(2, ctx.profile.size());
	}

	@Test
	void interceptorModeRegistersOnceAndRecordsEachCall() {
		WeaveConf.trace_resttemplate_interceptor_enabled = true;
		WeaveConf.trace_resttemplate_query_string_enabled = true;
		try {
			Object template = new RestTemplate();
			TraceContext ctx = TraceContextManager.start("/tx");
			((RestOperations) template).getForObject(base + "/a?q=1", String.class);
			((RestOperations) template).getForObject(base + "/b", String.class);
			// Two calls on one template leave exactly one interceptor, so registration must not
			// repeat per call.
			assertEquals(1, ((InterceptingHttpAccessor) template).getInterceptors().size());
			assertEquals("/a?q=1", ((HttpcContext) ctx.profile.get(0)).spec.url);
			assertEquals("/b", ((HttpcContext) ctx.profile.get(1)).spec.url);
			assertNotNull(traceparents.get(1));

			// With the server stopped the next call cannot connect, so RestTemplate throws
			// ResourceAccessException and no HTTP status exists to record.
			server.stop(0);
			assertThrows(ResourceAccessException.class,
					() -> ((RestOperations) template).getForObject(base + "/c", String.class));
			HttpcContext failed = (HttpcContext) ctx.profile.get(2);
			assertEquals(0, failed.status);
			assertNotNull(failed.error);
		} finally {
			// The flags are static and shared by every test in the run, so they are reset even
			// when an assertion fails.
			WeaveConf.trace_resttemplate_interceptor_enabled = false;
			WeaveConf.trace_resttemplate_query_string_enabled = false;
		}
	}
}
