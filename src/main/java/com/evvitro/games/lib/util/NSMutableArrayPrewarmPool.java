/*
 * Pool of NSMutableArray instances built ahead of use, refilled a little at a time as
 * PrewarmedPool's update pass runs.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.lib.interop.NSMutableArray;

public class NSMutableArrayPrewarmPool extends PrewarmedPool<NSMutableArray> {
	
	public NSMutableArrayPrewarmPool(int size, String name) {
		super( new NSMutableArray[size], name );
	}
	
	@Override
	protected NSMutableArray getNew() {
		return new NSMutableArray();
	}

	@Override
	boolean needWarm() {
		// Below 70% free a slot is refilled every second update, below 25 free on each update, and
		// otherwise on every 20th update.
		return ( (counter == 10 && free < l3)
				|| (counter == 5 && free < l2)
				|| (counter == 2 && free < l1)
				|| (free < 25)
				|| (counter == 20) );
	}
}
