/*
 * Maps a numeric parameter to a probability for each event type through piecewise-linear curves,
 * then hands the per-type results to the base generator through setAllProbabilities. Curves are
 * set per type with setInterpolationPointsAndValues and are sampled either at one point or
 * averaged over a range. A type with no points falls back to defaultEventProbability. loadFromData
 * and saveToData append the default, the point counts and each type's points to the base class's
 * serialized form.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class InterpolatedRandomEventGenerator extends RandomEventGenerator {
	public float defaultEventProbability;
	/**
	 * Point count per event type; 0 means the type reads defaultEventProbability.
	 */
	public int[] interpolationPointCounts;
	/**
	 * Per-type point arrays, null when a type has none; interpolationValueAt's scan assumes x
	 * values ascend.
	 */
	public FloatPoint[][] interpolationPoints;
	
	@Override
	public InterpolatedRandomEventGenerator initWithEventCount( int eventCount ) {
		super.initWithEventCount( eventCount );
		interpolationPointCounts = F.mallocIntArray( this.eventCount * F.sizeof( F.typeNames._int ) );
        interpolationPoints = F.newFloatPointArray2D( this.eventCount );
		// Starts every type with no curve, so each reads defaultEventProbability until points are
		// set.
		for( int i = 0; i < this.eventCount; i++ ) {
			interpolationPointCounts[i] = 0;
			interpolationPoints[i] = null;
		}
		
		return this;
	}
	
	/**
	 * interpolationData holds x,y pairs in order, so it needs at least 2 * interpolationPointCount
	 * floats. The point array is reallocated only when the count changes; otherwise its slots are
	 * overwritten with new points.
	 */
	public void setInterpolationPointsAndValues( float[] interpolationData, int interpolationPointCount, int eventType ) {
		if( interpolationPointCounts[eventType] != interpolationPointCount ) {
			if( interpolationPointCounts[eventType] != 0 ) {
				interpolationPoints[eventType] = null;
			}
			
			interpolationPointCounts[eventType] = interpolationPointCount;
			if( interpolationPointCounts[eventType] != 0 ) {
				interpolationPoints[eventType] = new FloatPoint[interpolationPointCounts[eventType]];
			}
		}
		
		for( int i = 0; i < interpolationPointCount; i++ ) {
			interpolationPoints[eventType][i] = Util.FloatPointMakeNew( interpolationData[i*2], interpolationData[i*2+1] );
		}
	}
	
	/**
	 * Clamps outside the curve: below the first x it returns the first y, and past the last x it
	 * returns the last y. With points (0,1) and (10,3), an argument of 5 stops the scan at i=0 and
	 * passes ys 1 and 3 with fraction 0.5 to M.lerp, while 15 runs the scan to i=1 and returns 3.
	 */
	public float interpolationValueAt( float probabilityArg, int eventType ) {
		if( interpolationPointCounts[eventType] == 0 ) {
			return defaultEventProbability;
		}
		else if( interpolationPointCounts[eventType] == 1 || probabilityArg < interpolationPoints[eventType][0].x ) {
			return interpolationPoints[eventType][0].y;
		}
		
		int i;
		// Finds the first segment whose right end is at or beyond the argument; i is left at
		// count-1 when there is none.
		for( i = 0; i < interpolationPointCounts[eventType]-1; i++ ) {
			if( interpolationPoints[eventType][i+1].x < probabilityArg ) {
				continue;
			}
			
			break;
		}
		if( i < interpolationPointCounts[eventType]-1 ) {
			return M.lerp( interpolationPoints[eventType][i].y, interpolationPoints[eventType][i+1].y, ( probabilityArg - interpolationPoints[eventType][i].x ) / ( interpolationPoints[eventType][i+1].x - interpolationPoints[eventType][i].x ) );
		}
		
		return interpolationPoints[eventType][i].y;
	}
	
	/**
	 * Averages samples taken at r.x, r.x+stepSize and so on while below r.y; for example r=(0,1)
	 * with step 0.5 averages the values at 0 and 0.5. stepSize must be positive for the loop to
	 * end, and an empty range (r.x >= r.y) divides 0 by 0 and yields NaN.
	 */
	public float interpolationValueInRange( FloatPoint r, float stepSize, int eventType ) {
		float accum = 0, count = 0;
		
		for( float i = r.x; i < r.y; i += stepSize ) {
			accum += interpolationValueAt( i, eventType );
			count++;
		}
		
		return accum/count;
	}
	
	/**
	 * Evaluates every type's curve at the same point and replaces all base probabilities in one
	 * call.
	 */
	public void setGenerationInterpolationValuesAtPoint( float probabilityArg ) {
		float[] localProbabilities = new float[eventCount];
		
		for( int i = 0; i < eventCount; i++ ) {
			localProbabilities[i] = interpolationValueAt( probabilityArg, i );
		}
		
		setAllProbabilities( localProbabilities );
	}
	
	public void setGenerationInterpolationValuesInRange( FloatPoint r, float stepSize ) {
		float[] localProbabilities = new float[eventCount];
		
		for( int i = 0; i < eventCount; i++ ) {
			localProbabilities[i] = interpolationValueInRange( r, stepSize, i );
		}
		
		setAllProbabilities( localProbabilities );
	}

    @Override
	public void loadFromData( final NSData data, IntRef idx ) {
		super.loadFromData( data, idx );
		defaultEventProbability = data.getFloat( idx );
        interpolationPointCounts = new int[eventCount];
		data.getBytes( interpolationPointCounts, idx );
        interpolationPoints = new FloatPoint[eventCount][];
		for( int i = 0; i < eventCount; i++ ) {
			if( data.getBoolAtIndex( idx ) ) {
                interpolationPoints[i] = new FloatPoint[interpolationPointCounts[i]];
				data.getBytes( interpolationPoints[i], idx );
                
			}
            else {
				interpolationPoints[i] = null;
			}
		}
	}
	
	@Override
	public void saveToData( NSMutableData data ) {
		super.saveToData( data );
		data.appendBytes( defaultEventProbability );
		data.appendBytes( interpolationPointCounts );
		for( int i = 0; i < eventCount; i++ ) {
			// The flag lets loadFromData tell a type with no point array apart from one that has
			// points.
			data.appendBool( interpolationPoints[i] != null );
			if( interpolationPoints[i] != null ) {
                for( FloatPoint fp : interpolationPoints[i] ) {
                    fp.saveToData( data );
                }
			}
		}
	}
}
