// The module's start: does the host's part (transactions, an HTTP server, a Kafka record) under the
// stand-in agent and prints what the module recorded. Run it as the README says.
package valvadex.example;

import java.util.Collections;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.http.client.support.InterceptingHttpAccessor;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Mono;
import reactor.netty.DisposableServer;
import reactor.netty.http.server.HttpServer;
import valvadex.agent.api.trace.Request;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.lang.step.MessageStep;
import valvadex.spring2_1.KafkaProfile;
import valvadex.spring2_1.WeaveConf;

public class Example {
	/**
	 * Runs a local HTTP server, makes RestTemplate calls inside transactions in two modes, then
	 * passes trace headers through a Kafka record from a producer transaction to a consumer one,
	 * printing each transaction's profile.
	 */
	public static void main(String[] args) {
		// J5: each request is read through RequestReact and answered with what it read.
		DisposableServer server = HttpServer.create().host("127.0.0.1").port(0).handle((req, res) -> {
			// Reading through RequestReact rather than reactor-netty's own accessors shows what
			// the module extracts from a server request.
			Request r = new RequestReact(req);
			String read = r.getMethod() + " " + r.getRequestURI() + " params="
					+ Collections.list(r.getParameterNames()) + " a=" + r.getParameter("a") + " from "
					+ r.getRemoteAddr() + " traceparent=" + r.getHeader("traceparent");
			System.out.println("server read: " + read);
			// /missing answers 404 with no body, which makes the J1 call to it throw; any other
			// path gets the read line back.
			return r.getRequestURI().equals("/missing") ? res.status(404).send() : res.sendString(Mono.just(read));
		}).bindNow();
		// Port 0 lets the system choose a free port, so the base URL is built from the port
		// actually bound.
		String base = "http://127.0.0.1:" + server.port();

		System.out.println("== J1 RestTemplate, direct mode");
		TraceContextManager.start("/example/direct");
		RestOperations rest = (RestOperations) (Object) new RestTemplate();
		// RestTemplate fills {id} and {a} from the trailing arguments in order, so the server sees
		// /items/7?a=x.
		rest.getForObject(base + "/items/{id}?a={a}", String.class, 7, "x");
		// RestTemplate's default error handling throws on the 404, so the call must be caught for
		// the run to go on.
		try {
			rest.getForObject(base + "/missing", String.class);
		} catch (RestClientException e) {
			System.out.println("caller got: " + e);
		}
		// end() detaches the context from the thread and returns it, so the profile printed holds
		// what both calls recorded.
		print(TraceContextManager.end());

		System.out.println("== J2 RestTemplate, interceptor mode");
		// The flags are set before the next RestTemplate is built and stay set for the rest of the
		// run.
		WeaveConf.trace_resttemplate_interceptor_enabled = true;
		WeaveConf.trace_resttemplate_query_string_enabled = true;
		TraceContextManager.start("/example/interceptor");
		Object template = new RestTemplate();
		((RestOperations) template).getForObject(base + "/first?a=1", String.class);
		((RestOperations) template).getForObject(base + "/second?a=2&b=3", String.class);
		// After two calls on one template this counts its interceptors; registration is expected
		// once per template, not per call.
		int interceptors = ((InterceptingHttpAccessor) template).getInterceptors().size();
		System.out.println("interceptors registered: " + interceptors);
		print(TraceContextManager.end());
		// The Kafka part needs no HTTP server, so it is shut down here.
		server.disposeNow();

		System.out.println("== J4 Kafka produce, J3 Kafka consume");
		ProducerRecord<String, String> record = new ProducerRecord<String, String>("orders", "key", "value");
		TraceContext producer = TraceContextManager.start("/example/producer");
		// The headers are written while the producer context is current; the returned step id is
		// what the consumer later sees as its caller step.
		long stepId = KafkaProfile.sendKafkaHeader(record.headers());
		// Each start replaces the thread's current context, so the producer is ended before the
		// consumer begins.
		TraceContextManager.end();
		for (Header h : record.headers())
			System.out.println("header " + h.key() + ": " + new String(h.value()));
		TraceContext consumer = TraceContextManager.start("/example/consumer");
		// The consumer context is passed in explicitly, and its ids and caller fields are filled
		// from the record's headers.
		KafkaProfile.recvKafkaHeader(consumer, record.topic(), record.headers());
		TraceContextManager.end();
		// Ids print in hex; the consumer's mtid should match the producer's, and its caller step
		// should match stepId.
		System.out.printf("producer mtid=%x step=%x; consumer mtid=%x caller step=%x caller=%s%n", producer.mtid,
				stepId, consumer.mtid, consumer.mcaller_stepId, consumer.mcaller_url);
		print(consumer);
	}

	/**
	 * MessageStep entries print as the dictionary text for their hash followed by their desc;
	 * other entries, such as HTTP calls, print by toString.
	 */
	static void print(TraceContext ctx) {
		for (Object step : ctx.profile)
			System.out.println(ctx.serviceName + " recorded: " + (step instanceof MessageStep
					? DataTextAgent.MESSAGE.get(((MessageStep) step).hash) + "\n" + ((MessageStep) step).desc
					: step));
	}
}
