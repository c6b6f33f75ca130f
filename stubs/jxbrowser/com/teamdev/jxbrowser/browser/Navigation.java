// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.callback.InjectJsCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.download.DownloadTarget;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.callback.StartNavigationCallback;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFailed;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.navigation.event.NavigationStarted;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

public final class Navigation extends Observable {
	private final Browser browser;

	Navigation(Browser browser) {
		this.browser = browser;
	}

	/** Loads the URL at once: fetched through the engine's proxy, or taken from its cache. */
	public void loadUrl(String url) {
		// Everything below runs on the caller's thread before loadUrl returns, unlike JxBrowser,
		// where loadUrl returns without waiting for the load.
		fire(new NavigationStarted(url));
		StartNavigationCallback start = callback(StartNavigationCallback.class);
		if (start != null && start.on(new StartNavigationCallback.Params(url)) == StartNavigationCallback.Response.ignore()) {
			return;
		}
		browser.url = url;
		Engine engine = browser.engine();
		byte[] body = engine.httpCache().get(url);
		try {
			if (body == null) {
				URLConnection connection = engine.proxy().open(new URL(url));
				String disposition = connection.getHeaderField("Content-Disposition");
				try (InputStream in = connection.getInputStream()) {
					body = in.readAllBytes();
				}
				if (disposition != null && disposition.toLowerCase().startsWith("attachment")) {
					download(url, disposition, body);
					return;
				}
				// Every non-attachment body is cached by URL whatever the response headers say,
				// unlike a browser cache, which follows Cache-Control.
				engine.httpCache().put(url, body);
			}
		} catch (IOException e) {
			fire(new FrameLoadFailed(e.toString()));
			load(new Frame(browser, ""));
			return;
		}
		Frame frame = new Frame(browser, new String(body, StandardCharsets.UTF_8));
		load(frame);
		fire(new FrameLoadFinished(frame));
	}

	private void load(Frame frame) {
		browser.frame = frame;
		InjectJsCallback inject = browser.callback(InjectJsCallback.class);
		if (inject != null) {
			inject.on(new InjectJsCallback.Params(frame));
		}
	}

	private void download(String url, String disposition, byte[] body) throws IOException {
		int name = disposition.indexOf("filename=");
		String fileName = name >= 0 ? disposition.substring(name + 9).replace("\"", "").trim() : url.substring(url.lastIndexOf('/') + 1);
		Download download = new Download(new DownloadTarget(fileName));
		browser.engine().downloads().list().add(download);
		StartDownloadCallback callback = browser.callback(StartDownloadCallback.class);
		StartDownloadCallback.Action tell = new StartDownloadCallback.Action();
		if (callback != null) {
			callback.on(new StartDownloadCallback.Params(download), tell);
		}
		if (tell.path() != null) {
			download.save(tell.path(), body);
		}
	}
}
