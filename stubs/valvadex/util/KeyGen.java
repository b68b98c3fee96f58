// Stand-in for the valvadex agent (the host that loads this module): random ids.
package valvadex.util;

import java.util.concurrent.ThreadLocalRandom;

public class KeyGen {
	public static long next() {
		return ThreadLocalRandom.current().nextLong();
	}
}
