package com.raldefen.realfire.internal.ui;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class allows to have a single key associated to multiple values.
 *
 * @param <K>
 * @param <V>
 */
public class MultiValueMap<K, V> {

	private ListMultimap<K, V> multimap;

	public MultiValueMap() {
		// ArrayListMultimap keeps duplicate pairs and keeps insertion order per key.
		multimap = ArrayListMultimap.create();
	}

	/**
	 * This method adds new key to list of values map. All the same k/v pairs
	 * are added to map. This method wont replace existing k/v pair
	 *
	 * @param key
	 * @param value
	 * @return This map instance
	 */
	public MultiValueMap<K, V> put(K key, V value) {
		multimap.put(key, value);
		return this;
	}

	public Map<K, List<V>> asMap() {
		Map<K, List<V>> map = new HashMap<K, List<V>>();
		for (K k : multimap.keySet()) {
			// Each list is Guava's live view, so changes made to it write through to this map.
			map.put(k, multimap.get(k));
		}
		return map;
	}

	/**
	 * Returns all keys that are present in this map
	 *
	 * @return Set of keys
	 */
	public Set<K> keys() {
		return multimap.keySet();
	}

	/**
	 * Never null: an absent key gives an empty live list, and adding to that list adds the key.
	 */
	public List<V> get2(K key) {
		return multimap.get(key);
	}

	/**
	 * Counts key-value pairs, not distinct keys.
	 */
	public int size() {
		return multimap.size();
	}

	public void clear() {
		multimap.clear();
	}

	public boolean containsKey(K key) {
		return multimap.containsKey(key);
	}

}
