// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.frame.Frame;

public interface InjectJsCallback {
	Response on(Params params);

	record Params(Frame frame) {
	}

	enum Response {
		PROCEED;

		public static Response proceed() {
			return PROCEED;
		}
	}
}
