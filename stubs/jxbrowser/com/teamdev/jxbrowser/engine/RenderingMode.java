// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.engine;

public enum RenderingMode {
	HARDWARE_ACCELERATED
}
