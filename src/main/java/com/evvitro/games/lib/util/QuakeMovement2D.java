/*
 * Shakes in a plane: each new step starts from the last target, picks a radius and a new
 * direction, and each update blends the x and y of oldOffset and newOffset with one shared shaped
 * phase. The three points come from P.floatPointPWP and are updated in place with set rather than
 * replaced.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class QuakeMovement2D extends QuakeMovement
{
    public float radius, angle;
    public FloatPoint oldOffset,newOffset;
    public FloatPoint offset;
    
    public QuakeMovement2D(float newMaxRadius, float newQuakeSpeed) 
    {
        super(newMaxRadius,newQuakeSpeed);
        oldOffset = P.floatPointPWP.next();
        newOffset = P.floatPointPWP.next();
        offset = P.floatPointPWP.next();
        radius = 0.f;
        angle = Util.randomFloat() * 6.2831855f;
        offset.set(Util._FloatPointZero);
    }
    
    @Override
    public void nextIteration()
    {
        oldOffset.set(newOffset);
        radius = (0.75f + 0.25f * Util.randomFloat()) * maxRadius;
        // nextIteration treats angle as a fraction of a turn and multiplies it by 6.2831855f (2π)
        // for M.cosf and M.sinf; the step is 1.5 + 0.5 * (r - 0.5), so r = 0.5 adds exactly 1.5
        // turns and the new target points opposite the last one.
        angle = M.fmodf(angle + 0.5f + 0.5f * (Util.randomFloat() - 0.5f) + 1.f, 1.f);
        newOffset.x = radius * M.cosf(6.2831855f * angle);
        newOffset.y = radius * M.sinf(6.2831855f * angle);
    }
    
    @Override
    public boolean iterateByDelta(float delta)
    {
        // Call super first
        if (super.iterateByDelta(delta))
        {
            return true;
        }
       
        // Computed once so x and y use the same fraction.
        float interval = Util.halfSineInterval(iteration);
        
        offset.x = M.lerp(oldOffset.x,newOffset.x,interval);
        offset.y = M.lerp(oldOffset.y,newOffset.y,interval);
        return false;        
    }

    @Override
    public void loadFromData(NSData data, IntRef index)
    {                   
        super.loadFromData(data, index);
        radius = data.getFloat(index);
        angle = data.getFloat(index);
        oldOffset.set(FloatPoint.fromData(data, index));
        newOffset.set(FloatPoint.fromData(data, index));
        offset.set(FloatPoint.fromData(data, index));
    }
    
    @Override
    public void saveToData(NSMutableData data)
    {                
        super.saveToData(data);
        data.appendFloat(radius);
        data.appendFloat(angle);
        oldOffset.saveToData(data);
        newOffset.saveToData(data);
        offset.saveToData(data);
    }
}
