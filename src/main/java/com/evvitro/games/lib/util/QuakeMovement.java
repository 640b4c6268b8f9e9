/*
 * Animates a shake over time. Each iterateByDelta call advances a phase by delta times quakeSpeed
 * and, when the phase reaches 1, calls the empty nextIteration hook that subclasses override to
 * pick a new target. maxRadius and quakeSpeed can each be ramped toward a target over a given time
 * or set at once.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class QuakeMovement
{
    /**
     * Setting the value directly zeroes its timer, which cancels any ramp still running.
     */
    public float maxRadius; public void setMaxRadius(float newMaxRadius) { maxRadius = newMaxRadius; maxRadiusTimeLeft = 0.f; }
    public float quakeSpeed; public void setQuakeSpeed(float newQuakeSpeed) { quakeSpeed = newQuakeSpeed; quakeSpeedTimeLeft = 0.f; }
    /**
     * A timer above zero means iterateByDelta is still moving maxRadius toward maxRadiusTarget; at
     * zero the target is ignored.
     */
    public float maxRadiusTarget, maxRadiusTimeLeft;
    public float quakeSpeedTarget, quakeSpeedTimeLeft;
    public float iteration;
    
    public QuakeMovement(float newMaxRadius, float newQuakeSpeed)
    {
        maxRadius = newMaxRadius;
        quakeSpeed = newQuakeSpeed;
        iteration = 0.f;
    }
    
    public void setMaxRadius(float newMaxRadius, float newQuakeSpeed)
    {
        maxRadius = newMaxRadius; maxRadiusTimeLeft = 0.f;
        quakeSpeed = newQuakeSpeed; quakeSpeedTimeLeft = 0.f;
    }
    
    public void setTargetMaxRadius(float newMaxRadius, float newTimeLeft)
    {
        // A non-positive time applies the value at once, so setTargetMaxRadius(5, 0) acts like
        // setMaxRadius(5).
        if (newTimeLeft > 0.f)
        {
            maxRadiusTarget = newMaxRadius;
            maxRadiusTimeLeft = newTimeLeft;
        }
        else
        {
            setMaxRadius(newMaxRadius);
        }
    }

    public void setTargetQuakeSpeed(float newQuakeSpeed, float newTimeLeft)
    {
        if (newTimeLeft > 0.f)
        {
            quakeSpeedTarget = newQuakeSpeed;
            quakeSpeedTimeLeft = newTimeLeft;
        }
        else
        {
            setQuakeSpeed(newQuakeSpeed);
        }        
    }

    public void setTargetMaxRadius(float newMaxRadius, float newQuakeSpeed, float newTimeLeft)
    {
        if (newTimeLeft > 0.f)
        {
            maxRadiusTarget = newMaxRadius;
            maxRadiusTimeLeft = newTimeLeft;
            quakeSpeedTarget = newQuakeSpeed;
            quakeSpeedTimeLeft = newTimeLeft;
        }
        else
        {
            setMaxRadius(newMaxRadius, newQuakeSpeed);
        }        
    }

    public void nextIteration()
    {
    }
    
    public boolean iterateByDelta(float delta)
    {
        // Idle when there is no radius and no ramp pending: returns true without advancing the
        // phase, whatever quakeSpeed is.
        if (maxRadius == 0 && maxRadiusTimeLeft == 0 && quakeSpeedTimeLeft == 0)
        {
            return true;
        }
        
        if (maxRadiusTimeLeft != 0)
        {
            // The fraction is the part of the remaining time this step covers: delta 0.1 with 0.4
            // left gives 0.25, and once delta reaches the remaining time it is 1.
            maxRadius = M.lerp(maxRadius, maxRadiusTarget, M.MIN(delta,maxRadiusTimeLeft) / maxRadiusTimeLeft );
            maxRadiusTimeLeft = M.MAX(maxRadiusTimeLeft - delta, 0.f);
        }
        
        if (quakeSpeedTimeLeft != 0)
        {
            quakeSpeed = M.lerp(quakeSpeed, quakeSpeedTarget, M.MIN(delta,quakeSpeedTimeLeft) / quakeSpeedTimeLeft );
            quakeSpeedTimeLeft = M.MAX(quakeSpeedTimeLeft - delta, 0.f);
        }

        iteration += delta * quakeSpeed;
        // nextIteration runs at most once per call, even when delta * quakeSpeed exceeds 1; with
        // quakeSpeed 4 and delta 0.1 the phase passes 1 on the third call.
        if (iteration >= 1.f)
        {
            iteration = M.fmodf(iteration, 1.f);
            nextIteration();
        }        
        
        return false;
    }
    
    public void loadFromData(NSData data, IntRef index)
    {                   
        // The seven floats are read in the order saveToData writes them, and subclasses read their
        // own fields right after, so the two orders must change together.
        maxRadius = data.getFloat(index);
        maxRadiusTarget = data.getFloat(index);
        maxRadiusTimeLeft = data.getFloat(index);
        quakeSpeed = data.getFloat(index);
        quakeSpeedTarget = data.getFloat(index);
        quakeSpeedTimeLeft = data.getFloat(index);
        iteration = data.getFloat(index);
    }
    
    public void saveToData(NSMutableData data)
    {                
        data.appendFloat(maxRadius);
        data.appendFloat(maxRadiusTarget);
        data.appendFloat(maxRadiusTimeLeft);
        data.appendFloat(quakeSpeed);
        data.appendFloat(quakeSpeedTarget);
        data.appendFloat(quakeSpeedTimeLeft);
        data.appendFloat(iteration);
    }
}
