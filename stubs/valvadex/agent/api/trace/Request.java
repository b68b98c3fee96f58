// Stand-in for the valvadex agent (the host that loads this module): a server request as the agent reads it.
package valvadex.agent.api.trace;

import java.util.Enumeration;

public interface Request {
	Enumeration getHeaderNames();

	Enumeration getParameterNames();

	String getHeader(String key);

	String getParameter(String key);

	String getRequestURI();

	StringBuffer getRequestURL();

	String getMethod();

	String getQueryString();

	void setCharacterEncoding(String enc);

	String getContentType();

	boolean isSupportAttr();

	Object getAttribute(String key);

	void setAttribute(String key, Object value);

	String getRemoteAddr();
}
