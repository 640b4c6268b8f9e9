/*
 * Shakes along a single axis: each new step flips the sign of angle and sets newOffset to a fresh
 * radius times angle, and each update recomputes offset between oldOffset and newOffset from the
 * base phase.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class QuakeMovement1D extends QuakeMovement
{
    public float radius, angle, oldOffset, newOffset;
    public float offset;
    public QuakeMovement1D(float newMaxRadius, float newQuakeSpeed)
    {
        super(newMaxRadius, newQuakeSpeed);
        radius = 0.f;
        angle = Util.randomFloatSign();
        offset = 0.f;
    }
    
    @Override
    public void nextIteration()
    {
        oldOffset = newOffset;
        // A random value of 0.4 gives a radius of 0.85 * maxRadius, so maxRadius scales every
        // step.
        radius = (0.75f + 0.25f * Util.randomFloat()) * maxRadius;
        angle = -angle;
        newOffset = radius * angle;       
    }
    
    @Override
    public boolean iterateByDelta(float delta)
    {
        // Call super first
        if (super.iterateByDelta(delta))
        {
            // Idle: offset is left at its last value rather than recomputed.
            return true;
        }
       
        offset = M.lerp(oldOffset,newOffset,Util.halfSineInterval(iteration));
        return false;        
    }

    @Override
    public void loadFromData(NSData data, IntRef index)
    {                   
        super.loadFromData(data, index);
        // Subclass fields follow the seven base floats and must stay in the order saveToData
        // appends them.
        radius = data.getFloat(index);
        angle = data.getFloat(index);
        oldOffset = data.getFloat(index);
        newOffset = data.getFloat(index);
        offset = data.getFloat(index);
    }
    
    @Override
    public void saveToData(NSMutableData data)
    {                
        super.saveToData(data);
        data.appendFloat(radius);
        data.appendFloat(angle);
        data.appendFloat(oldOffset);
        data.appendFloat(newOffset);
        data.appendFloat(offset);
    }
    
    /**
     * Factory equivalent to the constructor.
     */
    public static QuakeMovement1D initWithMaxRadius(float newMaxRadius, float newQuakeSpeed)
    {
        return new QuakeMovement1D(newMaxRadius,newQuakeSpeed);
    }
}
