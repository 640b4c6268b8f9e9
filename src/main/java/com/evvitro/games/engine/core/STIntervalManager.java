/*
 * Global list of intervals. update steps each interval once per call and then removes the finished
 * one-time intervals after the pass, so a removal never disturbs the running loop.
 */
package com.evvitro.games.engine.core;

import com.evvitro.games.engine.interval.STInterval;

import java.util.ArrayList;
import java.util.List;

public class STIntervalManager {
	//Interval storage
	public static List<STInterval> intervals = new ArrayList<STInterval>();

	/**
	 * Holds at most 256 dead indexes, which caps how many intervals one update can collect for
	 * removal.
	 */
	private static int[] deadIntervalIndexes = new int[256];

	//Method
	public static STInterval addInterval(STInterval interval)
	{
		intervals.add(interval);
		return interval;
	}

	/**
	 * Removes by position, so every later interval shifts down one index.
	 */
	public static void removeInterval(int index)
	{
		intervals.remove(index);
	}

	public static void update(float dt)
	{
	    int deadIntervalCount = 0;

	    //Update and mark dead intervals
	    for(int i = 0; i < intervals.size(); i++)
	    {
	    	STInterval interval = intervals.get(i);
	    	interval.update(dt);

	        // An interval is dropped only when it is one-time, has a limit (a negative maxLoop
	        // keeps it), and has run past that limit: with maxLoop 2 it goes once currentLoop
	        // reaches 3.
	        if(interval.oneTime && interval.maxLoop > -1 && interval.currentLoop > interval.maxLoop)
	        {
	            deadIntervalIndexes[deadIntervalCount] = i;
	            deadIntervalCount++;
	        }
	    }

	    //Remove dead intervals, last first so earlier indexes stay valid
	    for(int i = deadIntervalCount - 1; i >= 0; i--)
	    {
	    	// The argument is an int, so this calls List.remove(int index), which removes by
	    	// position, and not remove(Object).
	    	intervals.remove(deadIntervalIndexes[i]);
	    }
	}

}
