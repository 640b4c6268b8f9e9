package com.evvitro.games.lib.interop;

import com.evvitro.games.engine.core.IntRef;

/**
 * A general block: each use overrides the one callback it needs (run once, load an element from
 * data at a cursor, save or visit an element, or convert an object). The others do nothing.
 * ref carries an object from the creating code into the block.
 */
public abstract class ExtendedRunnable<T> {
	public Object ref;

	public ExtendedRunnable() {
	}

	public ExtendedRunnable(Object ref) {
		this.ref = ref;
	}

	public void callback() {
	}

	/**
	 * Reads one element at the cursor; the default reads nothing and returns null.
	 */
	public T callback(IntRef index) {
		return null;
	}

	public void callback(T obj) {
	}

	/**
	 * The default gives null, which a converting addObjectsFromArray adds as an element.
	 */
	public T convert(Object obj) {
		return null;
	}
}
