/*
 * Shows a ball-streak counter as a spinning badge with the current value drawn on top, on the
 * layer behind normal objects. Three timers drive all the animation. scaleIteration grows the
 * badge in from 0 to 1, and finish() sets it to -1 so it shrinks back to 0, at which point
 * iterateByDelta returns true. incrementIteration replays a pop on each increment().
 * rotationIteration accumulates a spin whose speed depends on the other two timers. Save and load
 * stream the value and the three timers after the base object's data.
 */
package com.evvitro.games.brickbreaker.game.core.ui;

import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.VirtualGameObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class BallStreakBonusIndicator extends VirtualGameObject {
    private static GLKMatrix4 bindM = new GLKMatrix4();
    private static GLKMatrix4 drawWithMatrix_tmp1M4 = new GLKMatrix4();

    public float scaleIteration;
    public float incrementIteration;
    public float rotationIteration;
    public int value;
    public String valueText;
    public Frame frame;

    @Override
    public BallStreakBonusIndicator initAt(FloatPoint _position, LevelInst _levelInst) {
        super.initAt(_position, _levelInst);
        layer = -1;
        // The frame is not saved, so initFromData looks it up again in the same way.
        frame = levelInst().gameTexture.frameGroups.get(6).frames.get(19);
        value = 1;
        // valueText is kept in step with value and rebuilt whenever value changes, including after
        // a load.
        valueText = String.format(Locale.US, "%d", value);
        // A value of 1 means no pop animation is pending. scaleIteration starts at 0, so the badge
        // grows in.
        incrementIteration = 1.0f;
        return this;
    }

    @Override
    public BallStreakBonusIndicator initFromData(NSData _data, IntRef _ptr, LevelInst _levelInst) {
        super.initFromData(_data, _ptr, _levelInst);
        layer = -1;
        frame = levelInst().gameTexture.frameGroups.get(6).frames.get(19);
        return this;
    }

    public void increment() {
        value++;
        valueText = String.format(Locale.US, "%d", value);
        // If the pop is more than half done, it restarts at the mirrored point, e.g. 0.8 becomes
        // 0.2. If it is half done or less, it is left alone, so rapid increments do not keep
        // resetting it.
        if (incrementIteration > 0.5f) {
            incrementIteration = 1.0f-incrementIteration;
        }
    }

    public void finish() {
        // The value -1 counts up to 0 over 0.25 s. Drawing uses the absolute value, so the badge
        // shrinks from full size to nothing.
        scaleIteration = -1.0f;
        levelInst().playSound("GoldCollectable-Collect");
    }

    //GameObject
    @Override
    public boolean iterateByDelta(float _delta) {
        if (scaleIteration < 0) {
            // The return value becomes true only when the shrink from finish() reaches exactly 0,
            // since the clamp lands on 0.
            scaleIteration = M.MIN(scaleIteration + _delta / 0.25f, 0.0f);
            if (scaleIteration == 0) return true;
        }
        else if (scaleIteration < 1) {
            scaleIteration = M.MIN(scaleIteration + _delta / 0.25f, 1.0f);
        }
        if (incrementIteration < 1) {
            incrementIteration = M.MIN(incrementIteration + _delta / 0.25f, 1.0f);
        }
        // The first factor is 1 at full scale and rises to 16 at scale 0, so the badge spins
        // faster while it grows in or shrinks away.
        rotationIteration += _delta * M.powf(2.0f - M.fabsf(scaleIteration), 4) * M.powf(Util.bubbleInterval(incrementIteration), 6);
        return false;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 _parentMatrix) {
        float sc = Util.bubbleUpInterval(M.fabsf(scaleIteration));
        GLKMatrix4 scaledMatrix = GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(drawWithMatrix_tmp1M4, _parentMatrix, position), sc * 0.875f);
        levelInst().glUtil.bind2DMatrix(
                GLKit.GLKMatrix4RotateZ(bindM,
                        scaledMatrix,
                        rotationIteration * 3.1415927f / 3.0f
                )
        );
        // Alpha is sc/0.75 clamped to 1, so the badge is fully opaque once sc reaches 0.75.
        levelInst().glUtil.bindFloatColor(levelInst().globalTint, M.MIN(sc / 0.75f, 1.0f));
        frame.draw();
        // the value text is drawn unrotated
        levelInst().gameData.bonusFont.drawText(
                valueText, Util.FloatPointMake(P.FP_fontDraw_1, 0, -3),
                Util.bubbleInterval(incrementIteration),
                Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0,
                scaledMatrix
        );
    }

    @Override
    public void loadFromData(NSData _data, IntRef _ptr) {
        super.loadFromData(_data, _ptr);
        // Fields are read in the same order that saveToData appends them.
        value = _data.getBytes(value, _ptr);
        valueText = String.format(Locale.US, "%d", value);
        scaleIteration = _data.getBytes(scaleIteration, _ptr);
        incrementIteration = _data.getBytes(incrementIteration, _ptr);
        rotationIteration = _data.getBytes(rotationIteration, _ptr);
    }

    @Override
    public void saveToData(NSMutableData _data) {
        super.saveToData(_data);
        _data.appendBytes(value);
        _data.appendBytes(scaleIteration);
        _data.appendBytes(incrementIteration);
        _data.appendBytes(rotationIteration);
    }
}
