package com.evvitro.games.lib.interop;

import java.util.HashSet;

/**
 * Unordered set with a Foundation-style API.
 */
public class NSSet<T> extends HashSet<T> {
	private static final long serialVersionUID = -1739263452218496811L;

	public NSSet() {
		super();
	}

	public NSSet(int capacity) {
		super(capacity);
	}

	public int count() {
		return size();
	}

	/**
	 * Some element of the set, or null when it is empty.
	 */
	public T anyObject() {
		return isEmpty() ? null : iterator().next();
	}

	public boolean containsObject(Object obj) {
		return contains(obj);
	}

	public void addObject(T obj) {
		add(obj);
	}

	public void removeObject(Object obj) {
		remove(obj);
	}
}
