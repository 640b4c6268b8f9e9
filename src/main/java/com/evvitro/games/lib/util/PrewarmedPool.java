/*
 * Keeps a fixed-size ring of objects built ahead of time so that next() can hand one out without
 * constructing it. Each pool registers itself in a static list when constructed, and fills every
 * slot. UpdateAll lets each pool refill at most one slot per pass, as its subclass's needWarm
 * decides, while RewarmAll fills every pool completely. When the ring is empty, next() falls back
 * to building a new object.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.engine.debug.D;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class PrewarmedPool<T>
{
	static List<PrewarmedPool<?>> prewarmPools = new ArrayList<PrewarmedPool<?>>();
	static HashMap<String, UsageTracker> usageTrackers;
	static int idCounter;
	
	public static void UpdateAll() {
		for( int i = 0; i < prewarmPools.size(); i++ ) {
			prewarmPools.get( i ).update();
		}
	}
	
	public static void RewarmAll() {
		for( int i = 0; i < prewarmPools.size(); i++ ) {
			prewarmPools.get( i ).rewarm();
		}
	}
	
	/**
	 * head is the next filled slot that next() returns, tail is the last slot warmNext filled, and
	 * free counts filled slots. With capacity 4 the pool starts at head 1, tail 0, free 4; next()
	 * returns slot 1 and moves head to 2.
	 */
	int head = 1, tail = 0, free = 0;
	int l1, l2, l3;
	T[] pool;
	int id = 0;
	/**
	 * Updates since the last refill, compared against fixed counts by needWarm.
	 */
	byte counter = 0;
	String name; 
	
	public T next() {
		if( STAppConfig.COLLECT_USAGE ) {
			if( usageTrackers == null ) {
				usageTrackers = new HashMap<String, UsageTracker>();
			}
			if( usageTrackers.containsKey( name ) == false ) {
				usageTrackers.put( name, new UsageTracker( "PrewarmedPool_" + name ) );
			}
			usageTrackers.get( name ).registerNew();
		}
		if( free == 0 ) {
			return getNew(); 
		}
		// The slot keeps referencing the returned object until warmNext overwrites it.
		T retVal = pool[head];
		free--;
		head++;
		head = head % pool.length;
		return retVal;
	}
	
	public void warmNext() {
		if( free == pool.length ) {
			return;
		}
		tail++;
		tail = tail % pool.length;
		pool[tail] = getNew();
		free++;
	}
	
	public void rewarm() {
		if( free == pool.length ) {
			counter = 0;
			return;
		}		
		do {
			warmNext();
		}
		while( free != pool.length );
	}
	
	public void update() {
		counter++;
		boolean warm = needWarm();
		if( warm ) {
			warmNext();
			counter = 0;
		}
		if( STAppConfig.COLLECT_USAGE ) {
			// Spreads the usage reports of different pools across frames: the pool with id 3 logs
			// only when iterations % 180 equals 30.
			if( free < l3 && free != pool.length && ( STApplicationRenderer.iterations % 180 ) == ( ( id % 10 ) * 10 ) ) {
				D.error( name + " %.1f", (float )free / pool.length * 100 );
			}
		}
	}
	
	abstract boolean needWarm();
	protected abstract T getNew();
	
	@SuppressWarnings("unchecked")
	public PrewarmedPool( T[] arr, String name ) {
		prewarmPools.add( this );
		
		this.pool = arr;
		id = ++idCounter;
		this.name = name;
		free = pool.length;
		for( int i = 0; i < pool.length; i++ ) {
			pool[i] = getNew();
		}
		l1 = (int)( pool.length * 0.7f );
		l2 = (int)( pool.length * 0.4f );
		l3 = (int)( pool.length * 0.2f );
	}
}
