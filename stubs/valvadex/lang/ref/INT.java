// Stand-in for the valvadex agent (the host that loads this module): a mutable int.
package valvadex.lang.ref;

public class INT {
	public int value;
}
