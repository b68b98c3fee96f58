/*
 * Tests how KafkaProfile carries trace ids through Kafka record headers. Headers written under a
 * producer transaction give a consumer context the producer's mtid, step id, POID and URL, and,
 * with header tracing on, a message step listing the headers. A foreign W3C traceparent alone
 * still yields the mtid and caller step. createId follows the sampling rate.
 */
package valvadex.spring2_1;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.apache.kafka.common.header.internals.RecordHeaders;
import org.junit.jupiter.api.Test;

import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;

// Runs with mtrace_enabled=true (pom.xml).
class KafkaProfileTest {

	@Test
	void sentHeadersGiveTheConsumerTheProducersIds() {
		RecordHeaders headers = new RecordHeaders();
		TraceContext producer = TraceContextManager.start("/producer");
		long stepId = KafkaProfile.sendKafkaHeader(headers);
		// The producer transaction ends before the consumer side runs, and the consumer context
		// below is built directly rather than started on the thread.
		TraceContextManager.end();
		char[] big = new char[1500];
		Arrays.fill(big, 'v');
		headers.add("big", new String(big).getBytes());
		headers.add("secret", "s".getBytes());
		// The ignore set is static, so the key is added just for this test and removed in finally;
		// its value must show as "#".
		ConfTrace.trace_http_header_ignore_keys.add("secret");
		// The property is cleared afterwards, so the other test runs with header tracing off and
		// expects an empty profile.
		System.setProperty("trace_kafka_header_enabled", "true");
		try {
			TraceContext consumer = new TraceContext("/consumer");
			KafkaProfile.recvKafkaHeader(consumer, "t", headers);
			assertNotEquals(0, producer.mtid);
			assertNotEquals(0, stepId);
			assertEquals(producer.mtid, consumer.mtid);
			assertEquals(stepId, consumer.mcaller_stepId);
			assertEquals(TraceContext.transferPOID(), consumer.mcaller_poid);
			assertEquals("/producer", consumer.mcaller_url);
			String desc = ((MessageStep) consumer.profile.get(0)).desc;
			assertTrue(desc.contains("secret=#\n"), desc);
			// The 1500-character value appears cut to its first 1024 characters.
			assertTrue(desc.contains("big=" + new String(big, 0, 1024) + "\n"), desc);
			assertTrue(desc.contains(ConfMTrace._trace_mtrace_traceparent_key + "=00-"), desc);
		} finally {
			System.clearProperty("trace_kafka_header_enabled");
			ConfTrace.trace_http_header_ignore_keys.remove("secret");
		}
	}

	@Test
	void aForeignTraceparentAloneGivesMtidAndCallerStep() {
		RecordHeaders headers = new RecordHeaders();
		headers.add("traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01".getBytes());
		TraceContext ctx = new TraceContext("/consumer");
		KafkaProfile.recvKafkaHeader(ctx, "t", headers);
		// The mtid is the trace id's low 16 hex digits, 8448eb211c80319c, so the high half
		// 0af7651916cd43dd is dropped; the parent id b7ad6b7169203331 becomes the caller step.
		assertEquals(0x8448eb211c80319cL, ctx.mtid);
		assertEquals(0xb7ad6b7169203331L, ctx.mcaller_stepId);
		assertTrue(ctx.profile.isEmpty());
	}

	@Test
	void createIdFollowsRateAndAlltx() {
		int rate = ConfMTrace.mtrace_rate;
		try {
			// Rate 0 must give id 0 even with all transactions enabled; with rate 1 and alltx on,
			// an id is given.
			ConfMTrace.mtrace_rate = 0;
			ConfMTrace.mtrace_alltx_enabled = true;
			assertEquals(0, KafkaProfile.createId());
			ConfMTrace.mtrace_rate = 1;
			assertNotEquals(0, KafkaProfile.createId());
		} finally {
			// Restores the static settings so later tests see the configured rate and alltx off.
			ConfMTrace.mtrace_rate = rate;
			ConfMTrace.mtrace_alltx_enabled = false;
		}
	}
}
