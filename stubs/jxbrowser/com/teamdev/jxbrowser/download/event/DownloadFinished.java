// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.download.event;

public record DownloadFinished() {
}
