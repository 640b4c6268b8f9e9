package com.evvitro.games.lib.interop;

/**
 * A sort block. It cannot be a java.util.Comparator because it returns an NSComparisonResult;
 * NSArray's sorting maps Ascending to -1, Same to 0 and Descending to +1.
 */
public abstract class NSComparator<T> {
	public abstract F.NSComparisonResult compare(T a, T b);
}
