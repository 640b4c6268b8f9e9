/*
 * A one-hit-point brick that holds a ball stuck to it and lets the ball loose when it breaks.
 * postLoad and loadFromData place the held ball one unit above the brick while the brick has 1 hit
 * point. applyDamage either frees the ball at once, for level damage, or flags a release that
 * iterateByDelta carries out on the next update. drawWithMatrix draws the held ball inside the
 * brick and fades and lifts it out while the paddle-and-ball selector is picking a ball.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.PickableObjectFactory;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.util.FloatPoint;

public class BallContainerBrick extends Simple1HPBrick {
    /**
     * Impulse recorded by applyDamage for the deferred release in iterateByDelta.
     */
    public Vector2 ballReleaseVector;
    public Ball ball;
    /**
     * The single break sound returned by getBreakSounds.
     */
    public static final NSArray<String> breakSounds = new NSArray<String>(new String[]{"Brick-Damage-Special"});

    public BallContainerBrick() {
        ballReleaseVector = P.vector2PWP.next();
    }

    @Override
    public void postLoad() {
        super.postLoad();

        FloatPoint position = position(P.FP.next());
        ball = new Ball().initAt(P.FloatPointMake_P_N(position.x, position.y + 1.0f), true, levelInst());
        ball.stickToBrick(this);
    }

    @Override
    public NSArray<String> getBreakSounds() {
        return breakSounds;
    }

    @Override
    public boolean applyDamage(Damage damageInput, Object origin, Object projectile) {
        // Only a positive hit on the last hit point frees the ball. Level damage releases it
        // straight into levelInst.balls. Any other source only records the impulse and sets
        // performingEffect, leaving the release to iterateByDelta.
        if (hitPoints == 1 && damageInput.points > 0) {
            if (damageInput.source == Enums.DamageSource.dsLevel) {
                ball.releaseFromStickWithVector(damageInput.impulse);
                levelInst().balls.addObject(ball);
                ball = null;
            } else {
                performingEffect = true;
                ballReleaseVector.set(damageInput.impulse);
            }
        }

        // While a release is pending, positive damage is reported as applied even if the
        // superclass returns false.
        return super.applyDamage(damageInput, origin, projectile) || (performingEffect && damageInput.points > 0);
    }

    @Override
    public boolean iterateByDelta(float delta) {
        if (performingEffect) {
            // The deferred release gives the ball the stored impulse and, if any ball is in play,
            // copies the first ball's effects. The ball goes to createdBalls, not balls.
            // performingEffect is cleared before the closing 1-point damage, which reuses the last
            // damage's source, type and chain index with a zero impulse, so the release runs only
            // once.
            ball.releaseFromStickWithVector(ballReleaseVector);
            if (levelInst().balls.count() > 0) {
                Ball source = levelInst().balls.get(0);
                ball.copyEffectsFromBall(source);
            }
            levelInst().createdBalls.addObject(ball);
            ball = null;

            performingEffect = false;
            super.applyDamage(Damage.newWithPoints(1, lastDamage.source, lastDamage.type, lastDamage.chainIndex, null, Vector2.Zero), this, null);
        }
        return super.iterateByDelta(delta);
    }

    private static GLKMatrix4 bindMatrix = new GLKMatrix4();
    private static GLKMatrix4 opMatrix = new GLKMatrix4();

    private static GLKMatrix4 drawWithMatrixMatrix = new GLKMatrix4();

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
        // ballAlpha is 0 with no ball, 1 - stateIteration while the selector is picking a ball,
        // and 1 otherwise. For example, stateIteration 0.25 gives alpha 0.75, which moves the
        // content by -15 on y and scales it by 1.125. The ball matrix then gets a second shift of
        // 1 - 15 and the same scale on top.
        float ballAlpha = (ball != null) ? ((levelInst().paddleAndBallSelector != null && levelInst().paddleAndBallSelector.isSelectingBall()) ? (1.0f - levelInst().paddleAndBallSelector.stateIteration) : 1.0f) : 0.0f;
        GLKMatrix4 drawMatrix = matrix.cpy(drawWithMatrixMatrix);

        if (ballAlpha > 0) {
            GLUtil glUtil = levelInst().glUtil;
            applyMatrix(drawMatrix);
            glUtil.bind2DMatrix(drawMatrix);
            // The brick's current frame is drawn before the fade transform is applied.
            frameGroupInst.currentFrame.draw();

            GLKMatrix4 ballDrawMatrix;
            if (ballAlpha < 1) {
                drawMatrix = GLKit.GLKMatrix4TranslateSelf(drawMatrix, 0, -60.0f * (1.0f - ballAlpha), 0);
                float ballScale = 1.0f + 0.5f * (1.0f - ballAlpha);
                drawMatrix = GLUtil.GLKMatrix4Scale2Self(drawMatrix, ballScale);
                glUtil.bind2DMatrix(drawMatrix);
                ballDrawMatrix = drawMatrix;

                ballDrawMatrix = GLUtil.GLKMatrix4Scale2Self(GLKit.GLKMatrix4TranslateSelf(ballDrawMatrix, 0, 1.0f - 60.0f * (1.0f - ballAlpha), 0), ballScale);
            } else {
                ballDrawMatrix = GLKit.GLKMatrix4TranslateSelf(drawMatrix, 0, 1.0f, 0);
            }
            levelInst().prepareBallDrawWithIteration(0.0f);
            glUtil.bindFloatColor(levelInst().globalTint, ballAlpha);
            levelInst().drawBallWithMatrix(ballDrawMatrix);
            glUtil.bindFloatColor(levelInst().globalTint);
            glUtil.bindProgram(GLUtil.PROGRAM_TEXTURE);

            // A second frame, if there is one, is drawn over the ball with the same alpha.
            if (frameGroupInst.frameGroup.frames.count() > 1) {
                glUtil.bindFloatColor(levelInst().globalTint, ballAlpha);
                frameGroupInst.frameGroup.frames.get(1).draw();
                glUtil.bindFloatColor(levelInst().globalTint);
            }
        } else {
            // With no held ball, the brick draws as a plain brick.
            super.drawWithMatrix(drawMatrix);
        }
    }

    @Override
    public void loadFromData(NSData data, IntRef inOffset) {
        super.loadFromData(data, inOffset);

        // This brings the held ball in line with the loaded hit points. At 1 hit point, an
        // existing ball is re-stuck to the brick or a new one is created. Otherwise any leftover
        // ball is released with a zero vector and destroyed.
        if (hitPoints == 1) {
            if (ball != null) {
                ball.stickedBrickDidUpdate();
            } else {
                FloatPoint position = position(P.FP.next());
                ball = new Ball().initAt(P.FloatPointMake_P_N(position.x, position.y + 1.0f), true, levelInst());
                ball.stickToBrick(this);
            }
        } else {
            if (ball != null) {
                ball.releaseFromStickWithVector(Vector2.Zero);
                ball.destroy();
                ball = null;
            }
        }
    }

    @Override
    public PickableObjectFactory pickableObjectFactory() {
        // Returns null, so this brick supplies no pickable object factory.
        return null;
    }
}
