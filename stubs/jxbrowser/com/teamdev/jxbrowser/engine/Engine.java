// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.net.proxy.Proxy;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Engine {
	private final EngineOptions options;
	private final Proxy proxy = new Proxy();
	private final HttpCache httpCache = new HttpCache();
	private final Downloads downloads = new Downloads();

	private Engine(EngineOptions options) {
		this.options = options;
	}

	/**
	 * Only stores the options and starts no Chromium process, unlike JxBrowser, whose newInstance
	 * launches one before any browser can be made.
	 */
	public static Engine newInstance(EngineOptions options) {
		return new Engine(options);
	}

	/** The stand-in runs no native browser process, so closing releases nothing. */
	public void close() {
	}

	public Proxy proxy() {
		return proxy;
	}

	public Browser newBrowser() {
		return new Browser(this);
	}

	public HttpCache httpCache() {
		return httpCache;
	}

	public Downloads downloads() {
		return downloads;
	}

	/** The bodies of the pages fetched, by URL. */
	public static final class HttpCache {
		private final Map<String, byte[]> pages = new ConcurrentHashMap<>();

		public byte[] get(String url) {
			return pages.get(url);
		}

		public void put(String url, byte[] body) {
			pages.put(url, body);
		}

		public CompletableFuture<Void> clear() {
			pages.clear();
			return CompletableFuture.completedFuture(null);
		}
	}

	public static final class Downloads {
		private final List<Download> started = new CopyOnWriteArrayList<>();

		public List<Download> list() {
			return started;
		}
	}
}
