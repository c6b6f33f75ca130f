// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.print;

public record PageRange(int first, int last) {

	public static PageRange of(int first, int last) {
		return new PageRange(first, last);
	}
}
