// Stand-in for the valvadex agent (the host that loads this module): settings from Java system properties.
package valvadex.agent;

public class Configure {
	private static final Configure instance = new Configure();

	public static Configure getInstance() {
		return instance;
	}

	public String getValue(String key, String def) {
		return System.getProperty(key, def);
	}

	public boolean getBoolean(String key, boolean def) {
		return Boolean.parseBoolean(getValue(key, String.valueOf(def)));
	}

	public int getInt(String key, int def) {
		return Integer.parseInt(getValue(key, String.valueOf(def)));
	}
}
