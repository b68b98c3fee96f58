// Stand-in for the valvadex agent (the host that loads this module): an enumeration of nothing.
package valvadex.agent.api.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class EmptyEnumeration implements Enumeration<Object> {
	public boolean hasMoreElements() {
		return false;
	}

	public Object nextElement() {
		throw new NoSuchElementException();
	}
}
