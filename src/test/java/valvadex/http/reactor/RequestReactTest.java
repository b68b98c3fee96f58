/*
 * Checks how RequestReact reads a live reactor-netty request: the handler writes what it read into
 * the response body, and the client compares that text. With a=1 and a=3 both sent, getParameter
 * gives the last value 3, and the names count each key once, giving 2 for a and b. The raw query
 * string is kept as sent. An empty x= gives an empty string rather than null, while a missing key
 * gives null.
 */
package valvadex.http.reactor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.client.HttpClient;
import reactor.netty.http.server.HttpServer;

class RequestReactTest {

	@Test
	void readsAServerRequest() {
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
			RequestReact r = new RequestReact(req);
			return res.sendString(Mono.just(r.getMethod() + " " + r.getRequestURI() + " " + r.getQueryString() + " a="
					+ r.getParameter("a") + " b=" + r.getParameter("b") + " x=[" + r.getParameter("x") + "] "
					+ Collections.list(r.getParameterNames()).size() + " " + r.getHeader("X-Test") + " "
					+ r.getRemoteAddr()));
		}).bindNow();
		try {
			HttpClient client = HttpClient.create().baseUrl("http://127.0.0.1:" + server.port())
					.headers(h -> h.add("X-Test", "t1"));
			assertEquals("GET /api/x a=1&b=2&a=3 a=3 b=2 x=[null] 2 t1 127.0.0.1",
					client.get().uri("/api/x?a=1&b=2&a=3").responseContent().aggregate().asString().block());
			assertEquals("GET /y x= a=null b=null x=[] 1 t1 127.0.0.1",
					client.get().uri("/y?x=").responseContent().aggregate().asString().block());
		} finally {
			server.disposeNow();
		}
	}
}
