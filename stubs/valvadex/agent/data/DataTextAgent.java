// Stand-in for the valvadex agent (the host that loads this module): text dictionary, hash -> text.
package valvadex.agent.data;

import java.util.concurrent.ConcurrentHashMap;

public class DataTextAgent extends ConcurrentHashMap<Integer, String> {
	public static final DataTextAgent MESSAGE = new DataTextAgent();

	public void add(int hash, String text) {
		put(hash, text);
	}
}
