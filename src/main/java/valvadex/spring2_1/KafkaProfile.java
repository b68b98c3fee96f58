/*
 * Carries distributed-trace data across Kafka records. On receive, recvKafkaHeader decodes the
 * record headers into a string map and, if enabled, records them as a KAFKA-HEADERS message step
 * in the context's profile. When mtrace is on, recvMtrace then applies the traceparent, caller
 * POID, caller transaction and spec headers to the context, and assigns an mtid if none was set.
 * On send, sendKafkaHeader writes the matching headers as bytes from the thread's local context
 * and returns the caller step id it used. createId decides, by the configured rate, whether a new
 * transaction gets a nonzero mtid.
 */
package valvadex.spring2_1;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.common.header.Headers;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.MTraceHelper;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.StringUtil;

public class KafkaProfile {

	/**
	 * A shared budget for logging traceparent parsing failures; it is checked with a
	 * post-decrement against zero, so at most 31 failures are logged.
	 */
	static int mtraceErrorCount = 30;

	public static void recvKafkaHeader(TraceContext ctx, String topic, Headers headers) {
		if (ctx == null)
			return;
		Configure conf = Configure.getInstance();

		boolean trace_kafka_header_enabled = conf.getBoolean("trace_kafka_header_enabled", false);
		// Both features read the decoded header map, so when neither is enabled the headers are
		// not decoded at all.
		if (trace_kafka_header_enabled == false && ConfMTrace.mtrace_enabled == false) {
			return;
		}

		final Map<String, String> mapHeader = new HashMap<String, String>();
		if (headers != null) {
			headers.forEach(h -> {
				int len = 0;
				try {
					byte[] b = h.value();
					if (b == null) {
						mapHeader.put(h.key(), "null");
					} else {
						len = b.length;
						// Values over 1024 bytes keep only their first 1024 bytes, decoded with
						// the platform default charset, so a multibyte character may be cut. A
						// null value is stored as the text "null", and a decoding failure is
						// stored as, for example, "byte[12]".
						if (len > 1024)
							mapHeader.put(h.key(), new String(b, 0, 1024));
						else
							mapHeader.put(h.key(), new String(b));
					}

				} catch (Exception e) {
					mapHeader.put(h.key(), new StringBuilder("byte[").append(len).append("]").toString());
				}
			});
		}

		// The step starts at the context's elapsed time and lists one key=value line per header;
		// keys found in trace_http_header_ignore_keys have their values masked as "#".
		if (trace_kafka_header_enabled) {
			int start_time = (int) ctx.getElapsedTime();
			int hash = HashUtil.hash("KAFKA-HEADERS");
			DataTextAgent.MESSAGE.add(hash, "KAFKA-HEADERS");

			MessageStep step = new MessageStep();

			step.hash = hash;
			step.start_time = start_time;
			StringBuilder vb = new StringBuilder();

			for (String key : mapHeader.keySet()) {
				vb.append(key).append("=");
				if (ConfTrace.trace_http_header_ignore_keys.hasKey(key)) {
					vb.append("#\n");
				} else {
					vb.append(StringUtil.limiting(mapHeader.get(key), 1024)).append("\n");
				}

			}
			step.desc = vb.toString();

			ctx.profile.add(step);
		}
		if (ConfMTrace.mtrace_enabled) {
			try {
				// Failures here are logged and do not propagate out of the receive path.
				recvMtrace(ctx, mapHeader);
			} catch (Throwable t) {
				Logger.println("KafkaMTrace", 10, t);
			}

		}
	}

