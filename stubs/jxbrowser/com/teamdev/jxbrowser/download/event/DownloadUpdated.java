// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.download.event;

import java.util.Optional;

public record DownloadUpdated(Optional<Progress> progress, long currentSpeed, long totalBytes, long receivedBytes) {

	public record Progress(double value) {
	}
}
