// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.navigation.event;

public record NavigationStarted(String url) {
}
