/*
 * Shows a tablet piece that pops up where it was found, holds, and then arcs into a slot near the
 * top-left of the view, where it stays. The piece index chooses its frame, its emitter and a small
 * offset, so the pieces land beside each other in the slot. initAt or initFromData prepares the
 * object, iterateByDelta advances a clock that stops at 3, and drawWithMatrix turns that clock
 * into a scale and a position. The piece and the clock are serialized after the base class's data.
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

public class TabletIndicator extends VirtualGameObject
{
    public Frame frame;
    public EmitterInst emitterInst;
    public float iteration;
    public int piece;
    public FloatPoint finalPosition;
    /**
     * Indexed by piece, so piece must be 0 or 1. Piece 0 lands 5 units right and 5 up of the
     * shared slot, piece 1 the opposite way.
     */
    static final FloatPoint[] pieceOffsets = new FloatPoint[] {
        new FloatPoint(5f, -5f),
        new FloatPoint(-5f, 5f)};
    public TabletIndicator()
    {
        super();
        finalPosition = P.floatPointPWP.next();
    }
    public TabletIndicator initAt(FloatPoint pos, int piece, LevelInst levelInstIn)
    {
        super.initAt(pos, levelInstIn);
        this.layer = -2;
        this.piece = piece;
        // The piece picks the frame from group 4, and the emitter below from bundle 12.
        this.frame = levelInst().gameTexture.frameGroups.get(4).frames.get(this.piece);
        this.emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(levelInst().gameTexture.emitterBundles.get(12).emitters.get(this.piece), 0, Util.FloatPointZeroNew(), true, true);
        // The slot is 52 units from the left and 160 below the padded top, plus the piece offset.
        // For piece 0 that gives x = -worldOffset.x + 57 and y = top - 165.
        finalPosition.set(-levelInst().worldOffset.x + 52f + pieceOffsets[this.piece].x, -levelInst().worldOffset.y + levelInst().viewSize.height - levelInst().viewHeightPadding - 160f + pieceOffsets[this.piece].y);
        levelInst().playSound("SpecialTreasure-Reveal");
        return this;
    }
    public TabletIndicator initFromData(NSData data, IntRef offset, LevelInst levelInstIn)
    {
        super.initFromData(data, offset, levelInstIn);
        this.layer = -2;
        // this.piece must already be restored at this point, because both the frame lookup and
        // pieceOffsets index by it. An instance restored this way has no emitter and plays no
        // sound.
        this.frame = levelInst().gameTexture.frameGroups.get(4).frames.get(this.piece);
        finalPosition.set(-levelInst().worldOffset.x + 52f + pieceOffsets[this.piece].x, -levelInst().worldOffset.y + levelInst().viewSize.height - levelInst().viewHeightPadding - 160f + pieceOffsets[this.piece].y);
        return this;
    }

    public boolean iterateByDelta(float delta)
    {
        // Clamping to exactly 3f lets drawWithMatrix detect the resting state by equality.
        // Returning false keeps the object in play.
        if (iteration < 3f)
            iteration = M.MIN(iteration + delta, 3f);
        return false;
    }

    public void drawWithMatrix(GLKMatrix4 modelViewProjectionMatrix)
    {
        float interval =  0;
        GLKMatrix4 mtx;
        if (iteration == 3f)
            mtx = GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(drawWithMatrix_tmp1M4, modelViewProjectionMatrix, finalPosition.x, finalPosition.y + levelInst().levelOffset, 0f), 1f * 0.5f);
        else
        {
            // interval stays 0 until 2.25, so the piece remains at its start point. It then eases
            // to 1 at 3.
            if (iteration > 2.25f)
                interval = Util.halfSineInterval(Util.normalizedInterval(iteration, 2.25f, 3f));
            float scale;
            // The pop-in reaches its peak scale of 2 at t = 0.9 and settles to 1 at t = 1.5, which
            // joins smoothly with the hold phase.
            if (iteration < 1.5f)
                scale = M.sinf(iteration / 1.5f * 3.1415927f * 5.0f / 6.0f) * 2f;
            else if (iteration > 2.25f)
                scale = Util.bubbleInterval(Util.normalizedInterval(iteration, 2.25f, 3f));
            else
                scale = 1f;
            // The whole curve is halved, so the resting size matches the 0.5 used at the slot.
            scale *= 0.5f;
            FloatPoint pos = Util.FloatPointLerp(P.FP.next(), position, P.FloatPointMake_P_N(finalPosition.x, finalPosition.y + levelInst().levelOffset), interval);
            // A bubble-shaped lift scaled by 180 bends the flight path into an arc.
            pos.y -= (Util.bubbleInterval(interval) - 1f) * 180f;
            mtx = GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(drawWithMatrix_tmp1M4, modelViewProjectionMatrix, pos), 1f * scale);
        }
        // The emitter exists only for pieces created through initAt; it is drawn first, beneath
        // the frame, with the same matrix.
        if (emitterInst != null)
            emitterInst.drawUsingAddWithMatrix(mtx, levelInst().globalTint);
        levelInst().glUtil.bindFloatColor(levelInst().globalTint);
        levelInst().glUtil.bind2DMatrix(mtx);
        frame.draw();
    }
    /**
     * A scratch matrix shared by all TabletIndicator instances, overwritten on every draw.
     */
    private static GLKMatrix4 drawWithMatrix_tmp1M4 = new GLKMatrix4();

    public void loadFromData(NSData data, IntRef index)
    {
        super.loadFromData(data, index);
        // piece is read before iteration to match the write order in saveToData.
        piece = data.getBytes(piece, index, F.sizeof(piece));
        iteration = data.getBytes(iteration, index, F.sizeof(iteration));
    }
    public void saveToData(NSMutableData data)
    {
        super.saveToData(data);
        data.appendBytes(piece, F.sizeof(piece));
        data.appendBytes(iteration, F.sizeof(iteration));
    }

}
