// Stand-in for the valvadex agent (the host that loads this module): marks a class to merge into its namesake.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
