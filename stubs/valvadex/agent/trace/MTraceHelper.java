// Stand-in for the valvadex agent (the host that loads this module): applies a caller's trace ids.
package valvadex.agent.trace;

import valvadex.util.HashUtil;

public class MTraceHelper {
	// The traceparent's ids take precedence over the caller header's.
	public static void applyTraceparentCaller(TraceContext ctx, long stepId, long mtid) {
		if (mtid != 0) {
			ctx.mtid = mtid;
			ctx.mtid_build_checked = true;
		}
		if (stepId != 0)
			ctx.mcaller_stepId = stepId;
	}

	// A custom trace value gives the mtid only when the caller gave none.
	public static void applyCustomTrace(TraceContext ctx, String value, boolean hasCallerTx, long traceparentMtid) {
		if (value == null || hasCallerTx || traceparentMtid != 0)
			return;
		ctx.mtid = HashUtil.hash(value);
		ctx.mtid_build_checked = ctx.mtid != 0;
	}
}
