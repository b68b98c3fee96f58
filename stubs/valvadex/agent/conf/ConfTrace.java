// Stand-in for the valvadex agent (the host that loads this module): trace settings, read once.
package valvadex.agent.conf;

import java.util.Arrays;
import java.util.HashSet;

import valvadex.agent.Configure;

public class ConfTrace {
	public static KeySet trace_http_header_ignore_keys = new KeySet(
			Configure.getInstance().getValue("trace_http_header_ignore_keys", ""));

	public static class KeySet extends HashSet<String> {
		KeySet(String keys) {
			super(Arrays.asList(keys.split(",")));
			remove("");
		}

		public boolean hasKey(String key) {
			return contains(key);
		}
	}
}
