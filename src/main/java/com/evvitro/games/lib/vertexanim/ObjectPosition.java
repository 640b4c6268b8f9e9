/*
 * Gives a point that follows an optional PositionedObject at a fixed offset, or just the offset
 * when no object is set. The offset is kept in one FloatPoint that the init methods fill in place.
 * loadFromData and saveToData read and write the object as its index in a shared array, then the
 * raw offset bytes, in that order.
 */
package com.evvitro.games.lib.vertexanim;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.PositionedObject;
import com.evvitro.games.lib.util.FloatPoint;

public class ObjectPosition {

	PositionedObject object;
	FloatPoint offset;
	
	public ObjectPosition()
	{
		offset = P.floatPointPWP.next();
	}
	
	public ObjectPosition initWithObject(PositionedObject theObject, FloatPoint theOffset)
	{
		object = theObject;
		offset.set(theOffset);
		return this;
	}
	
	public ObjectPosition initByCopyingObjectPosition(ObjectPosition theObjectPosition)
	{
		object = theObjectPosition.object;
		offset.set(theObjectPosition.offset);
		return this;
	}
	
	public ObjectPosition initFromData(NSData data, IntRef it, NSArray objectsArray)
	{
		loadFromData(data, it, objectsArray);
		return this;
	}
	
	/**
	 * With no object this returns the offset field itself, not result, so writing into the
	 * returned point changes the stored offset.
	 */
	public FloatPoint position(FloatPoint result)
	{
		if (object == null)
			return offset;
		else
		{
			result.set(object.position(P.FP.next()));
			result.x += offset.x;
			result.y += offset.y;
			return result;
		}
	}
	
	/**
	 * Reads in the same order saveToData writes: object index first, then offset bytes, advancing
	 * the cursor it.
	 */
	public void loadFromData(NSData data, IntRef it, NSArray<PositionedObject> objectsArray)
	{
		object = objectsArray.objectAtIndexFromData(data, it);
		data.getBytes(offset, it, F.sizeof(offset));
	}
	
	public void saveToData(NSMutableData data, NSArray<PositionedObject> objectsArray)
	{
		objectsArray.indexOfObject(object, data);
		data.appendBytes(offset, F.sizeof(offset));
	}

}
