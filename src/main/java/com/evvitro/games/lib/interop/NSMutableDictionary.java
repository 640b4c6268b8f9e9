/*
 * A string-or-callback keyed HashMap-style dictionary built on NSDictionary, with constructors and
 * loaders that fill it from an NSData stream read through an IntRef cursor. Streamed entries are
 * an int count followed by key and value pairs. The key is either a string cast to K or produced
 * by a key callback, and each value is read by a callback that must advance the cursor itself. A
 * static helper groups repeated string keys into NSMutableArray buckets.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

public class NSMutableDictionary<K, V> extends NSDictionary<K, V> {
	private static final long serialVersionUID = -3715814565535168791L;

	public NSMutableDictionary() {
		super();
	}

	public NSMutableDictionary(NSArray<V> objs, ExtendedRunnable2<K, V> addObjectAction) {
		for (V obj : objs) {
			// The key is derived from each value by the callback, and setObject takes the value
			// before the key.
			this.setObject(obj, addObjectAction.callback(obj));
		}
	}
	
	public NSMutableDictionary(NSData data, IntRef index, ExtendedRunnable<? extends V> addObjectAction) {
		this.addFromData(data, index, addObjectAction);
	}

	public NSMutableDictionary(int capacity) {
        super(capacity);
    }
	
	public static <V> NSMutableDictionary<String, NSMutableArray<V>> initMultiKeyFromData(NSMutableDictionary<String, NSMutableArray<V>> target, NSData data, IntRef index, ExtendedRunnable<V> addObjectAction) {
		int count = data.getIntAtIndex(index);
		// Keys may repeat: each value is appended to the bucket for its key, creating the bucket
		// on first sight. Keys "a", "b", "a" give a:[v1, v3] and b:[v2].
		while (count-- != 0) {
			String multiKey = data.getStringAtIndex(index);
			NSMutableArray<V> arr = target.get(multiKey);
			if (arr == null) {
				arr = new NSMutableArray<V>();
				target.setObject(arr, multiKey);
			}
			arr.addObject(addObjectAction.callback(index));
		}
		return target;
	}
	
	public NSMutableDictionary<K, V> initFromData(NSData data, IntRef index, ExtendedRunnable<V> addObjectAction) {
		int count = data.getIntAtIndex(index);
		while (count -- > 0) {
			// String keys are cast to K without checking, so this form suits maps whose key type
			// is String.
			String key = data.getStringAtIndex(index);
			this.setObject(addObjectAction.callback(index), (K)key);
		}
		return this;
	}
	
	public NSMutableDictionary<K, V> initFromData(NSData data, IntRef index, ExtendedRunnable<K> addKeyAction, ExtendedRunnable<V> addObjectAction) {
		int count = data.getIntAtIndex(index);
		while (count-- != 0) {
			// The key is read before its value, matching the order in which they were written.
			K key = addKeyAction.callback(index);
			this.setObject(addObjectAction.callback(index), key);
		}
		return this;
	}
	
	public void addFromData(NSData data, IntRef index, ExtendedRunnable<? extends V> addObjectAction) {
		int count = data.getIntAtIndex(index);
		while (count -- > 0) {
			String key = data.getStringAtIndex(index);
			this.setObject(addObjectAction.callback(index), (K)key);
		}
	}

    @Override
    public NSArray<V> allValues() {
        // Returns a new NSArray built from the current values, not a live view.
        return new NSArray<V>(super.values());
    }

    public static <K, V> NSMutableDictionary<K, V> dictionary() {
    	return new NSMutableDictionary<K, V>();
    }

    public void setValuesForKeysWithDictionary(NSMutableDictionary<K, V> newAttribs) {
        // putAll overwrites entries whose keys already exist and keeps the others.
        this.putAll(newAttribs);
    }

    public NSMutableDictionary<K, V> init() {
        return this;
    }

    @Override
    public NSMutableDictionary<K, V> initWithCapacity(int capacity) {
        return this;
    }
}
