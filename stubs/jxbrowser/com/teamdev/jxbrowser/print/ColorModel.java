// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.print;

public enum ColorModel {
	COLOR
}
