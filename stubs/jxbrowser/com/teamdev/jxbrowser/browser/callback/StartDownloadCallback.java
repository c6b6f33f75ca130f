// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser.callback;

import com.teamdev.jxbrowser.download.Download;

import java.nio.file.Path;

public interface StartDownloadCallback {
	void on(Params params, Action tell);

	record Params(Download download) {
	}

	final class Action {
		private Path path;

		public void download(Path path) {
			this.path = path;
		}

		public void cancel() {
			path = null;
		}

		/** Where to save the download; null when cancelled. */
		public Path path() {
			return path;
		}
	}
}
