/*
 * Traces an outgoing RestTemplate call in one of two modes, chosen per call by
 * WeaveConf.trace_resttemplate_interceptor_enabled. In interceptor mode it only makes sure a
 * ValvadexRestTemplateInterceptor is registered on this template, and that interceptor does the
 * timing. Otherwise, when the thread has a local trace context, it builds an HttpCallSpec from the
 * URL and the URI variables and wraps both callbacks. The request wrapper writes trace headers
 * through $$transfer and starts the call record, and the response wrapper captures the status. The
 * finally block then closes the record with that status and any RestClientException.
 */
package org.springframework.web.client;

import java.io.IOException;
import java.net.URL;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.lang.Nullable;

import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.TraceHttpc;
import valvadex.lang.ref.INT;
import valvadex.lang.ref.OBJECT;
import valvadex.spring2_1.WeaveConf;
import valvadex.spring2_1.ValvadexRestTemplateInterceptor;
import valvadex.util.StringUtil;

/**
 * The two callbacks are swapped into the parameters, so the original call runs
 * with the traced versions.
 */
@Weaving
public class RestTemplate {

	/**
	 * Registration is tried once per template instance; registerInterceptor also returns early if
	 * a Valvadex interceptor is already in the list.
	 */
	private volatile boolean valvadex_interceptor_added = false;

	@Nullable
	public <T> T execute(
		String url, HttpMethod method, @Nullable RequestCallback requestCallback,
		@Nullable ResponseExtractor<T> responseExtractor, Object... uriVariables)
		throws RestClientException {
		// Mutable holders are used because the anonymous callbacks below can only capture
		// effectively final locals; they carry the call context, status and reason out to the
		// finally block. If the request callback never runs, hctxRef.value stays null and status
		// stays 0.
		final OBJECT<HttpcContext> hctxRef = new OBJECT();
		RestClientException thr = null;
		final INT status = new INT();
		final OBJECT<String> reason = new OBJECT();

		// The mode is read once, so the finally block closes the record in the same mode the try
		// branch used, even if the setting changes during the call.
		boolean interceptorMode = WeaveConf.trace_resttemplate_interceptor_enabled;
		try {
			if (interceptorMode) {
				if (!valvadex_interceptor_added) {
					ValvadexRestTemplateInterceptor.registerInterceptor(this);
					valvadex_interceptor_added = true;
				}
			} else {
				final TraceContext ctx = TraceContextManager.getLocalContext();
				if (ctx != null) {
					final HttpCallSpec spec = new HttpCallSpec();
					spec.driver = "RestTemplate";
					try {
						URL urlObj = new URL(url);
						spec.url = urlObj.getPath();
						if (StringUtil.isEmpty(spec.url)) spec.url = "/";
						spec.host = urlObj.getHost();
						spec.port = urlObj.getPort();
						if (spec.port <= 0) {
							if ("https".equals(urlObj.getProtocol())) {
								spec.port = 443;
							} else {
								spec.port = 80;
							}
						}
					} catch (Exception e) {
						// A malformed URL is still traced, with an empty path and host.
						spec.url = "";
						spec.host = "";
					}

					// URI variables are joined with commas into the parameter field; for variables
					// "a" and 5 it records "a,5".
					if (uriVariables != null && uriVariables.length > 0) {
						StringBuilder sb = new StringBuilder();
						for (int i = 0; i < uriVariables.length; i++) {
							if (i > 0)
								sb.append(",");
							sb.append(uriVariables[i]);
						}
						spec.parameter = sb.toString();
					}
					final RequestCallback requestCallbackOrg = requestCallback;
					requestCallback = new RequestCallback() {
						@Override
						public void doWithRequest(ClientHttpRequest request) throws IOException {
							// Headers are written and the step id is stored in spec before
							// startHttpCall, so the record carries the same step id that is sent
							// to the callee, and all of this happens before the caller's own
							// callback runs.
							spec.stepId = $$transfer(request.getHeaders(), ctx);
							hctxRef.value = TxHttpC.startHttpCall(spec);
							if (requestCallbackOrg != null) {
								requestCallbackOrg.doWithRequest(request);
							}
						}
					};

					final ResponseExtractor<T> responseExtractorOrg = responseExtractor;
					responseExtractor = new ResponseExtractor<T>() {
						@Override
						public T extractData(ClientHttpResponse response) throws IOException {
							try {
								// Any status other than 200 also records the status text; failures
								// while reading the status are ignored so that extraction still
								// runs.
								status.value = response.getStatusCode().value();
								reason.value = status.value == 200 ? null : response.getStatusText();
							} catch (Throwable e) {
							}
							return responseExtractorOrg == null ? null
								: responseExtractorOrg.extractData(response);
						}
					};
				}
			}
			// Hands over to OriginMethod.callRestClientException() with the wrapped callbacks
			// already in the parameters, and returns its value.
			return OriginMethod.callRestClientException();
		} catch (RestClientException e) {
			// The exception is kept so the record is closed with the failure, then rethrown
			// unchanged.
			thr = e;
			throw e;
		} finally {
			if (!interceptorMode) {
				try {
					// Errors while closing the record are swallowed, so tracing never replaces the
					// call's own result or exception.
					TxHttpC.endHttpCall(hctxRef.value, status.value, reason.value, thr);
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * Writes the outgoing trace headers and returns the step id put into them, or 0 when mtrace is
	 * disabled or any step throws. The step id is taken even when no caller header is written, and
	 * it is also passed to the traceparent builder.
	 */
	static long $$transfer(HttpHeaders headers, TraceContext ctx) {
		try {
			if (!ConfMTrace.mtrace_enabled) {
				return 0;
			}
			TraceHttpc.setRatedMtraceKey(ctx);
			headers.add(ConfMTrace._trace_mtrace_poid_key, TraceContext.transferPOID());
			if (ConfMTrace.stat_mtrace_enabled) {
				headers.add(ConfMTrace._trace_mtrace_spec_key1, ctx.transferSPEC_URL1());
			}

			long stepId = TraceContext.getNextCallerStepId();
			// The caller header is added only once this context has a nonzero mtid.
			if (ConfMTrace.mtid_mtrace_enabled && ctx.mtid != 0) {
				headers.add(ConfMTrace._trace_mtrace_caller_key, ctx.transferMTID_CALLERTX(stepId));
			}
			if (ConfMTrace.mtrace_traceparent_enabled) {
				String traceparent = ctx.trasferMTID_TRACEPARENT(stepId);
				if (traceparent != null) {
					headers.add(ConfMTrace._trace_mtrace_traceparent_key, traceparent);
				}
			}
			return stepId;
		} catch (Throwable t) {
		}
		return 0;
	}
}
