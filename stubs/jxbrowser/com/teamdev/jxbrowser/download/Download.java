// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.download;

import com.teamdev.jxbrowser.download.event.DownloadFinished;
import com.teamdev.jxbrowser.download.event.DownloadUpdated;
import com.teamdev.jxbrowser.event.Observable;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

public final class Download extends Observable {
	private final DownloadTarget target;

	public Download(DownloadTarget target) {
		this.target = target;
	}

	public DownloadTarget target() {
		return target;
	}

	/** Writes the body where the download was told to go. */
	public void save(Path path, byte[] body) throws IOException {
		Files.write(path, body);
		fire(new DownloadUpdated(Optional.of(new DownloadUpdated.Progress(1.0)), body.length, body.length, body.length));
		fire(new DownloadFinished());
	}
}
