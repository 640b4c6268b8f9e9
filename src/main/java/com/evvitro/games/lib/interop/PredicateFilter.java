package com.evvitro.games.lib.interop;

/**
 * The test of an NSPredicate: returns true to keep the object; param is the predicate's parameter.
 */
public interface PredicateFilter<T> {
	boolean check(T object, Object param);
}
