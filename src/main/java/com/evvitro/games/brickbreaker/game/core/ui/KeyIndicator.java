/*
 * Shows a key pickup that pops up where it was found, holds, and then arcs into a fixed slot near
 * the top-left of the view, where it stays. initAt or initFromData sets the frame and the target
 * slot. iterateByDelta advances a clock that stops at 3. drawWithMatrix reads that clock to choose
 * a scale and a position between the start point and the slot. The clock is saved after the base
 * class's data, and that order must match on load.
 */
package com.evvitro.games.brickbreaker.game.core.ui;

import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.VirtualGameObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class KeyIndicator extends VirtualGameObject
{
    public Frame frame;
    public EmitterInst emitterInst;
    public float iteration;
    /**
     * Target slot in view coordinates; levelOffset is added only at draw time, so the slot follows
     * level scrolling.
     */
    public FloatPoint finalPosition;

    public KeyIndicator()
    {
        super();
        // Taken once here and then changed in place by set, so both init paths reuse the same
        // point object.
        finalPosition = P.floatPointPWP.next();
    }
    public KeyIndicator initAt(FloatPoint pos, LevelInst levelInstIn)
    {
        super.initAt(pos, levelInstIn);
        this.layer = -2;
        this.frame = levelInst().gameTexture.frameGroups.get(2).frames.get(0);
        // Only this path creates the sparkle emitter and plays the sound. An indicator restored
        // from data keeps emitterInst null, which the draw guard handles.
        this.emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(levelInst().gameTexture.emitterBundles.get(10).emitters.get(0), 0, Util.FloatPointZeroNew(), true, true);
        // The slot is 52 units right of the view's left edge and 136 below its top after padding,
        // cancelling worldOffset.
        finalPosition.set(P.FloatPointMake_P_N(-levelInst().worldOffset.x + 52f, -levelInst().worldOffset.y + levelInst().viewSize.height - levelInst().viewHeightPadding - 136f));
        levelInst().playSound("SpecialTreasure-Reveal");
        return this;
    }
    public KeyIndicator initFromData(NSData data, IntRef offset, LevelInst levelInstIn)
    {
        super.initFromData(data, offset, levelInstIn);
        this.layer = -2;
        this.frame = levelInst().gameTexture.frameGroups.get(2).frames.get(0);
        finalPosition.set(P.FloatPointMake_P_N(-levelInst().worldOffset.x + 52f, -levelInst().worldOffset.y + levelInst().viewSize.height - levelInst().viewHeightPadding - 136f));
        return this;
    }

    public boolean iterateByDelta(float delta)
    {
        // Clamps to exactly 3f so the equality test in drawWithMatrix can detect the resting
        // state. Returning false keeps the object alive.
        if (iteration < 3f)
            iteration = M.MIN(iteration + delta, 3f);
        return false;
    }

    public void drawWithMatrix(GLKMatrix4 modelViewProjectionMatrix)
    {
        float interval =  0;
        GLKMatrix4 mtx;
        // At rest the key is drawn at the slot at half scale.
        if (iteration == 3f)
            mtx = GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(drawWithMatrix_tmp1M4, modelViewProjectionMatrix, finalPosition.x, finalPosition.y + levelInst().levelOffset, 0f), 1f * 0.5f);
        else
        {
            // Travel happens only over 2.25–3. Before that, interval stays 0 and the key sits at
            // its start position.
            if (iteration > 2.25f)
                interval = Util.halfSineInterval(Util.normalizedInterval(iteration, 2.25f, 3f));
            float scale;
            // The pop-in peaks at scale 2 when t/1.5·5π/6 = π/2, i.e. t = 0.9, and ends at
            // 2·sin(5π/6) = 1 at t = 1.5, matching the hold value of 1.
            if (iteration < 1.5f)
                scale = M.sinf(iteration / 1.5f * 3.1415927f * 5.0f / 6.0f) * 2f;
            else if (iteration > 2.25f)
                scale = Util.bubbleInterval(Util.normalizedInterval(iteration, 2.25f, 3f));
            else
                scale = 1f;
            scale *= 0.5f;
            FloatPoint pos = Util.FloatPointLerp(P.FP.next(), position, P.FloatPointMake_P_N(finalPosition.x, finalPosition.y + levelInst().levelOffset), interval);
            // Lifts the path by a bubble-shaped amount scaled by 180 so the key arcs instead of
            // moving in a straight line.
            pos.y -= (Util.bubbleInterval(interval) - 1f) * 180f;
            mtx = GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(drawWithMatrix_tmp1M4, modelViewProjectionMatrix, pos), 1f * scale);
        }
        if (emitterInst != null)
            emitterInst.drawUsingAddWithMatrix(mtx, levelInst().globalTint);
        levelInst().glUtil.bindFloatColor(levelInst().globalTint);
        levelInst().glUtil.bind2DMatrix(mtx);
        frame.draw();
    }
    /**
     * Shared scratch matrix for every KeyIndicator; mtx is only valid until the next draw call
     * from any instance.
     */
    private static GLKMatrix4 drawWithMatrix_tmp1M4 = new GLKMatrix4();

    public void loadFromData(NSData data, IntRef index)
    {
        super.loadFromData(data, index);
        // Reads iteration right after the base class's fields, in the order saveToData writes
        // them.
        iteration = data.getBytes(iteration, index, F.sizeof(iteration));
    }
    public void saveToData(NSMutableData data)
    {
        super.saveToData(data);
        data.appendBytes(iteration, F.sizeof(iteration));
    }

}
