/*
 * An instance form of the grouping loader: it reads an int count followed by string key and value
 * pairs, and appends each value to the array stored under its key, creating the array the first
 * time a key appears. Keys are cast to K unchecked.
 */
package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

public class NSMutableDictionaryMultiKey<K, V> extends NSMutableDictionary<K, NSMutableArray<V>> {
	private static final long serialVersionUID = -3715814565535168791L;

	public NSMutableDictionaryMultiKey<K, V> initMultiKeyFromData(NSData data, IntRef index, ExtendedRunnable<V> addObjectAction) {
		int count = data.getIntAtIndex(index);
		while (count-- != 0) {
			String multiKey = data.getStringAtIndex(index);
			NSMutableArray<V> arr = this.get(multiKey);
			if (arr == null) {
				arr = new NSMutableArray<V>();
				this.setObject(arr, (K)multiKey);
			}
			arr.addObject(addObjectAction.callback(index));
		}
		return this;
	}
}
