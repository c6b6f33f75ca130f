// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.js;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A document's window object: the page calls its functions by name. */
public final class JsObject {
	private final Map<String, Object> properties = new ConcurrentHashMap<>();

	public void putProperty(String name, Object value) {
		properties.put(name, value);
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	@SuppressWarnings("unchecked")
	public <T> T call(String name, Object... args) {
		return (T) ((JsFunctionCallback) properties.get(name)).invoke(args);
	}
}
