// Stand-in for the valvadex agent (the host that loads this module): a message step of a profile.
package valvadex.lang.step;

public class MessageStep {
	public int hash;
	public int start_time;
	public String desc;
}
