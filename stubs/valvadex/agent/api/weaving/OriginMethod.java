// Stand-in for the valvadex agent (the host that loads this module): the woven method's original body.
package valvadex.agent.api.weaving;

public class OriginMethod {
	// The weaver replaces each call with a call of the original method.
	public static <T> T callRestClientException() {
		throw new IllegalStateException("OriginMethod.callRestClientException() was not woven");
	}
}
