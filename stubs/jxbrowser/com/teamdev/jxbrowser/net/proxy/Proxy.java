// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.net.proxy;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/** The engine's proxy settings; without a config the system's settings apply. */
public final class Proxy {
	private ProxyConfig config = AutoDetectProxyConfig.newInstance();

	public void config(ProxyConfig config) {
		this.config = config;
	}

	public URLConnection open(URL url) throws IOException {
		URLConnection connection = url.openConnection(config.select(url));
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		return connection;
	}
}