	private static void recvMtrace(TraceContext ctx, final Map<String, String> mapHeader) {
		String traceparent = mapHeader.get(ConfMTrace._trace_mtrace_traceparent_key);
		boolean hasTraceparentKey = false;
		long traceparentStepId = 0;
		long traceparentMtid = 0;
		if (traceparent != null) {
			hasTraceparentKey = true;
			// A traceparent has four dash-separated fields: version, trace id, parent id and
			// flags. The last 16 hex digits of the trace id become the mtid, and the parent id,
			// read as an unsigned 64-bit hex value, becomes the caller step id.
			String[] parts = traceparent.trim().split("-");
			if (parts.length >= 4) {
				String mcallerTraceIdValue = parts[1];
				ctx.mcallerTraceparentValue = mcallerTraceIdValue;
				try {
					String mtidHex = mcallerTraceIdValue.substring(16);
					traceparentMtid = Long.parseUnsignedLong(mtidHex, 16);
					ctx.mtid = traceparentMtid;
					// Only a nonzero mtid marks the context as checked, so a zero mtid still lets
					// createId run at the end.
					if (ctx.mtid != 0) {
						ctx.mtid_build_checked = true;
					}
				} catch (Throwable e) {
					if (mtraceErrorCount-- >= 0) {
						Logger.println("traceparent", e);
					}
				}

				try {
					traceparentStepId = Long.parseUnsignedLong(parts[2], 16);
					ctx.mcaller_stepId = traceparentStepId;
				} catch (Throwable e) {
					if (mtraceErrorCount-- >= 0) {
						Logger.println("traceparent", e);
					}
				}
			}
		}
		boolean hasCallerTx = false;
		String poid = mapHeader.get(ConfMTrace._trace_mtrace_poid_key);
		// Caller transaction and spec headers are read only when a POID header is present.
		if (poid != null) {
			ctx.setCallerPOID(poid);
			if (ConfMTrace.mtid_mtrace_enabled) {
				String callerTx = mapHeader.get(ConfMTrace._trace_mtrace_caller_key);
				if (callerTx != null) {
					ctx.setTransferMTID_CALLERTX(callerTx);
					hasCallerTx = true;
				}
			}
			if (ConfMTrace.stat_mtrace_enabled) {
				String val = mapHeader.get(ConfMTrace._trace_mtrace_spec_key1);
				if (val != null && val.length() > 0) {
					ctx.setTransferSPEC_URL1(val);
				}
			}
		}

		// This runs whenever a traceparent header arrived, even one that failed to parse, in which
		// case the ids passed are 0.
		if (hasTraceparentKey) {
			MTraceHelper.applyTraceparentCaller(ctx, traceparentStepId, traceparentMtid);
		}

		if (ConfMTrace._custom_trace_header_enabled) {
			MTraceHelper.applyCustomTrace(ctx, mapHeader.get(ConfMTrace.custom_trace_header_key), hasCallerTx,
					traceparentMtid);
		}
		// A context that still has no checked mtid gets a fresh one here, which may be 0 when
		// sampling rejects it.
		if (ctx.mtid_build_checked == false) {
			ctx.mtid = createId();
			ctx.mtid_build_checked = true;
		}
	}

	/**
	 * Returns 0 when the rate is 0 or less. Otherwise every id is kept if all transactions are
	 * traced. If not, the hundreds and thousands digits pick a bucket from 0 to 99: next=123456
	 * gives 123456/100=1234, then 1234%100=34, so the id is kept only when mtrace_rate exceeds 34.
	 * Math.abs keeps the bucket non-negative for negative ids.
	 */
	static long createId() {
		if (ConfMTrace.mtrace_rate <= 0)
			return 0;

		if (ConfMTrace.mtrace_alltx_enabled) {
			return KeyGen.next();
		} else {
			long next = KeyGen.next();
			if (Math.abs((next / 100) % 100) < ConfMTrace.mtrace_rate)
				return next;
			else
				return 0;
		}
	}

	public static long sendKafkaHeader(Headers headers) {
		long stepId = 0;
		try {
			if (ConfMTrace.mtrace_enabled) {
				TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					TraceHttpc.setRatedMtraceKey(ctx);
					headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID().getBytes());
					if (ConfMTrace.stat_mtrace_enabled) {
						headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1().getBytes());
					}

					// A step id is allocated only when the caller header is written; otherwise 0
					// is passed to the traceparent builder and returned.
					if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
						stepId = TraceContext.getNextCallerStepId();
						headers.add(ConfMTrace._trace_mtrace_caller_key,
								ctx.transferMTID_CALLERTX(stepId).getBytes());
					}
					if (ConfMTrace.mtrace_traceparent_enabled) {
						String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
						if (traceparent != null) {
							headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent.getBytes());
						}
					}
				}
			}
		} catch (Throwable e) {
			Logger.println("A134", 10, e);
		}

		// A return of 0 tells the caller that no step id was allocated.
		return stepId;
	}
}
