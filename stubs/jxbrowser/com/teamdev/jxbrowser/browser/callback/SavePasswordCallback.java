// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser.callback;

/** The stand-in has no forms, so it never asks. */
public interface SavePasswordCallback {
	void on(Params params, Action tell);

	record Params(String url) {
	}

	final class Action {
		public void neverSave() {
		}
	}
}
