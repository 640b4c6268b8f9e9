/*
 * Runs an in-level chooser that lets the player switch paddle type with arrows beside the paddle
 * and pick a ball type from an arc of balls that fans out around the ball's rest spot above the
 * paddle. initForLevelInst must run first: it builds the paddle and ball lists from the profile's
 * upgrades and lays out the arc. handleTap starts a transition from the idle or ball-open state.
 * iterateByDelta then advances the timed state machine through stateIteration and fadeIteration,
 * and swaps the profile type, textures and level objects at the right moment. The two draw methods
 * read the same state and timers to place the balls, shadows, arrows and stars. destroy removes
 * the particle emitter that the idle state adds lazily.
 */
package com.evvitro.games.brickbreaker.game.core;

import android.opengl.GLES20;

import com.evvitro.games.Enums;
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
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class PaddleAndBallSelector {

    public LevelInst levelInst;
    public boolean isPaddleSelectorActive;
    public boolean isBallSelectorActive;
    private boolean isEnabled;
    /**
     * Starts at the enum's first item, so a fresh selector is in whatever state value 0 is until
     * setState is called.
     */
    private Enums.PaddleAndBallSelectionState state = Enums.PaddleAndBallSelectionState.getItem(0);
    public int selectedPaddleTypeIndex;
    int paddleCount;
    /**
     * Index 0 always holds the plain paddle; later slots hold unlocked, level-valid types in enum
     * order.
     */
    public Enums.PaddleType paddleTypes[];
    int paddleTypeLevels[];
    public FrameGroup ballSamplesFrameGroup;
    public Frame ballShadowFrame;
    public Frame upgradeStarFrame;
    public float ballArcAngleBase;
    public float ballArcAngleOffset;
    public float ballArcRadius;
    /**
     * Offsets of each ball slot from the ball rest spot (paddle x, paddle y minus 30), not world
     * positions.
     */
    public FloatPoint[] ballPositions;
    public int selectedBallTypeIndex;
    public Enums.BallType ballTypes[];
    public int ballTypeLevels[];
    /**
     * Invalid balls are still listed and drawn at half alpha, but a tap on them is rejected.
     */
    public boolean ballTypeValidities[];
    /**
     * Paddle x captured when a scroll or move-to-center starts; the translation math lerps
     * relative to it.
     */
    public float initialPaddlePosition;
    /**
     * Shared timer whose meaning depends on state: an idle wiggle phase looping 0 to 1, a
     * countdown from 1 while scrolling or centering, a count up from 0 while opening, and a
     * countdown while closing.
     */
    public float stateIteration;
    /**
     * Only used while closing: fades the unselected balls from 1 to 0 over 0.35 s.
     */
    public float fadeIteration;
    /**
     * Idle ring indicator around the ball spot, created on the first iterateByDelta once the ball
     * selector is active.
     */
    public EmitterInst closedEmitterInst;
    public float idleIndicatorAlpha;
    public int ballCount;

    /**
     * Angular gap in radians between neighbouring upgrade stars under a ball.
     */
    static final float starBaseAngle = 0.5625f;
    static final float starDistance = 18.0f;

    public PaddleAndBallSelector() {
        super();
    }

    /**
     * Frame group 1 stores three frames per ball type from index 0 (used as three texture rects),
     * then the shadow and the star as its last two frames. A selector turns on only when at least
     * two types of its kind are upgraded.
     */
    public PaddleAndBallSelector initForLevelInst(LevelInst levelInst) {
        this.levelInst = levelInst;
        FrameGroup frameGroup = levelInst.gameTexture.frameGroups.get(1);
        ballSamplesFrameGroup = frameGroup;
        ballShadowFrame = frameGroup.frames.get(ballSamplesFrameGroup.frames.count() - 2);
        upgradeStarFrame = ballSamplesFrameGroup.frames.get(ballSamplesFrameGroup.frames.count() - 1);
        isPaddleSelectorActive = levelInst.profile.upgrades.paddleTypeUpgradeCount() >= 2;
        isBallSelectorActive = levelInst.profile.upgrades.ballTypeUpgradeCount() >= 2;
        isEnabled = true;
        paddleCount = 1;
        // Upgrade types are found by adding the paddle type's offset from ptFiery to
        // utPaddleTypeFiery, so both enums must list these types in the same order.
        for (int i = Enums.PaddleType.ptFiery.value; i < Enums.PaddleType.ptCount.value; i++) {
            if (levelInst.profile.upgrades.currentLevelOfUpgrade(Enums.UpgradeType.getItem(Enums.UpgradeType.utPaddleTypeFiery.value + (i - Enums.PaddleType.ptFiery.value))) > 0 && levelInst.isValidPaddleType(Enums.PaddleType.getItem(i))) {
                paddleCount++;
            }
        }
        paddleTypes = new Enums.PaddleType[paddleCount];
        paddleTypeLevels = new int[paddleCount];
        int paddleIndex = 0;
        // The plain paddle is always offered at level 1, even with no upgrades, so paddleCount is
        // at least 1 and the modulo in iterateByDelta never divides by zero.
        paddleTypes[paddleIndex] = Enums.PaddleType.ptPlain;
        paddleTypeLevels[paddleIndex] = 1;
        paddleIndex++;
        for (int i = Enums.PaddleType.ptFiery.value; i < Enums.PaddleType.ptCount.value; i++) {
            int typeLevel = levelInst.profile.upgrades.currentLevelOfUpgrade(Enums.UpgradeType.getItem(Enums.UpgradeType.utPaddleTypeFiery.value + (i - Enums.PaddleType.ptFiery.value)));
            // Like the count loop, this also requires isValidPaddleType, so every slot counted in
            // paddleCount is filled, and selection cycles over paddleCount.
            if (typeLevel != 0 && levelInst.isValidPaddleType(Enums.PaddleType.getItem(i))) {
                paddleTypes[paddleIndex] = Enums.PaddleType.getItem(i);
                paddleTypeLevels[paddleIndex] = typeLevel;
                // If the level uses the plain paddle or a type left out of the list,
                // selectedPaddleTypeIndex keeps its prior value (0 on a fresh object).
                if (i == levelInst.paddleType.value) {
                    selectedPaddleTypeIndex = paddleIndex;
                }
                paddleIndex++;
            }
        }
        // Unlike paddles, balls are counted without the validity check, so every upgraded ball
        // appears on the arc.
        ballCount = 1;
        for (int i = Enums.BallType.btFiery.value; i < Enums.BallType.btCount.value; i++) {
            if (levelInst.profile.upgrades.currentLevelOfUpgrade(Enums.UpgradeType.getItem(Enums.UpgradeType.utBallTypeFiery.value + (i - Enums.BallType.btFiery.value))) > 0) {
                ballCount++;
            }
        }
        ballTypes = new Enums.BallType[ballCount];
        ballTypeLevels = new int[ballCount];
        ballTypeValidities = new boolean[ballCount];
        ballPositions = U.createFloatPointArray(ballCount, true);
        int ballIndex = 0;
        ballTypes[ballIndex] = Enums.BallType.btPlain;
        ballTypeLevels[ballIndex] = 1;
        ballTypeValidities[ballIndex] = true;
        ballIndex++;
        for (int i = Enums.BallType.btFiery.value; i < Enums.BallType.btCount.value; i++) {
            int typeLevel = levelInst.profile.upgrades.currentLevelOfUpgrade(Enums.UpgradeType.getItem(Enums.UpgradeType.utBallTypeFiery.value + (i - Enums.BallType.btFiery.value)));
            if (typeLevel != 0) {
                ballTypes[ballIndex] = Enums.BallType.getItem(i);
                ballTypeLevels[ballIndex] = typeLevel;
                ballTypeValidities[ballIndex] = levelInst.isValidBallType(Enums.BallType.getItem(i));
                ballIndex++;
            }
        }
        // Worked example: if btCount minus btPlain were 4, the slot spacing is pi / 3.5, about
        // 0.898 rad, and the arc radius is 30 / (0.898 / 4), about 133.7. The spacing depends only
        // on the enum size, so fewer unlocked balls sit closer together.
        ballArcAngleOffset = 3.1415927f / (((float) (Enums.BallType.btCount.value - Enums.BallType.btPlain.value)) - 0.5f);
        // Centres the slots on 3*pi/2. With 3 balls and 0.898 spacing, the base is 4.712 minus
        // 1.347 = 3.365, and slot centres land at about 3.814, 4.712 and 5.610.
        ballArcAngleBase = 4.712389f - ((((float) ballCount) * 0.5f) * ballArcAngleOffset);
        ballArcRadius = 30.0f / (ballArcAngleOffset / 4.0f);
        for (int i = 0; i < ballCount; i++) {
            ballPositions[i] = Util.FloatPointMakePolar(ballArcRadius, ballArcAngleBase + (((float) i) + 0.5f) * ballArcAngleOffset);
        }
        // -1 never matches a loop index, so nothing is treated as selected until a tap on the open
        // arc picks a ball.
        ballIndex = -1;
        selectedBallTypeIndex = ballIndex;
        return this;
    }

    public void destroy() {
        if (closedEmitterInst != null) {
            levelInst.particleSystem.removeEmitterInst(closedEmitterInst);
        }
    }

    public void dealloc() {
        F.free(paddleTypes);
        F.free(paddleTypeLevels);
        F.free(ballTypes);
        F.free(ballTypeLevels);
        F.free(ballPositions);
    }

    /**
     * Resetting the alpha on disable makes the idle arrows and ring fade back in from zero over
     * 0.25 s after re-enabling.
     */
    public void setIsEnabled(boolean flag) {
        isEnabled = flag;
        if (!isEnabled) {
            idleIndicatorAlpha = 0.0f;
        }
    }

    /**
     * Every state change goes through here so the action bar is enabled only while idle and the
     * energy-droplet tutorial flag check passes.
     */
    public void setState(Enums.PaddleAndBallSelectionState aState) {
        state = aState;
        if (levelInst.actionBar != null) {
            levelInst.actionBar.setIsEnabled(state == Enums.PaddleAndBallSelectionState.pbsIdle && Util.isOneTimeFlagEnabled("Tutorial_EnergyDroplet", false, false));
        }
    }

    /**
     * One entry per state value, seven in each table, indexed by state.value; adding a state needs
     * a new entry in all three.
     */
    static final boolean[] movingState = new boolean[]{false, true, true, false, false, false, false};
    static final boolean[] selectingingStates = new boolean[]{false, false, false, false, true, true, true};
    static final boolean[] drawingStates = new boolean[]{false, true, true, false, true, true, true};

    public boolean isScrollingPaddle() {
        return movingState[state.value];
    }

    public boolean isSelectingBall() {
        return selectingingStates[state.value];
    }

    public boolean isDrawingBall() {
        return drawingStates[state.value];
    }

    /**
     * Returns false when the level is not in progress. Otherwise it returns true only on the frame
     * a scroll, an opening or a closing finishes. The end of the move to the centre returns false
     * because it flows straight into the opening.
     */
    public boolean iterateByDelta(float delta) {
        if (levelInst.levelState() != Enums.LevelState.lsInProgress) {
            return false;
        }
        if (isBallSelectorActive && closedEmitterInst == null) {
            closedEmitterInst = levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitters.get(10),
                    0, Util.FloatPointZeroPool(), false, true);
            closedEmitterInst.setDelegate(new CircleActivityIndicatorEmitterUpdater().initWithRadius(36.0f, -1.0f));
        }
        // Fades the idle indicators in at 4 units per second, so they reach full alpha after 0.25
        // s.
        if (isEnabled && state == Enums.PaddleAndBallSelectionState.pbsIdle && idleIndicatorAlpha < 1.0f) {
            idleIndicatorAlpha = M.MIN(idleIndicatorAlpha + (delta / 0.25f), 1.0f);
        }
        float offset;
        int direction = -1;
        float oldIteration;
        switch (state) {
            case pbsIdle:
                // Loops the idle phase once every 1.2 s, driving the arrow wiggle in
                // drawWithMatrix.
                stateIteration = M.fmodf(stateIteration + (delta / 1.2f), 1.0f);
                break;
            case pbsPaddleScrollingLeft:
            case pbsPaddleScrollingRight:
                // direction is +1 for left and -1 for right, and it sets both the exit side and
                // how the selected index steps.
                if (state == Enums.PaddleAndBallSelectionState.pbsPaddleScrollingLeft) {
                    direction = 1;
                }
                oldIteration = stateIteration;
                // The scroll counts down from 1 to 0 over 0.7 s. Above 0.5 the paddle leaves: 1 -
                // sin((t - 0.5)·pi) goes from 0 at t = 1 to 1 at t = 0.5, moving the offset from
                // the start x to the start x plus direction·1080.
                stateIteration = M.MAX(oldIteration - (delta / 0.7f), 0.0f);
                if (stateIteration > 0.5f) {
                    offset = Util.lerp(initialPaddlePosition, direction * 1080.0f + initialPaddlePosition, 1.0f - M.sinf((stateIteration - 0.5f) * 3.1415927f));
                } else {
                    // Below 0.5 the paddle comes back from the other side. At t = 0.5, cos is 0,
                    // so a left scroll starts at (0.5 - 1)·1080 = -540 and a right scroll at 1620.
                    // At t = 0, cos is 1 and it ends at 540.
                    offset = Util.lerp((0.5f - ((float) direction)) * 1080.0f, 540.0f, M.cosf(stateIteration * 3.1415927f));
                }
                levelInst.paddle.changeTranslationTo(Util.lerp(540.0f, initialPaddlePosition, Util.halfSineInterval(stateIteration)) - initialPaddlePosition, offset);
                // The paddle type swaps once, on the frame that crosses the midpoint, while the
                // paddle is off screen. Adding paddleCount keeps the value positive before the
                // modulo: count 3, index 0, direction +1 gives (0 - 1 + 3) % 3 = 2.
                if (oldIteration > 0.5f && stateIteration <= 0.5f) {
                    selectedPaddleTypeIndex = (selectedPaddleTypeIndex - direction) + paddleCount;
                    selectedPaddleTypeIndex %= paddleCount;
                    levelInst.profile.paddleType = paddleTypes[selectedPaddleTypeIndex];
                    levelInst.gameData.replaceInGamePaddleTypeTexture(levelInst.profile.paddleType, levelInst.paddleType, levelInst.paddleShape);
                    TextureController.sharedTextureController().exchangeTextureImages();
                    levelInst.updatePaddleType();
                    // Leaving here skips the end check for this frame; if the timer already hit 0,
                    // the next frame sees it at 0 and goes idle.
                    break;
                }
                if (stateIteration == 0.0f) {
                    setState(Enums.PaddleAndBallSelectionState.pbsIdle);
                    return true;
                }
                break;
            case pbsBallMovingToCenter:
                // Slides the paddle toward x 540 over 0.35 s, so the arc has room on both sides
                // before it opens.
                stateIteration = M.MAX(stateIteration - (delta / 0.35f), 0.0f);
                levelInst.paddle.changeTranslationTo(Util.lerp(540.0f, initialPaddlePosition, Util.halfSineInterval(stateIteration)) - initialPaddlePosition, true);
                if (stateIteration == 0.0f) {
                    // Same ball spot that handleTap uses for an in-range paddle: 30 above the
                    // paddle, shifted by the world offset for the particle system. stateIteration
                    // is already 0 here, so the opening grows from the centre.
                    FloatPoint ballOpenPosition = levelInst.paddle.position(P.FP.next());
                    ballOpenPosition.y += levelInst.worldOffset.y - 30.0f;
                    setState(Enums.PaddleAndBallSelectionState.pbsBallOpening);
                    idleIndicatorAlpha = 0.0f;
                    levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(8).emitters.get(0), 0, ballOpenPosition, true, true);
                    levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(8).emitters.get(1), 0, ballOpenPosition, true, true);
                    levelInst.playSound("Ball-Collision-Fiery");
                }
                break;
            case pbsBallOpening:
                stateIteration = M.MIN(stateIteration + (delta / 0.35f), 1.0f);
                if (stateIteration == 1.0f) {
                    setState(Enums.PaddleAndBallSelectionState.pbsBallOpen);
                    return true;
                }
                break;
            case pbsBallClosing:
                fadeIteration = M.MAX(fadeIteration - (delta / 0.35f), 0.0f);
                // handleTap sets 0.999 on selection, just under this guard, so the selected ball
                // shrinks back to the centre while the others fade.
                if (stateIteration < 1.0f) {
                    stateIteration = M.MAX(stateIteration - (delta / 0.35f), 0.0f);
                }
                if (stateIteration == 0.0f) {
                    setState(Enums.PaddleAndBallSelectionState.pbsIdle);
                    // Clears the selection so the next opening draws every ball with the same fade
                    // rules.
                    selectedBallTypeIndex = -1;
                    return true;
                }
                break;
        }
        return false;
    }

    GLKMatrix4 tmp1M4_drawShadowsWithMatrix = new GLKMatrix4();

    /**
     * Translates to the ball rest spot once, then draws one shadow while scrolling, or one per arc
     * slot while the ball selector is showing.
     */
    public void drawShadowsWithMatrix(GLKMatrix4 worldMatrix) {
        GLKMatrix4 wMatrix;
        FloatPoint paddlePosition = levelInst.paddle.position(P.FP.next());
        GLKMatrix4 M4 = GLKit.GLKMatrix4TranslateSelf(tmp1M4_drawShadowsWithMatrix.set(worldMatrix), paddlePosition.x, paddlePosition.y - 30.0f, 0.0f);
        if (isScrollingPaddle()) {
            levelInst.glUtil.bind2DMatrix(M4);
            ballShadowFrame.draw();
        } else if (isSelectingBall()) {
            // sin(t·pi/2) eases the slots out from the centre. At t = 0.5 the balls sit about 71%
            // of the way along their offsets.
            float iteration = M.sinf(stateIteration * 1.5707964f);
            float alpha = 1.0f;
            if (state == Enums.PaddleAndBallSelectionState.pbsBallClosing) {
                alpha = M.sinf(fadeIteration * 1.5707964f);
            }
            for (int i = 0; i < ballCount; i++) {
                GLUtil gLUtil = levelInst.glUtil;
                FloatPoint ballPosition;
                // While closing, unselected shadows stay at their full arc spots and fade; the
                // selected one follows the shrinking timer at full alpha.
                if (state == Enums.PaddleAndBallSelectionState.pbsBallClosing && i != selectedBallTypeIndex) {
                    wMatrix = P.M4_bind1;
                    ballPosition = ballPositions[i];
                } else {
                    wMatrix = P.M4_bind1;
                    ballPosition = Util.FloatPointMul(P.FP.next(), ballPositions[i], iteration);
                }

                gLUtil.bind2DMatrix(GLUtil.GLKMatrix4Translate2(wMatrix, M4, ballPosition));
                levelInst.glUtil.bindFloatColor(levelInst.globalTint,  i != selectedBallTypeIndex ? alpha : 1.0f);
                ballShadowFrame.draw();
            }
            // Restores the plain tint so later draws are not left with a faded alpha.
            levelInst.glUtil.bindFloatColor(levelInst.globalTint);
        }
    }

    /**
     * Static scratch objects shared by every instance; tmpFR0 is also reused for the tap boxes in
     * handleTap.
     */
    static GLKMatrix4 tmp1M4_drawWithMatrix = new GLKMatrix4();
    static GLKMatrix4 tmp2M4_drawWithMatrix = new GLKMatrix4();
    static FloatRect tmpFR0 = new FloatRect();

    public void drawWithMatrix(GLKMatrix4 worldMatrix) {
        FloatPoint paddlePosition = levelInst.paddle.position(P.FP.next());
        int i;
        if (isScrollingPaddle()) {
            // Ball types map to frames by their offset from btPlain times three, matching the
            // three-frame layout of frame group 1.
            i = levelInst.ballType.value - Enums.BallType.btPlain.value;
            levelInst.glUtil.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
            Ball.frameVertexArray().bindArray();
            ballSamplesFrameGroup.frames.get(0).textureImage.bind();
            levelInst.glUtil.bindFloatPoint(P.FloatPointMake_P_N(1.0f, 0.0f), Core.UNIFORM_TEXTUREROTATION0);
            levelInst.glUtil.bindFloatRect(ballSamplesFrameGroup.frames.get((i * 3) + 0).textureRect, Core.UNIFORM_TEXTURERECT0);
            levelInst.glUtil.bindFloatRect(ballSamplesFrameGroup.frames.get((i * 3) + 1).textureRect, Core.UNIFORM_TEXTURERECT1);
            levelInst.glUtil.bindFloatRect(ballSamplesFrameGroup.frames.get((i * 3) + 2).textureRect, Core.UNIFORM_TEXTURERECT2);
            levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(tmp2M4_drawWithMatrix, worldMatrix, paddlePosition.x, paddlePosition.y - 30.0f, 0.0f), 30.0f));
            // Eight-vertex fan from Ball's vertex array, scaled to radius 30; the texture-only
            // program is rebound afterwards for the other draws.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 8);
            levelInst.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
        } else if (isSelectingBall()) {
            GLKMatrix4 M4 = GLKit.GLKMatrix4Translate(tmp1M4_drawWithMatrix, worldMatrix, paddlePosition.x, paddlePosition.y - 30.0f, 0.0f);

            // Holds each ball's drawn position so the star pass below can place stars around the
            // same points; the ball loop must run first.
            FloatPoint[] positions = new FloatPoint[ballCount];
            float iteration = M.sinf(stateIteration * 1.5707964f);
            float alpha = 1.0f;
            if (state == Enums.PaddleAndBallSelectionState.pbsBallClosing) {
                alpha = M.sinf(fadeIteration * 1.5707964f);
            }
            // Stars appear only late in the opening, as the eased timer moves from 0.75 to 1. The
            // same value also scales them, so they grow in as they fade in.
            float starAlpha = Util.normalizedInterval(iteration, 0.75f, 1.0f);
            levelInst.glUtil.bindProgram(Core.PROGRAM_TEXTURE_LIGHTING);
            Ball.frameVertexArray().bindArray();
            ballSamplesFrameGroup.frames.get(0).textureImage.bind();
            levelInst.glUtil.bindFloatPoint(P.FloatPointMake_P_N(1.0f, 0.0f), Core.UNIFORM_TEXTUREROTATION0);
            for (int i2 = 0; i2 < ballCount; i2++) {
                i = ballTypes[i2].value - Enums.BallType.btPlain.value;
                // Fading and validity combine: an invalid ball that is not selected during closing
                // at fade 0.5 draws at 0.5 × 0.5 = 0.25 alpha.
                float itemAlpha = (i2 != selectedBallTypeIndex ? alpha : 1.0f) * (ballTypeValidities[i2] ? 1.0f : 0.5f);

                if (state == Enums.PaddleAndBallSelectionState.pbsBallClosing && i2 != selectedBallTypeIndex) {
                    positions[i2] = ballPositions[i2];
                } else {
                    positions[i2] = Util.FloatPointMul(P.FP.next(), ballPositions[i2], iteration);
                }

                levelInst.glUtil.bindFloatRect(ballSamplesFrameGroup.frames.get((i * 3) + 0).textureRect, Core.UNIFORM_TEXTURERECT0);
                levelInst.glUtil.bindFloatRect(ballSamplesFrameGroup.frames.get((i * 3) + 1).textureRect, Core.UNIFORM_TEXTURERECT1);
                levelInst.glUtil.bindFloatRect(ballSamplesFrameGroup.frames.get((i * 3) + 2).textureRect, Core.UNIFORM_TEXTURERECT2);

                levelInst.glUtil.bindFloatColor(levelInst.globalTint, itemAlpha);
                levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLUtil.GLKMatrix4Translate2(tmp2M4_drawWithMatrix, M4, positions[i2]), 30.0f));
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 8);
            }
            levelInst.glUtil.bindFloatColor(levelInst.globalTint);
            levelInst.glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, starAlpha);
            // Upgrade stars fan out around the bottom of each valid ball, one per upgrade level
            for (i = 0; i < ballCount; i++) {
                if (ballTypeValidities[i]) {
                    for (int j = 0; j < ballTypeLevels[i]; j++) {
                        // Stars are spread evenly about pi/2 at radius 48. With 3 levels, j = 0,
                        // 1, 2 gives offsets of -0.5625, 0 and +0.5625 rad.
                        float theta = 1.5707964f + (starBaseAngle * (((float) j) - (((float) (ballTypeLevels[i] - 1)) * 0.5f)));
                        levelInst.glUtil.bind2DMatrix(GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4Translate(tmp2M4_drawWithMatrix, M4, positions[i].x + (48.0f * M.cosf(theta)), positions[i].y + (48.0f * M.sinf(theta)), 0.0f), starAlpha));
                        upgradeStarFrame.draw();
                    }
                }
            }
        } else if (state == Enums.PaddleAndBallSelectionState.pbsIdle) {
            // 0.075 × 82 = 6.15, so the arrows sway up to 6.15 units in and out once per idle
            // loop.
            float wiggle = 0.075f * (82.0f * M.sinf(stateIteration * 6.2831855f));
            if (isPaddleSelectorActive) {
                levelInst.glUtil.bindFloatColor(levelInst.globalTint, idleIndicatorAlpha);
                // Arrow centres at x 41 and 1039 match the centres of the two 164-wide tap boxes
                // in handleTap.
                levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmp2M4_drawWithMatrix, worldMatrix, 41.0f + wiggle, paddlePosition.y, 0.0f));
                levelInst.gameTexture.frameGroups.get(5).frames.get(84).draw();
                levelInst.glUtil.bind2DMatrix(GLKit.GLKMatrix4Translate(tmp2M4_drawWithMatrix, worldMatrix, 1039.0f - wiggle, paddlePosition.y, 0.0f));
                levelInst.gameTexture.frameGroups.get(5).frames.get(85).draw();
            }
            if (isBallSelectorActive && closedEmitterInst != null) {
                closedEmitterInst.drawUsingAddWithMatrix(GLKit.GLKMatrix4Translate(P.M4.next(), worldMatrix, paddlePosition.x, paddlePosition.y - 30.0f, 0.0f), levelInst.globalTint, idleIndicatorAlpha);
            }
        }
        // Every path ends by resetting the tint alpha to the default.
        levelInst.glUtil.bindFloatColor(levelInst.globalTint);
    }

    static FloatPoint handleTap_touchPosition = new FloatPoint();
    static FloatPoint handleTap_paddlePosition = new FloatPoint();

    /**
     * Works on a static copy of the touch because the ball-open branch rewrites it in place.
     * Returns false only when disabled, or for an idle tap that hits no allowed target. Taps in
     * every other state are consumed, including misses on the open arc.
     */
    public boolean handleTap(FloatPoint touchPosition) {
        touchPosition = touchPosition.cpy(handleTap_touchPosition);
        int i;
        FloatPoint point;
        if (!isEnabled) {
            return false;
        }
        FloatPoint paddlePosition;
        switch (state) {
            case pbsIdle:
                paddlePosition = levelInst.paddle.position(handleTap_paddlePosition);
                if (Util.FloatRectContainsPoint(Util.FloatRectMake(tmpFR0, -41.0f, paddlePosition.y - 41.0f, 164.0f, 164.0f), touchPosition)) {
                    // During the ball-selector tutorial step the arrows are blocked, so the player
                    // can only use the ball selector.
                    if (levelInst.tutorialStep == Enums.LevelTutorialStep.tsBallSelector || !isPaddleSelectorActive) {
                        return false;
                    }
                    setState(Enums.PaddleAndBallSelectionState.pbsPaddleScrollingLeft);
                    stateIteration = 1.0f;
                    levelInst.paddle.beginTranslationWithAbsoluteValue(true);
                    // Scrolls start from the current paddle x; iterateByDelta counts
                    // stateIteration down from 1.
                    initialPaddlePosition = paddlePosition.x;
                    idleIndicatorAlpha = 0.0f;
                    levelInst.playSound("Ball-Speed-Apply");
                    return true;
                } else if (Util.FloatRectContainsPoint(Util.FloatRectMake(tmpFR0, 957.0f, paddlePosition.y - 41.0f, 164.0f, 164.0f), touchPosition)) {
                    if (levelInst.tutorialStep == Enums.LevelTutorialStep.tsBallSelector || !isPaddleSelectorActive) {
                        return false;
                    }
                    setState(Enums.PaddleAndBallSelectionState.pbsPaddleScrollingRight);
                    stateIteration = 1.0f;
                    levelInst.paddle.beginTranslationWithAbsoluteValue(true);
                    initialPaddlePosition = paddlePosition.x;
                    idleIndicatorAlpha = 0.0f;
                    levelInst.playSound("Ball-Speed-Apply");
                    return true;
                } else {
                    // Moves the test point to the ball spot. The ball box spans 90 to each side,
                    // from 90 above the spot to 60 below it.
                    paddlePosition.y -= 30;
                    if (Util.FloatRectContainsPoint(Util.FloatRectMake(tmpFR0, paddlePosition.x - 90.0f, paddlePosition.y - 90.0f, 180.0f, 150.0f), touchPosition) && levelInst.tutorialStep != Enums.LevelTutorialStep.tsPaddleSelector && isBallSelectorActive) {
                        // Near the edges the arc would not fit, so outside x 360 to 720 the paddle
                        // first slides to the centre; pbsBallMovingToCenter then starts the
                        // opening itself.
                        if (!Util.inRange(paddlePosition.x, 360.0f, 720.0f)) {
                            setState(Enums.PaddleAndBallSelectionState.pbsBallMovingToCenter);
                            stateIteration = 1.0f;
                            levelInst.paddle.beginTranslationWithAbsoluteValue(true);
                            initialPaddlePosition = paddlePosition.x;
                        } else {
                            paddlePosition.y += levelInst.worldOffset.y;
                            setState(Enums.PaddleAndBallSelectionState.pbsBallOpening);
                            stateIteration = 0.0f;
                            levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(8).emitters.get(0), 0, paddlePosition, true, true);
                            levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(8).emitters.get(1), 0, paddlePosition, true, true);
                            levelInst.playSound("Ball-Collision-Fiery");
                        }
                        idleIndicatorAlpha = 0.0f;
                        return true;
                    }
                    return false;
                }
            case pbsBallOpen:
                paddlePosition = levelInst.paddle.position(handleTap_paddlePosition);
                paddlePosition.y -= 30;
                touchPosition.x -= paddlePosition.x;
                touchPosition.y -= paddlePosition.y;
                // Convert the touch to polar form relative to the arc: x becomes distance from the arc, y the ball slot index
                Util.FloatPointMakePolarFromCartesian(touchPosition, touchPosition);
                touchPosition.x -= ballArcRadius;
                // Angles below pi/2 get 2*pi added, so slots past angle 0 continue upward instead
                // of wrapping, and the arc around 3*pi/2 stays continuous.
                touchPosition.y += (touchPosition.y < 1.5707964f ? 6.2831855f : 0.0f) - ballArcAngleBase;
                // The factor reduces to 1 / ballArcAngleOffset, turning the angle past the base
                // into a slot number. With base 3.365 and spacing 0.898, a touch at 4.712 gives
                // 1.5, which truncates to slot 1.
                touchPosition.y *= ((float) ballCount) / (((float) ballCount) * ballArcAngleOffset);
                i = (int) M.truncf(touchPosition.y);
                // The range test comes before ballTypes[i] in the && chain, so an out-of-range
                // index is never used. The radial band is 60 on each side of the arc.
                if (M.fabsf(touchPosition.x) <= 60.0f && Util.inRange(M.truncf(touchPosition.y), 0.0f, (float) (ballCount - 1)) && levelInst.isValidBallType(ballTypes[i])) {
                    // Emitters need world positions, so the world offset is added before the
                    // bursts at each unselected ball.
                    paddlePosition.y += levelInst.worldOffset.y;
                    selectedBallTypeIndex = i;
                    setState(Enums.PaddleAndBallSelectionState.pbsBallClosing);
                    fadeIteration = 1.0f;
                    for (i = 0; i < ballCount; i++) {
                        if (i != selectedBallTypeIndex) {
                            point = paddlePosition;
                            levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(8).emitters.get(2), 0, P.FloatPointMake_P_N(point.x + ballPositions[i].x, point.y + ballPositions[i].y), true, true);
                        }
                    }
                    levelInst.playSound("Ball-Effect-Overload-Apply");
                    // The profile, ball texture and level ball type change at the moment of
                    // selection, while the closing animation plays.
                    levelInst.profile.ballType = ballTypes[selectedBallTypeIndex];
                    levelInst.gameData.replaceInGameBallTypeTexture(levelInst.profile.ballType, levelInst.ballType);
                    TextureController.sharedTextureController().exchangeTextureImages();
                    levelInst.updateBallType();
                    // Just under 1 so the closing branch in iterateByDelta, which only counts down
                    // below 1, starts shrinking the selected ball.
                    stateIteration = 0.999f;
                }
        }
        return true;
    }

    public Enums.PaddleAndBallSelectionState state() {
        return state;
    }
}
