// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.net.proxy;

import java.net.URL;

public final class DirectProxyConfig implements ProxyConfig {

	public static DirectProxyConfig newInstance() {
		return new DirectProxyConfig();
	}

	@Override
	public java.net.Proxy select(URL url) {
		return java.net.Proxy.NO_PROXY;
	}
}
