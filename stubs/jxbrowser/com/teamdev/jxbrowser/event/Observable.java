// Stand-in for the commercial JxBrowser renderer (see README).
package com.teamdev.jxbrowser.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps one callback a type (a later set replaces it) and any number of observers of events. */
public class Observable {
	private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
	private final List<Map.Entry<Class<?>, Observer<Object>>> observers = new CopyOnWriteArrayList<>();

	public interface Observer<E> {
		void on(E event);
	}

	public <C> void set(Class<C> type, C callback) {
		callbacks.put(type, callback);
	}

	public <C> C callback(Class<C> type) {
		return type.cast(callbacks.get(type));
	}

	public <E> void on(Class<E> type, Observer<E> observer) {
		observers.add(Map.entry(type, event -> observer.on(type.cast(event))));
	}

	public void fire(Object event) {
		for (Map.Entry<Class<?>, Observer<Object>> observer : observers) {
			if (observer.getKey().isInstance(event)) {
				observer.getValue().on(event);
			}
		}
	}
}
