/*
 * Adds lookup by position to an insertion-ordered map. Each lookup copies the whole entry set into
 * a list, so it costs linear time, and an index outside the size throws.
 */
package com.obnonor.mydlinkaccess.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class IndexedHashMap<K, V> extends LinkedHashMap<K, V> {

	@SuppressWarnings("unchecked")
	public K getKey(int index) {
		return new ArrayList<Map.Entry<K, V>>(entrySet()).get(index).getKey();
	}

	@SuppressWarnings("unchecked")
	public V getValue(int index) {
		return new ArrayList<Map.Entry<K, V>>(entrySet()).get(index).getValue();
	}
}
