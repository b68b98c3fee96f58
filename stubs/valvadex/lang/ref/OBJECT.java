// Stand-in for the valvadex agent (the host that loads this module): a mutable reference.
package valvadex.lang.ref;

public class OBJECT<T> {
	public T value;
}
