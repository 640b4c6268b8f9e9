/*
 * Rectangle that takes integer inputs and stores them in RectF's float edges. FixedRectMake turns
 * an origin and size into edges, e.g. (10,20,30,40) gives left 10, top 20, right 40, bottom 60.
 * fromData reads four ints in left, top, right, bottom order.
 */
package com.evvitro.games.lib.interop;

import android.graphics.RectF;

import com.evvitro.games.engine.core.IntRef;

public class FixedRect extends RectF
{
	public FixedRect( int left, int top, int right, int bottom )
	{
		super( left, top, right, bottom );
	}
	
	public FixedRect()
	{
		super();
	}	

	public static FixedRect FixedRectMake(int x, int y, int w, int h) {
		return new FixedRect(x, y, x + w, y + h);
	}

	public static FixedRect fromData(NSData data, IntRef currentPos)
	{
		FixedRect result = new FixedRect(data.getInt(currentPos), data.getInt(currentPos),data.getInt(currentPos), data.getInt(currentPos));
		return result;
	}
	
}
