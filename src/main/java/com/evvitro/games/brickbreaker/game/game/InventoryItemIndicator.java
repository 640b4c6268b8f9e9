/*
 * Animates a collected inventory item. After an optional delay, the frame rises from position for
 * 2 seconds, then flies to targetPosition while fading and shrinking, and finishes at iteration 3.
 * iterateByDelta advances the counter and plays the collect sound once as it passes 2;
 * drawWithMatrix derives position, alpha and scale from that counter.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class InventoryItemIndicator implements OverlayAnimation {
    public FloatPoint position;
    public FloatPoint targetPosition;
    FloatPoint offset;
    public float iteration;
    public Frame frame;
    public boolean instant;

    public InventoryItemIndicator() {
        super();

        position = P.floatPointPWP.next();
        targetPosition = P.floatPointPWP.next();
        offset = new FloatPoint();
    }

    public InventoryItemIndicator initAt(FloatPoint _position, FloatPoint _targetPosition, Frame _frame, float delay, boolean _instant) {
        position.set(_position);
        targetPosition.set(_targetPosition);
        frame = _frame;
        instant = _instant;
        // Start values: -delay when delayed, otherwise 2.0 for an instant item, which skips the
        // rise, or 0.
        iteration = (delay > 0.0f ? -delay : (_instant ? 2.0f : 0.0f));

        if (_instant) {
            // Moves the start down by 60 * (pi/2 + Util.M_SQRT3_2), the same form as the rise that
            // drawWithMatrix subtracts once both of its intervals are complete.
            position.y += 60.0 * (1.5707964f + Util.M_SQRT3_2);
        }
        return this;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        float prevIteration = iteration;
        iteration += delta;

        // When the delay ends, an instant item with a delay jumps straight to the flight phase.
        // Shifting prevIteration too lets the sound check below still fire on that jump.
        if (prevIteration <= 0.0f && iteration > 0.0f && instant) {
            prevIteration += 2.0f;
            iteration += 2.0f;
        }

        if (prevIteration <= 2.0f && iteration > 2.0f) {
            Game.game().gameData.sounds.soundForKey("Menu-Main-CollectInventoryItem").setNeedsPlaying(true);
        }

        return (iteration >= 3.0f);
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 baseM, FloatColor globalColor) {
        if (iteration > 0.0f) {
            offset.set(position);

            //Calc position and alpha
            float alpha = M.sinf(Util.normalizedInterval(iteration, 0.0f, 0.375f) * 3.1415927f / 3.0f);
            offset.y -= (alpha + Util.normalizedInterval(iteration, 0.375f, 2.0f) * 1.5707964f) * 60.0f;
            alpha /= (Util.M_SQRT3_2);

            if (iteration > 2.0f) {
                alpha = Util.halfSineInterval(Util.normalizedInterval(iteration, 2.0f, 3.0f));
                offset.set(Util.FloatPointLerp(P.FP.next(), offset, targetPosition, alpha));
                alpha = M.cosf(alpha * 1.5707964f);
            }
            // The scale runs from 1.0 at full alpha down to 0.4 as alpha reaches 0.
            GLUtil.sharedUtil().bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(P.M4_bind1, baseM, offset), 0.6f * alpha + 0.4f));
            GLUtil.sharedUtil().bindFloatColor(globalColor, alpha);
            frame.draw();
        }
    }

    @Override
    public boolean isBelowParticles() {
        return false;
    }

    @Override
    public boolean isOnSubMenu() {
        return false;
    }
}
