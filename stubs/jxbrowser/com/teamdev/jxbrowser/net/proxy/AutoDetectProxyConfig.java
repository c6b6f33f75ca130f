// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.net.proxy;

import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;

public final class AutoDetectProxyConfig implements ProxyConfig {

	public static AutoDetectProxyConfig newInstance() {
		return new AutoDetectProxyConfig();
	}

	@Override
	public java.net.Proxy select(URL url) {
		try {
			// Asks Java's default ProxySelector, not Chromium's proxy auto-detection as JxBrowser
			// does.
			return ProxySelector.getDefault().select(url.toURI()).get(0);
		} catch (URISyntaxException e) {
			return java.net.Proxy.NO_PROXY;
		}
	}
}
