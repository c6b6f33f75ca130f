// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser.callback;

public interface AlertCallback {
	void on(Params params, Action tell);

	record Params(String title, String message) {
	}

	final class Action {
		public void ok() {
		}
	}
}
