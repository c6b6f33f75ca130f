// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.print;

import com.teamdev.jxbrowser.event.Observable;

public final class PrintJob<T> extends Observable {
	private final T settings;

	public PrintJob(T settings) {
		this.settings = settings;
	}

	public T settings() {
		return settings;
	}
}
