// Stand-in for the valvadex agent (the host that loads this module): the current transaction per thread.
package valvadex.agent.trace;

public class TraceContextManager {
	private static final ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static TraceContext getLocalContext() {
		return local.get();
	}

	public static TraceContext start(String serviceName) {
		TraceContext ctx = new TraceContext(serviceName);
		local.set(ctx);
		return ctx;
	}

	public static TraceContext end() {
		TraceContext ctx = local.get();
		local.remove();
		return ctx;
	}
}
