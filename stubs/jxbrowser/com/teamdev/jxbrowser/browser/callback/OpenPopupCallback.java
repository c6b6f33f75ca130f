// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.browser.Browser;

public interface OpenPopupCallback {
	Response on(Params params);

	record Params(Browser popupBrowser) {
	}

	enum Response {
		PROCEED;

		public static Response proceed() {
			return PROCEED;
		}
	}
}
