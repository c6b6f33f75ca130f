// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser.callback;

public interface CreatePopupCallback {
	Response on(Params params);

	record Params(String targetUrl) {
	}

	enum Response {
		CREATE, SUPPRESS;

		public static Response create() {
			return CREATE;
		}
	}
}
