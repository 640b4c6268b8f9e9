/*
 * Integer 2D point built on android.graphics.Point that can be copied, appended to an
 * NSMutableData and read back from an NSData. saveToData appends x and then y as ints, and
 * fromData reads two ints in that same order at the position held in currentPos, so the two
 * methods must change together. getSize reports 8, two 4-byte ints.
 */
package com.evvitro.games.lib.interop;

import android.graphics.Point;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;

public class FixedPoint extends Point implements Storable
{
	public FixedPoint(int x, int y)
	{
		super(x, y);
	}
	
	public FixedPoint()
	{
		super();
	}	
	
	@Override
	public void set(int x, int y)
	{
		this.x=x;
		this.y=y;
	}

	public FixedPoint set(FixedPoint val)
	{
		this.x=val.x;
		this.y=val.y;
		return this;
	}
	
	public FixedPoint copy()
	{
		return new FixedPoint(this.x, this.y);
	}
	
	//Static methods
	public static FixedPoint FixedPointMake(FixedPoint result, int x, int y)
	{
		result.set(x,  y);
		return result;
	}	
	public static FixedPoint fromData(NSData data, final IntRef currentPos)
	{
		D.ef("nsdata-enabled", false, " <FP> ");
		D.forceAppend(",");
		// Java evaluates arguments left to right, so the first int read becomes x and the second
		// y.
		FixedPoint result = new FixedPoint(data.getInt(currentPos), data.getInt(currentPos));
		D.dontForceAppend();
		D.ef("nsdata-enabled", true);
		return result;
	}

	public void saveToData(final NSMutableData result)
	{
		D.ef("nsdata-enabled", false, " <FP> ");
		D.forceAppend(",");
		result.appendInt(this.x);
		result.appendInt(this.y);
		D.dontForceAppend();
		D.ef("nsdata-enabled", true);
	}

	@Override
	public int getSize()
	{
		return F.sizeof(this.x) + F.sizeof(this.y);
	}
}
