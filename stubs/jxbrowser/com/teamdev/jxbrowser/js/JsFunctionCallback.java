// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.js;

public interface JsFunctionCallback {
	Object invoke(Object... args);
}
