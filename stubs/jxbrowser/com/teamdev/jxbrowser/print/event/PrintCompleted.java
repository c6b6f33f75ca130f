// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.print.event;

public record PrintCompleted(boolean isSuccess) {
}
