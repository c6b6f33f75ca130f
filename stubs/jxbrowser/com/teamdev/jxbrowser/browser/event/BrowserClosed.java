// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.browser.event;

public record BrowserClosed() {
}
