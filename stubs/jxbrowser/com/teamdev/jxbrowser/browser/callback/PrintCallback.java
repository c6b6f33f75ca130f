// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser.callback;

public interface PrintCallback {
	void on(Params params, Action tell);

	record Params() {
	}

	final class Action {
		private final Runnable print;

		public Action(Runnable print) {
			this.print = print;
		}

		public void print() {
			print.run();
		}

		/** The stand-in has no preview: it prints at once. */
		public void showPrintPreview() {
			print.run();
		}
	}
}
