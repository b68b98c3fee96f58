// Stand-in for the valvadex agent (the host that loads this module): gives a transaction its mtid.
package valvadex.agent.trace;

import valvadex.agent.conf.ConfMTrace;
import valvadex.util.KeyGen;

public class TraceHttpc {
	// Once per context; sampled by mtrace_rate unless all transactions are traced.
	public static void setRatedMtraceKey(TraceContext ctx) {
		if (ctx.mtid_build_checked)
			return;
		ctx.mtid_build_checked = true;
		long id = KeyGen.next();
		if (ConfMTrace.mtrace_rate > 0
				&& (ConfMTrace.mtrace_alltx_enabled || Math.abs((id / 100) % 100) < ConfMTrace.mtrace_rate))
			ctx.mtid = id;
	}
}
