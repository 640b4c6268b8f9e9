/*
 * Shows a ball-type picker above the paddle: a tap near the paddle fans the unlocked ball types
 * out along an arc, and a tap on one of them makes it the profile's ball type and collapses the
 * arc again. initForLevelInst must run first, since it fills the parallel arrays of types, upgrade
 * levels and arc offsets that every other method reads. handleTap starts state changes, and
 * iterateByDelta advances the timed ones (sliding an off-centre paddle, opening, closing) through
 * stateIteration and fadeIteration. The draw methods turn those two values into ball offsets,
 * fades and star sizes, and while the arc is hidden a looping emitter is drawn at the arc centre
 * instead.
 */
package com.evvitro.games.brickbreaker.game.core;

import android.opengl.GLES20;

import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.ui.CircleActivityIndicatorEmitterUpdater;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.U;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.FrameGroup;
import com.evvitro.games.lib.texture.TextureController;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class BallSelector {
    /**
     * Angle in radians between neighbouring upgrade stars; drawWithMatrix uses the same value as a
     * literal.
     */
    static final float starBaseAngle = 0.5625F;
    static final float starDistance = 18.0F;
    /**
     * Indexed by state.value; a true entry means drawWithMatrix draws the ball arc, and a false
     * one means it draws the closed emitter.
     */
    static final boolean[] stateDraws = new boolean[]{false, false, true, true, true};
    public LevelInst levelInst;
    public Core.BallSelectionState state = Core.BallSelectionState.getItem(0);
    /**
     * 0 means every ball sits at the arc centre and 1 means fully spread; while moving to centre
     * it instead counts the paddle slide down from 1.
     */
    public float stateIteration;
    /**
     * Fade of the unselected balls while closing, from 1 (opaque) down to 0.
     */
    public float fadeIteration;
    public float initialPaddlePosition;
    public EmitterInst closedEmitterInst;
    public float closedEmitterInstAlpha;
    /**
     * Index into ballTypes of the chosen ball, or -1 when nothing is chosen.
     */
    public int selectedBall;
    /**
     * ballTypes and ballTypeLevels are parallel; slot 0 is always the plain ball at level 1,
     * followed by each upgraded type in enum order.
     */
    public Core.BallType[] ballTypes;
    public int[] ballTypeLevels;
    public int ballCount;
    public FrameGroup ballSamplesFrameGroup;
    public Frame ballShadowFrame;
    public Frame upgradeStarFrame;
    /**
     * Offsets of each slot from the arc centre, which is 30 units above the paddle position.
     */
    public FloatPoint[] ballPositions;
    public float ballArcAngleBase;
    public float ballArcAngleOffset;
    public float ballArcRadius;

    /**
     * Counts the plain ball plus every type whose upgrade level is above 0, then fills the arrays
     * in two passes that must use the same upgrade mapping so the indices match. Upgrade types are
     * found by shifting the ball type from btFiery onto utBallTypeFiery.
     */
    public BallSelector initForLevelInst(LevelInst aLevelInst) {
        this.levelInst = aLevelInst;
        this.ballSamplesFrameGroup = this.levelInst.gameTexture.frameGroups.get(1);
        this.ballShadowFrame = this.ballSamplesFrameGroup.frames.get(this.ballSamplesFrameGroup.frames.count() - 2);
        this.upgradeStarFrame = this.ballSamplesFrameGroup.frames.get(this.ballSamplesFrameGroup.frames.count() - 1);
        this.ballCount = 1;
        for (int bt = Core.BallType.btFiery.value; bt < Core.BallType.btCount.value; bt++) {
            if (this.levelInst.profile.upgrades.currentLevelOfUpgrade(Core.UpgradeType.getItem((bt - Core.BallType.btFiery.value) + Core.UpgradeType.utBallTypeFiery.value)) > 0) {
                this.ballCount++;
            }
        }
        this.ballTypes = new Core.BallType[(this.ballCount * F.sizeof(Core.BallType.getItem(0)))];
        this.ballTypeLevels = new int[(F.sizeof("int") * this.ballCount)];
        this.ballPositions = U.createFloatPointArray(this.ballCount, true);
        this.ballTypes[0] = Core.BallType.btPlain;
        this.ballTypeLevels[0] = 1;
        int i = 1;
        for (int bt = Core.BallType.btFiery.value; bt < Core.BallType.btCount.value; bt++) {
            int level = this.levelInst.profile.upgrades.currentLevelOfUpgrade(Core.UpgradeType.getItem((bt - Core.BallType.btFiery.value) + Core.UpgradeType.utBallTypeFiery.value));
            if (level != 0) {
                this.ballTypes[i] = Core.BallType.getItem(bt);
                this.ballTypeLevels[i] = level;
                i++;
            }
        }
        // Divides half a turn among the ball types from btPlain to btCount, less half a slot; with
        // four types the offset is π/3.5 ≈ 0.898 rad.
        this.ballArcAngleOffset = 3.1415927f / ((float) ((Core.BallType.btCount.value - Core.BallType.btPlain.value) - 0.5f));
        // Starts the arc so that its slots are centred on 3π/2; for example, with 2 balls and a
        // 0.898 offset the base is about 3.814 and the slots fall at about 4.263 and 5.161.
        this.ballArcAngleBase = 4.712389f - ((((float) this.ballCount) * this.ballArcAngleOffset) * 0.5f);
        // Radius = 120 / offset, so the arc length between neighbouring slot centres is always 120
        // units, whatever the offset.
        this.ballArcRadius = 30.0f / (this.ballArcAngleOffset / 4.0f);
        for (i = 0; i < this.ballCount; i++) {
            this.ballPositions[i] = Util.FloatPointMakePolar(this.ballArcRadius, this.ballArcAngleBase + ((((float) i) + 0.5f) * this.ballArcAngleOffset));
        }
        this.selectedBall = -1;
        return this;
    }

    public void destroy() {
        this.levelInst.particleSystem.removeEmitterInst(this.closedEmitterInst);
    }

    public void dealloc() {
        F.free(this.ballTypes);
        F.free(this.ballTypeLevels);
        F.free(this.ballPositions);
    }

    public boolean isDrawing() {
        return stateDraws[this.state.value];
    }

    /**
     * Returns true only on the frames where the selector reaches the open or the closed state.
     * Each timed phase moves its value by delta / 0.35, so a full sweep takes 0.35 units of delta.
     */
    public boolean iterateByDelta(float delta) {
        boolean changed = false;
        if (this.levelInst.levelState == Core.LevelState.lsInProgress) {
            // The closed-state emitter is created lazily on the first in-progress frame and is
            // kept until destroy removes it.
            if (this.closedEmitterInst == null) {
                this.closedEmitterInst = this.levelInst.particleSystem.addEmitterInstWithEmitter(this.levelInst.gameTexture.emitters.get(9), 0, Util.FloatPointZeroPool(), false, true);
                this.closedEmitterInst.delegate = new CircleActivityIndicatorEmitterUpdater().initWithRadius(36.0f, -1.0f);
            }
            // Fades the closed emitter back in over 0.25 units of delta whenever the arc is
            // hidden; opening resets this alpha to 0.
            if (!isDrawing() && this.closedEmitterInstAlpha < 1.0f) {
                this.closedEmitterInstAlpha = M.MIN(this.closedEmitterInstAlpha + (delta / 0.25f), 1.0f);
            }
            FloatPoint fp;
            switch (this.state) {
                case bssMovingToCenter:
                    this.stateIteration = M.MAX(this.stateIteration - (delta / 0.35f), 0.0f);
                    // The offset is relative to initialPaddlePosition, and 540 is the midpoint of
                    // the 360 to 720 band that handleTap treats as centred.
                    this.levelInst.paddle.changeTranslationTo(Util.lerp(540.0f, this.initialPaddlePosition, Util.halfSineInterval(this.stateIteration)) - this.initialPaddlePosition);
                    // Once the slide ends, this does the same opening as a tap on an
                    // already-centred paddle: a burst of two emitters at the arc centre and a
                    // sound.
                    if (this.stateIteration == 0.0f) {
                        fp = this.levelInst.paddle.position(P.FP.next());
                        fp.y -= 30.0f;
                        this.state = Core.BallSelectionState.bssOpening;
                        this.closedEmitterInstAlpha = 0.0f;
                        this.levelInst.particleSystem.addEmitterInstWithEmitter(this.levelInst.gameTexture.emitterBundles.get(6).emitters.get(0), 0, fp, true, true);
                        this.levelInst.particleSystem.addEmitterInstWithEmitter(this.levelInst.gameTexture.emitterBundles.get(6).emitters.get(1), 0, fp, true, true);
                        this.levelInst.playSound("Ball-Collision-Fiery");
                        break;
                    }
                    break;
                case bssOpening:
                    this.stateIteration = M.MIN(this.stateIteration + (delta / 0.35f), 1.0f);
                    if (this.stateIteration == 1.0f) {
                        this.state = Core.BallSelectionState.bssOpen;
                        changed = true;
                        break;
                    }
                    break;
                case bssClosing:
                    this.fadeIteration = M.MAX(this.fadeIteration - (delta / 0.35f), 0.0f);
                    // handleTap sets stateIteration to 0.999 on selection; at exactly 1 this
                    // branch would never shrink it, and the closing would never finish.
                    if (this.stateIteration < 1.0f) {
                        this.stateIteration = M.MAX(this.stateIteration - (delta / 0.35f), 0.0f);
                    }
                    if (this.stateIteration == 0.0f) {
                        this.state = Core.BallSelectionState.bssClosed;
                        this.selectedBall = -1;
                        changed = true;
                        break;
                    }
                    break;
            }
        }
        return changed;
    }

    GLKMatrix4 tmp1M4_drawShadowsWithMatrix = new GLKMatrix4();

    /**
     * The selected ball (and, outside closing, every ball) sits at its slot scaled by
     * sin(stateIteration·π/2); at 0.5 this is about 0.707 of the radius. While closing, the other
     * balls stay at full radius and fade out with sin(fadeIteration·π/2).
     */
    public void drawShadowsWithMatrix(GLKMatrix4 m4) {
        FloatPoint paddlePosition = this.levelInst.paddle.position(P.FP.next());
        float iterationOffset = M.sinf(this.stateIteration * 1.5707964f);
        float ballFade = this.state == Core.BallSelectionState.bssClosing ? M.sinf(this.fadeIteration * 1.5707964f) : 1.0f;
        GLKMatrix4 m4_1 = GLKit.GLKMatrix4TranslateSelf(this.tmp1M4_drawShadowsWithMatrix.set(m4), paddlePosition.x, paddlePosition.y - 30.0f, 0.0f);
        for (int i = 0; i < this.ballCount; i++) {
            this.levelInst.glUtil.bind2DMatrix(this.state == Core.BallSelectionState.bssClosing && i != this.selectedBall ? GLUtil.GLKMatrix4Translate2Pool(m4_1, this.ballPositions[i]) : GLUtil.GLKMatrix4Translate2Pool(m4_1, Util.FloatPointMul(P.FP.next(), this.ballPositions[i], iterationOffset)));
            this.levelInst.glUtil.bindFloatColor((ballFade >= 1.0f || i == this.selectedBall) ? this.levelInst.globalTint : Util.FloatColorFadePool(this.levelInst.globalTint, ballFade));
            this.ballShadowFrame.draw();
        }
        this.levelInst.glUtil.bindFloatColor(this.levelInst.globalTint);
    }

    static GLKMatrix4 tmp1M4_drawWithMatrix = new GLKMatrix4();

    /**
     * First draws each ball as an 8-vertex triangle fan (mode 6) scaled to 30 units. The shader
     * gets three texture rects per type, taken from frames type·3 to type·3+2, while the last two
     * frames in the group hold the shadow and the star.
     */
    public void drawWithMatrix(GLKMatrix4 m4) {
        float iterationOffset;
        float ballFade;
        int i;
        FloatPoint paddlePosition = this.levelInst.paddle.position(P.FP.next());
        GLKMatrix4 m4_1 = GLKit.GLKMatrix4TranslateSelf(tmp1M4_drawWithMatrix.set(m4), paddlePosition.x, paddlePosition.y - 30.0f, 0.0f);
        if (isDrawing()) {
            FloatPoint[] ballOffsets = new FloatPoint[this.ballCount];
            iterationOffset = M.sinf(this.stateIteration * 1.5707964f);
            ballFade = this.state == Core.BallSelectionState.bssClosing ? M.sinf(this.fadeIteration * 1.5707964f) : 1.0f;
            // Stars only appear in the last part of the spread: they are invisible until the
            // spread factor reaches 0.75 and full at 1, and they use this value as both alpha and
            // scale.
            float starFade = Util.normalizedInterval(iterationOffset, 0.75f, 1.0f);
            this.levelInst.glUtil.bindProgram(19);
            Ball.frameVertexArray().bindArray();
            this.ballSamplesFrameGroup.frames.get(0).textureImage.bind();
            this.levelInst.glUtil.bindFloatPoint(Util.FloatPointMakePool(1.0f, 0.0f), 33);
            for (i = 0; i < this.ballCount; i++) {
                int ballType = this.ballTypes[i].value - Core.BallType.btPlain.value;
                ballOffsets[i] = (this.state == Core.BallSelectionState.bssClosing && i != this.selectedBall) ? this.ballPositions[i] : Util.FloatPointMul(P.FP.next(), this.ballPositions[i], iterationOffset);
                this.levelInst.glUtil.bindFloatRect(this.ballSamplesFrameGroup.frames.get(ballType * 3).textureRect, 34);
                this.levelInst.glUtil.bindFloatRect(this.ballSamplesFrameGroup.frames.get((ballType * 3) + 1).textureRect, 35);
                this.levelInst.glUtil.bindFloatRect(this.ballSamplesFrameGroup.frames.get((ballType * 3) + 2).textureRect, 36);
                this.levelInst.glUtil.bindFloatColor((ballFade >= 1.0f || i == this.selectedBall) ? this.levelInst.globalTint : Util.FloatColorFade(P.FC.next(), this.levelInst.globalTint, ballFade));
                this.levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2Pool(m4_1, ballOffsets[i]), 30.0f));
                GLES20.glDrawArrays(6, 0, 8);
            }
            this.levelInst.glUtil.bindFloatColor(this.levelInst.globalTint);
            this.levelInst.glUtil.bindProgram(1);
            this.levelInst.glUtil.bindFloatColor(this.levelInst.globalTint, starFade);
            for (i = 0; i < this.ballCount; i++) {
                for (int j = 0; j < this.ballTypeLevels[i]; j++) {
                    // Centres the stars of each ball on π/2 and spaces them 0.5625 rad apart;
                    // level 3 gives π/2 − 0.5625, π/2 and π/2 + 0.5625, each 48 units from the
                    // ball centre.
                    float angle = 1.5707964f + ((((float) (-(this.ballTypeLevels[i] - 1))) * 0.5625f) * 0.5f) + (((float) j) * 0.5625f);
                    this.levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(P.M4.next(), m4_1, ballOffsets[i].x + (48.0f * M.cosf(angle)), ballOffsets[i].y + (48.0f * M.sinf(angle)), 0.0f), starFade));
                    this.upgradeStarFrame.draw();
                }
            }
        } else if (this.closedEmitterInst != null) {
            // The closed emitter is drawn in place of the arc whenever the current state is not a
            // drawing state.
            this.closedEmitterInst.drawWithMatrix(m4_1, Util.FloatColorFadePool(this.levelInst.globalTint, this.closedEmitterInstAlpha));
        }
        this.levelInst.glUtil.bindFloatColor(this.levelInst.globalTint);
    }

    /**
     * Returns false for a tap in any state other than closed or open, and for a closed-state tap
     * that misses the paddle area.
     */
    public boolean handleTap(FloatPoint touchPosition) {
        boolean handled = true;
        switch (this.state) {
            case bssClosed:
                FloatPoint paddlePosition = this.levelInst.paddle.position(P.FP.next());
                paddlePosition.y -= 30.0f;
                // The hit area runs 90 units either side of the arc centre horizontally, and from
                // 90 units before it to 60 units past it vertically.
                if (Util.FloatRectContainsPoint(Util.FloatRectMake(paddlePosition.x - 90.0f, paddlePosition.y - 90.0f, 180.0f, 150.0f), touchPosition)) {
                    // A paddle outside the 360 to 720 band first slides to the centre, presumably
                    // so the arc fits on screen; iterateByDelta then finishes the opening.
                    if (!Util.inRange(paddlePosition.x, 360.0f, 720.0f)) {
                        this.state = Core.BallSelectionState.bssMovingToCenter;
                        this.stateIteration = 1.0f;
                        this.levelInst.paddle.beginTranslation();
                        this.initialPaddlePosition = paddlePosition.x;
                        break;
                    }
                    this.state = Core.BallSelectionState.bssOpening;
                    this.closedEmitterInstAlpha = 0.0f;
                    this.levelInst.particleSystem.addEmitterInstWithEmitter(this.levelInst.gameTexture.emitterBundles.get(6).emitters.get(0), 0, paddlePosition, true, true);
                    this.levelInst.particleSystem.addEmitterInstWithEmitter(this.levelInst.gameTexture.emitterBundles.get(6).emitters.get(1), 0, paddlePosition, true, true);
                    this.levelInst.playSound("Ball-Collision-Fiery");
                    break;
                }
            // A closed-state tap that misses the hit area falls through here and is reported as
            // not handled.
            default:
                handled = false;
                break;
            case bssOpen:
                FloatPoint paddlePosition2 = this.levelInst.paddle.position(P.FP.next());
                paddlePosition2.y -= 30.0f;
                // This modifies the caller's touchPosition so that it becomes relative to the arc
                // centre.
                touchPosition.x -= paddlePosition2.x;
                touchPosition.y -= paddlePosition2.y;
                FloatPoint polarPosition = Util.FloatPointMakePolarFromCartesian(touchPosition);
                // The radial part becomes the distance from the arc line, which must be within 60
                // units for a hit.
                polarPosition.x -= this.ballArcRadius;
                // Convert the touch angle into a ball slot index along the arc
                float polarAngle = polarPosition.y;
                // Angles below π/2 get a full turn added so that the arc around 3π/2 is
                // continuous. After subtracting the base and dividing by the offset (the ballCount
                // factors cancel), the whole part is the slot index; for example, 4.263 − 3.814 =
                // 0.449, divided by 0.898 gives 0.5, which is slot 0.
                polarPosition.y = (polarPosition.y < 1.5707964f ? 6.2831855f : 0.0f) - this.ballArcAngleBase + polarAngle;
                polarPosition.y *= this.ballCount / (this.ballArcAngleOffset * this.ballCount);
                if (M.fabsf(polarPosition.x) <= 60.0f && Util.inRange(M.truncf(polarPosition.y), 0.0f, (float) (this.ballCount - 1))) {
                    this.selectedBall = (int) M.truncf(polarPosition.y);
                    this.state = Core.BallSelectionState.bssClosing;
                    this.fadeIteration = 1.0f;
                    for (int i = 0; i < this.ballCount; i++) {
                        if (i != this.selectedBall) {
                            this.levelInst.particleSystem.addEmitterInstWithEmitter(this.levelInst.gameTexture.emitterBundles.get(6).emitters.get(2), 0, Util.FloatPointMakePool(paddlePosition2.x + this.ballPositions[i].x, paddlePosition2.y + this.ballPositions[i].y), true, true);
                        }
                    }
                    this.levelInst.playSound("Ball-Effect-Overload-Apply");
                    // Switches the in-game ball texture before updateBallType so that the new ball
                    // type is drawn with the swapped images.
                    this.levelInst.profile.ballType = this.ballTypes[this.selectedBall];
                    this.levelInst.gameData.replaceInGameBallTypeTexture(this.levelInst.profile.ballType, this.levelInst.ballType);
                    TextureController.sharedTextureController().exchangeTextureImages();
                    this.levelInst.updateBallType();
                    this.stateIteration = 0.999f;
                    break;
                }
        }
        return handled;
    }
}
