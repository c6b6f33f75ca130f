// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.net.proxy;

import java.net.URL;

public interface ProxyConfig {
	/** The proxy that a request for this URL goes through. */
	java.net.Proxy select(URL url);
}
