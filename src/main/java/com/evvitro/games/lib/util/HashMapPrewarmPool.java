/*
 * Pool that keeps NSHashTable instances built ahead of use and tops itself up gradually through
 * PrewarmedPool's update cycle.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.lib.interop.NSHashTable;

public class HashMapPrewarmPool extends PrewarmedPool<NSHashTable> {
	
	public HashMapPrewarmPool(int size, String name) {
		super( new NSHashTable[size], name );
	}
	
	@Override
	protected NSHashTable getNew() {
		return new NSHashTable();
	}

	@Override
	boolean needWarm() {
		// Refills a slot every second update once free is below l1 (70% of capacity), on every
		// update below 25 free, and otherwise every 20th update.
		return ( (counter == 10 && free < l3)
				|| (counter == 5 && free < l2)
				|| (counter == 2 && free < l1)
				|| (free < 25)
				|| (counter == 20) );
	}
}
