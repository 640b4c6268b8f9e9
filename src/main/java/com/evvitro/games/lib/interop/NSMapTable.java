package com.evvitro.games.lib.interop;

import java.util.HashMap;

/**
 * Map with a Foundation-style API; setObject takes the value first. The memory options are
 * accepted for compatibility and entries are held strongly.
 */
public class NSMapTable<K, V> extends HashMap<K, V> {
	private static final long serialVersionUID = -5305371938016312413L;

	public static final int NSMapTableStrongMemory = 0;
	public static final int NSMapTableWeakMemory = 5;

	public NSMapTable(int keyOptions, int valueOptions, int capacity) {
		super(capacity);
	}

	/**
	 * A snapshot of the values, so entries can be removed while it is walked.
	 */
	public NSArray<V> allValues() {
		return new NSArray<V>(values());
	}

	public V objectForKey(Object key) {
		return get(key);
	}

	public void setObject(V value, K key) {
		put(key, value);
	}

	public void removeObjectForKey(Object key) {
		remove(key);
	}

	public void removeAllObjects() {
		clear();
	}
}
