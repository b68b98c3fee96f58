// Stand-in for the valvadex agent (the host that loads this module): one outgoing HTTP call.
package valvadex.agent.trace;

import valvadex.agent.api.trace.HttpCallSpec;

public class HttpcContext {
	public TraceContext ctx;
	public HttpCallSpec spec;
	public long start_time;
	public long elapsed;
	public int status;
	public String reason;
	public Throwable error;

	public String toString() {
		return spec.driver + " " + spec.host + ":" + spec.port + spec.url + " param=" + spec.parameter + " step="
				+ Long.toHexString(spec.stepId) + " status=" + status + " reason=" + reason + " error=" + error;
	}
}
