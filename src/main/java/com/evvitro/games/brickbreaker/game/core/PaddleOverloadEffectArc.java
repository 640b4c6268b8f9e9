/*
 * A short-lived arc sprite tagged with an event ID and drawn with one of the paddle's frames.
 * initWithEventID places it from a pair of end points and a side and gives it a random rotation
 * and spin. iterateByDelta moves and turns it and advances its progress over 0.9 seconds of game
 * time. drawWithMatrix uses that progress to set its alpha and scales the frame by the radius of
 * the circle through the end points. The frame and LevelInst are not part of the saved data, so
 * both init paths set them.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.brickbreaker.game.core.Paddles.Paddle;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class PaddleOverloadEffectArc {

    static GLKMatrix4 tmpM4 = new GLKMatrix4();

    public LevelInst levelInst;

    public FixedPoint endPoints = new FixedPoint();
    public Frame frame;
    public int eventID;

    public FloatPoint position = P.floatPointPWP.next();
    public float rotation;

    public FloatPoint velocity = P.floatPointPWP.next();


    public float iteration;

    /**
     * Position comes from the end points and side: end points (1, 2) on side 1 give x = 21 * (1 +
     * 2 - 3) = 0 and y = (10 + 5 * (2 - 1 - 1)) * 1 = 10, and side -1 gives y = -10. velocity
     * holds a side-signed drift in x and a spin rate in y.
     */
    public PaddleOverloadEffectArc initWithEventID( int _EventID, FixedPoint _EndPoints, int _Side, LevelInst _LevelInst ) {
        this.levelInst = _LevelInst;

        Paddle paddle = levelInst.paddle;
        this.frame = paddle.frameGroupBundle.frameGroups.get(6).frames.get(0);

        this.eventID = _EventID;
        this.endPoints.set(_EndPoints);

        this.position.set( 21.0f * ((float)this.endPoints.x + (float)this.endPoints.y - 3),
        (10.0f + 5.0f * ((float)this.endPoints.y - (float)this.endPoints.x - 1)) * (float)_Side
        );

        this.rotation = Util.randomFloat() * 6.2831855f;
        this.velocity.set( ((float)_Side) * 15.0f, (1.0f + Util.randomFloat()) * 1.5707964f );

        return this;
    }




    public PaddleOverloadEffectArc initFromData( NSData data, IntRef dataOffset, LevelInst _LevelInst)
    {
        this.levelInst = _LevelInst;

        Paddle paddle = levelInst.paddle;
        this.frame = paddle.frameGroupBundle.frameGroups.get(6).frames.get(0);

        loadFromData( data, dataOffset );

        return this;
    }

    /**
     * velocity.x moves the arc along y and velocity.y turns it. iteration runs from 0 to 1 over
     * 0.9 seconds: steps of 0.45 give 0.5 and then 1.0, and the method then returns true to report
     * the arc is done.
     */
    public boolean iterateByDelta(float gameTimeD) {
        this.position.y += this.velocity.x * gameTimeD;
        this.rotation += this.velocity.y * gameTimeD;

        this.iteration = M.MIN(this.iteration + (gameTimeD / 0.90f), 1.0f);

        return (this.iteration == 1);
    }

    public void drawWithMatrix(GLKMatrix4 m, float alphaMod) {

        GLKMatrix4 temp1;

        // With end points (1, 2), halfChord is 21; at position.y 10 the radius h below works out
        // to (441 + 100) / 20 = 27.05.
        float halfChord = ((endPoints.y - endPoints.x) * 21.0f);
        // radius of the circle through the arc's end points and its peak
        float h = (halfChord*halfChord + position.y*position.y) / (position.y*2.0f);

        // The scissor strip starts 57 below or 42 above worldOffset.y + 1530, depending on the
        // sign of the drift.
        levelInst.glUtil.updateScissorX(0, velocity.x < 0 ? levelInst.worldOffset.y + 1530 - 57.0f : levelInst.worldOffset.y + 1530 + 42.0f, levelInst.viewSize.width, 100.0f);

        // Shifting by position.y + 42 - h and scaling by h / 20 make the drawn frame grow with the
        // radius.
        temp1 = GLKit.GLKMatrix4Translate(P.M4_bind1, m, position.x, position.y + 42 - h, 0.0f);
        temp1 = GLKit.GLKMatrix4RotateZSelf(temp1, rotation);
        temp1 = GLUtil.GLKMatrix4Scale2Self(temp1, h / 20.0f);

        levelInst.glUtil.bind2DMatrix(temp1);

        float iterMod = Util.normalizedLinearSpike(iteration, 0.0f, 1.0f, 1 / 6.0f, 0.0f, 1.0f) * alphaMod;

        levelInst.glUtil.bindFloatColor(levelInst.globalTint, iterMod);
        frame.draw();

    }

    /**
     * Reads the six saved fields in the order saveToData writes them.
     */
    public void loadFromData( NSData data, IntRef dataOffset )
    {
        this.eventID = data.getBytes( this.eventID, dataOffset,  F.sizeof(this.eventID));
        this.endPoints = data.getBytes( this.endPoints, dataOffset, F.sizeof(this.endPoints));

        this.position = data.getBytes( this.position, dataOffset, F.sizeof(this.position));
        this.rotation = data.getBytes( this.rotation, dataOffset, F.sizeof(this.rotation) );
        this.velocity = data.getBytes( this.velocity, dataOffset, F.sizeof(this.velocity) );
        this.iteration = data.getBytes( this.iteration, dataOffset, F.sizeof(this.iteration) );
    }

    public void saveToData( NSMutableData data )
    {
        data.appendBytes( this.eventID, F.sizeof(this.eventID) );
        data.appendBytes( this.endPoints, F.sizeof(this.endPoints) );

        data.appendBytes( this.position, F.sizeof(this.position) );
        data.appendBytes( this.rotation, F.sizeof(this.rotation) );
        data.appendBytes( this.velocity, F.sizeof(this.velocity) );
        data.appendBytes( this.iteration, F.sizeof(this.iteration) );

    }

}
