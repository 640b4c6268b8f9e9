/*
 * Wraps a PredicateFilter callback together with an optional parameter, which keep passes to the
 * callback on every check. Both static factories build the same wrapper, and each constructor call
 * increments one static counter that is shared across all type arguments.
 */
package com.evvitro.games.lib.interop;

public class NSPredicate<T> {
	
	/**
	 * Counts every predicate constructed and is never decremented.
	 */
	public static long count = 0;
	
	public static <T> NSPredicate<T> predicateWithFormat(PredicateFilter<T> filter){
		return new NSPredicate<T>(filter);
	}
	
	public static <T> NSPredicate<T> predicateWithBlock(PredicateFilter<T> filter){
		return new NSPredicate<T>(filter);
	}
	
	public NSPredicate(PredicateFilter<T> filterCallback){
		count++;
		filter = filterCallback;
	}
	
	public NSPredicate(PredicateFilter<T> filterCallback, Object customParam){
		count++;
		filter = filterCallback;
		param = customParam;
	}
	
	public NSPredicate<T> setParam(Object customParam){
		param = customParam;
		return this;
	}
	
	protected PredicateFilter<T> filter;
	/**
	 * Stays null unless it is supplied to the constructor or through setParam.
	 */
	protected Object param;
	
	public boolean keep(T object){
		// The filter is given the object together with the stored parameter, so one callback can
		// be reused with different parameters.
		if(filter.check(object,param)){
			return true;
		}else{
			return false;
		} 
	}
}
