// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.net.proxy;

import java.net.InetSocketAddress;
import java.net.URL;

/** Rules as "http=host:port;https=host:port": the rule for the URL's scheme, as an HTTP proxy. */
public final class CustomProxyConfig implements ProxyConfig {
	private final String proxyRules;
	private final String bypassRules;

	private CustomProxyConfig(String proxyRules, String bypassRules) {
		this.proxyRules = proxyRules;
		this.bypassRules = bypassRules;
	}

	public static CustomProxyConfig newInstance(String proxyRules, String bypassRules) {
		return new CustomProxyConfig(proxyRules, bypassRules);
	}

	@Override
	public java.net.Proxy select(URL url) {
		for (String rule : proxyRules.split(";")) {
			if (rule.startsWith(url.getProtocol() + "=")) {
				String hostPort = rule.substring(rule.indexOf('=') + 1);
				int colon = hostPort.lastIndexOf(':');
				return new java.net.Proxy(java.net.Proxy.Type.HTTP, new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))));
			}
		}
		return java.net.Proxy.NO_PROXY;
	}
}
