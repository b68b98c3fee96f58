// Stand-in for the valvadex agent (the host that loads this module): its logger.
package valvadex.agent;

import java.util.Arrays;

public class Logger {
	public static void println(Object... args) {
		System.err.println("VALVADEX " + Arrays.toString(args));
	}
}
