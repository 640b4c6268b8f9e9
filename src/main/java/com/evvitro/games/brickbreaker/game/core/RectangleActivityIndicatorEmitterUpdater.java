/*
 * Moves a particle emitter around the edge of a rectangle centred on the origin, one lap per cycle
 * of the emitter's iteration. initWithSize must run first. It fills the waypoint, heading and
 * perimeter-share tables, and the sign of speed chooses the direction of travel. updateEmitterInst
 * then wraps the iteration, finds the segment it falls in, and turns and places the emitter along
 * that segment. The particle transformation and tint callbacks leave their arguments untouched.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.glutil.SimpleTransformation;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.particles.EmitterInstDelegate;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatSize;
import com.evvitro.games.lib.util.Util;

public class RectangleActivityIndicatorEmitterUpdater implements EmitterInstDelegate {
    public FloatSize size = new FloatSize();
    public FloatPoint positions[] = new FloatPoint[6];
    public float angles[] = new float[5];
    public float iterations[] = new float[5];
    public float speed;

    
    /**
     * The lap has five segments starting at (0, -h/2): half an edge, a side, the full opposite
     * edge, the other side and the last half, so the shares sum to 1. For w=4 and h=2 the
     * perimeter is 12 and the shares are 2/12, 2/12, 4/12, 2/12 and 2/12. A negative speed mirrors
     * the x of every waypoint and selects the other heading in each ternary.
     */
    public RectangleActivityIndicatorEmitterUpdater initWithSize(FloatSize sizev,float speedv) {
        size.set(sizev);
        speed = speedv;
        positions[0] = Util.FloatPointMakeNew(0,-size.height*0.5f);
        positions[1] = Util.FloatPointMakeNew(M.signf(speed)*size.width*0.5f,-size.height*0.5f);
        positions[2] = Util.FloatPointMakeNew(M.signf(speed)*size.width*0.5f,size.height*0.5f);
        positions[3] = Util.FloatPointMakeNew(-M.signf(speed)*size.width*0.5f,size.height*0.5f);
        positions[4] = Util.FloatPointMakeNew(-M.signf(speed)*size.width*0.5f,-size.height*0.5f);
        positions[5] = positions[0];
        angles[0] = speed>0 ? 0 : 3.1415927f;
        angles[1] = speed>0 ? 1.5707964f : -1.5707964f;
        angles[2] = speed>0 ? 3.1415927f : 0;
        angles[3] = speed>0 ? -1.5707964f : 1.5707964f;
        angles[4] = angles[0];
        iterations[0] = size.width*0.5f/((size.width+size.height)*2);
        iterations[1] = size.height/((size.width+size.height)*2);
        iterations[2] = size.width/((size.width+size.height)*2);
        iterations[3] = size.height/((size.width+size.height)*2);
        iterations[4] = iterations[0];
        return this;
    }
    
    
    /**
     * Static scratch point shared by every instance and overwritten on each update call.
     */
    static FloatPoint tmpPosition_updateEmitterInst = new FloatPoint();
    public void updateEmitterInst(EmitterInst emitterInst) {
        // Divides the iteration by the magnitude of speed, passes it through M.fmodf with 1 and
        // stores the result back; the loop below reads it as a fraction of one lap.
        emitterInst.iteration = M.fmodf(emitterInst.iteration/M.fabsf(this.speed),1);
        float iterationTmp = emitterInst.iteration;
        int index;
        // Subtracts segment shares until the remainder fits inside one. With the 4x2 shares, 0.4
        // leaves 0.0667 in segment 2, whose local fraction is 0.0667/(4/12) = 0.2.
        for(index=0;iterationTmp>=iterations[index];index++) {
            iterationTmp -= iterations[index];
        }
        emitterInst.setAngle(angles[index]);
        {
            // Interpolates between the segment's start and end waypoints; positions[5] repeats
            // positions[0], so the last segment closes the lap.
            FloatPoint position = Util.FloatPointLerp(tmpPosition_updateEmitterInst,positions[index],positions[index+1],iterationTmp/iterations[index]);
            emitterInst.setPosition(position);
        }
    }
    
    
    public void updateParticleTransformation(SimpleTransformation transformation, float iter, EmitterInst emitterInst) {
        
    }
    
    public void updateParticleTint(FloatColor tint, FloatRef iterationInc, float timeSinceLastUpdate, EmitterInst emitterInst) {
        
    }
    
}
