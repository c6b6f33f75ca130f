// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.navigation.event;

import com.teamdev.jxbrowser.frame.Frame;

public record FrameLoadFinished(Frame frame) {
}
