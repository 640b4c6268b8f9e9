package com.evvitro.games.lib.interop;

import java.util.Collection;
import java.util.HashMap;

/**
 * Map with a Foundation-style API: setObject and its aliases take the value first and the key
 * second. saveToData writes the layout NSMutableDictionary.initFromData reads.
 */
public class NSDictionary<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = -2287365924812378210L;

	public NSDictionary() {
		super();
	}

	public NSDictionary(int capacity) {
		super(capacity);
	}

	/**
	 * Takes key, value, key, value... pairs.
	 */
	@SuppressWarnings("unchecked")
	public NSDictionary(Object... keysAndValues) {
		super();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
		}
	}

	/**
	 * The capacity is ignored and nothing is preallocated.
	 */
	public NSDictionary<K, V> initWithCapacity(int capacity) {
		return this;
	}

	public int count() {
		return size();
	}

	public V objectForKey(Object key) {
		return get(key);
	}

	public void setObject(V value, K key) {
		put(key, value);
	}

	public void setValue(V value, K key) {
		put(key, value);
	}

	public void addObject(V value, K key) {
		put(key, value);
	}

	public NSArray<K> allKeys() {
		return new NSArray<K>(keySet());
	}

	public NSArray<V> allValues() {
		return new NSArray<V>(values());
	}

	public void removeObjectForKey(Object key) {
		remove(key);
	}

	public void removeObjectsForKeys(Collection<?> keys) {
		for (Object key : keys) {
			remove(key);
		}
	}

	public void removeAllObjects() {
		clear();
	}

	/**
	 * Writes the count, then for each entry its key as a string followed by whatever saveMethod
	 * writes for the value.
	 */
	public void saveToData(NSMutableData data, ExtendedRunnable<V> saveMethod) {
		data.appendInt(size());
		for (Entry<K, V> entry : entrySet()) {
			data.appendString(entry.getKey().toString());
			saveMethod.callback(entry.getValue());
		}
	}
}
