/*
 * Adapts a reactor-netty server request to the agent's Request interface. The constructor splits
 * the query string off the raw URI and parses it once into a parameter map, which the parameter
 * getters then read. Headers, method and remote address are read directly from the underlying
 * request. Attributes are not supported, and the attribute and encoding setters do nothing.
 */
package valvadex.http.reactor;

import java.net.InetSocketAddress;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import reactor.netty.http.server.HttpServerRequest;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.EmptyEnumeration;
import valvadex.agent.api.util.IteratorEnumeration;

/**
 * Request implementation backed by a reactor-netty {@link HttpServerRequest}.
 */
public class RequestReact implements Request {
	HttpServerRequest req;
	String queryString;
	Map<String, String> parameters;
	/**
	 * This counter is shared by all instances and limits logged query-parsing failures to ten;
	 * after that, parsing errors are dropped silently.
	 */
	static int cnt = 10;

	public RequestReact(HttpServerRequest req) {
		this.req = req;
		String uri = this.req.uri();
		int qi = uri.indexOf("?");
		this.queryString = null;
		// Only a '?' after the first character starts a query; for example "/a?x=1" gives "x=1".
		if (qi > 0) {
			queryString = uri.substring(qi + 1);
		}
		try {
			if (this.queryString != null && (this.parameters == null || this.parameters.size() == 0)) {
				Map<String, String> parameters = new HashMap<String, String>();

				// single pass over the query string, splitting on '&' and '='
				char[] chars = this.queryString.toCharArray();
				StringBuilder sb = new StringBuilder();
				boolean isKey = true;
				String key = null;
				String val = null;
				// Separators alternate between ending a key and ending a value. For "a=1&b=2": '='
				// makes key "a", '&' stores a=1, '=' makes key "b", and the tail "2" is stored
				// after the loop.
				for (int j = 0; j < chars.length; j++) {
					switch (chars[j])
					{
					case '&':
					case '=':
						if (isKey) {
							key = sb.toString();
							sb = new StringBuilder();
						} else {
							val= sb.toString();
							sb = new StringBuilder();
		
							parameters.put(key, val);
						}
						isKey = !isKey;
						break;
					default:
						sb.append(chars[j]);
						
					}
					
				}
				if (sb.toString() != null) {
					val= sb.toString();
						
					// A trailing key with no '=' (for example "flag") leaves isKey true and is not
					// stored.
					if (!isKey && key != null && val != null)
						parameters.put(key, val);
					
				}
				
				this.parameters = parameters;
			}
		}
		catch (Throwable t) {
			if (cnt-- > 0) {
				Logger.println("Spring Boot 2", "queryString parsing error", t);
			}

		}
	}

	public Enumeration getHeaderNames() {
		Set<String> names = req.requestHeaders().names();
		return new IteratorEnumeration(names.iterator());
	}

	public Enumeration getParameterNames() {
		if (parameters == null)
			return new EmptyEnumeration();
		else
			return new IteratorEnumeration(parameters.keySet().iterator());
	}

	public String getHeader(String key) {
		return req.requestHeaders().get(key);
	}

	public String getParameter(String key) {
		if (parameters != null) {
			return parameters.get(key);
		}
		return null;
	}

	public String getRequestURI() {
		try {
			// The result of path() is prefixed with '/'; if reading it throws, the path is cut
			// from the raw URI instead.
			return new StringBuilder().append("/").append(req.path()).toString();
		}
		catch (Throwable t) {
			return safePath();
		}
	}

	public StringBuffer getRequestURL() {
		try {
			return new StringBuffer(new StringBuilder().append("/").append(req.path()).toString());
		}
		catch (Throwable t) {
			return new StringBuffer(safePath());
		}
	}

	/**
	 * Derives the request path from the raw URI by dropping the query
	 * string.
	 */
	private String safePath() {
		// For example "api/x?y=1" becomes "/api/x", and a null or empty path becomes "/".
		String uri = req.uri();
		if (uri == null)
			return "/";
		int q = uri.indexOf('?');
		String path = q >= 0 ? uri.substring(0, q) : uri;
		if (path.isEmpty())
			return "/";
		if (path.charAt(0) != '/')
			path = "/" + path;
		return path;
	}

	public String getMethod() {
		return req.method().name();
	}

	public String getQueryString() {
		return this.queryString;
	}
	public void setCharacterEncoding(String enc) {
		
	}

	public String getContentType() {
		return getHeader("Content-Type");
	}

	public boolean isSupportAttr() {
		return false;
	}

	public Object getAttribute(String key) {
		return null;
	}

	public void setAttribute(String key, Object value) {

	}

	public String getRemoteAddr() {
		InetSocketAddress addr = req.remoteAddress();
		return addr == null ? "0.0.0.0" : addr.getAddress().getHostAddress();
	}
}
