// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.event.BrowserClosed;
import com.teamdev.jxbrowser.engine.Engine;
import com.teamdev.jxbrowser.event.Observable;
import com.teamdev.jxbrowser.frame.Frame;

import java.util.Optional;

public final class Browser extends Observable {
	private final Engine engine;
	private final Navigation navigation = new Navigation(this);
	volatile String url = "";
	volatile Frame frame;
	private boolean closed;

	public Browser(Engine engine) {
		this.engine = engine;
	}

	public Engine engine() {
		return engine;
	}

	public Navigation navigation() {
		return navigation;
	}

	public String url() {
		return url;
	}

	public Optional<Frame> focusedFrame() {
		return Optional.ofNullable(frame);
	}

	public void close() {
		synchronized (this) {
			if (closed) {
				return;
			}
			closed = true;
		}
		fire(new BrowserClosed());
	}
}
