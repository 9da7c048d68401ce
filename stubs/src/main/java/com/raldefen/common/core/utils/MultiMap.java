// Stand-in for the maker's shared library (com.raldefen.common), written from its callers in this project.
package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Keys mapped to lists of values, in the order the keys were first added. */
public class MultiMap<K, V> {

	private final Map<K, List<V>> map = new LinkedHashMap<>();

	public MultiMap<K, V> put(K key, V value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		return this;
	}

	/** The values of the key; null when it has none. */
	public List<V> get(K key) {
		return map.get(key);
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	/** The number of keys. */
	public int size() {
		return map.size();
	}

	public Map<K, List<V>> getMap() {
		return map;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
