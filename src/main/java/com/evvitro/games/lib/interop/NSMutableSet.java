package com.evvitro.games.lib.interop;

/**
 * Mutable set; the capacity is only a sizing hint.
 */
public class NSMutableSet<T> extends NSSet<T> {
	private static final long serialVersionUID = 2046587412312596373L;

	public NSMutableSet(int capacity) {
		super(capacity);
	}
}
