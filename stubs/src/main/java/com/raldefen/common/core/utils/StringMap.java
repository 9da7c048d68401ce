// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

import java.util.AbstractMap;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/** A map whose String keys are compared ignoring case; optionally safe for use by several threads. */
public class StringMap<V> extends AbstractMap<String, V> {

	private final NavigableMap<String, V> map;

	public StringMap() {
		this(false);
	}

	public StringMap(boolean threadSafe) {
		map = threadSafe ? new ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER)
				: new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	}

	@Override
	public V put(String key, V value) {
		return map.put(key, value);
	}

	@Override
	public V get(Object key) {
		return key instanceof String ? map.get(key) : null;
	}

	@Override
	public boolean containsKey(Object key) {
		return key instanceof String && map.containsKey(key);
	}

	@Override
	public V remove(Object key) {
		return key instanceof String ? map.remove(key) : null;
	}

	@Override
	public Set<Entry<String, V>> entrySet() {
		return map.entrySet();
	}
}
