// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.view.swing;

import com.teamdev.jxbrowser.browser.Browser;

import javax.swing.JLabel;

/** Shows the URL of the browser's current page. */
public final class BrowserView extends JLabel {
	private final Browser browser;

	private BrowserView(Browser browser) {
		this.browser = browser;
	}

	public static BrowserView newInstance(Browser browser) {
		return new BrowserView(browser);
	}

	@Override
	public String getText() {
		return browser == null ? "" : browser.url();
	}
}
