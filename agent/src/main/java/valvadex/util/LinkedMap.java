/*
 * Thin wrapper over a LinkedHashMap that keeps insertion order and hands out values as an
 * Enumeration; put returns the value it replaced.
 */
package valvadex.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

public class LinkedMap<K, V> {
	private LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();

	public V put(K key, V value) {
		return map.put(key, value);
	}

	public V get(K key) {
		return map.get(key);
	}

	public Enumeration<V> values() {
		return Collections.enumeration(map.values());
	}
}
