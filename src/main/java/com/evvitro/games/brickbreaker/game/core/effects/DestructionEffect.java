/*
 * Provides the base game object for effects spawned at a point by a paddle, a paddle cannon
 * projectile or a ball. The init methods record the level, the source object and the position, and
 * the subclasses override them to add their own setup. Save and load write the source (a ball
 * index, or -1 for any other source) followed by the position bytes. On its own the effect does no
 * work: it never draws, has no physics body, and its first iteration returns true.
 */
package com.evvitro.games.brickbreaker.game.core.effects;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.Paddles.Paddle;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;

public class DestructionEffect implements GameObject {

    LevelInst levelInst;
    Object sourceObject;
    /**
     * The init methods copy into this pooled point with set, so later changes to the caller's
     * point do not move the effect.
     */
    FloatPoint position = P.floatPointPWP.next();

    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public int groundLayer() {
        return 0;
    }

    /**
     * touchedObject and power are not read here; subclasses pass them on to their own setup.
     * Returns this so a subclass override can chain on it.
     */
    public DestructionEffect initAtforPaddle(FloatPoint position, Object touchedObject, float power, Paddle sourcePaddle) {
        levelInst = sourcePaddle.levelInst;
        sourceObject = sourcePaddle;
        this.position.set(position);
        return this;
    }

    public DestructionEffect initAtforPaddleCannonProjectile(FloatPoint position, Object touchedObject, float power, Paddle sourcePaddle) {
        levelInst = sourcePaddle.levelInst;
        sourceObject = sourcePaddle;
        this.position.set(position);
        return this;
    }

    public DestructionEffect initAtforBall(FloatPoint position, Object touchedObject, float power, Ball sourceBall) {
        levelInst = sourceBall.levelInst;
        sourceObject = sourceBall;
        this.position.set(position);
        return this;
    }

    @Override
    public DestructionEffect initFromData(NSData data, IntRef dataPtr, LevelInst levelInst) {
        this.levelInst = levelInst;
        loadFromData(data, dataPtr);
        return this;
    }

    @Override
    public Vector2 worldPosition(Vector2 outVec) {
        // Scales the stored position by 0.005 on each axis, e.g. (200, 100) becomes (1.0, 0.5);
        // the subclasses compare this against Box2D body positions.
        return outVec.set(position.x * 0.005f, position.y * 0.005f);
    }

    @Override
    public void loadFromData(NSData data, IntRef dataPtr) {
        // The read order has to match saveToData: the source index first, then the position bytes.
        // A source that does not resolve to a ball, such as the -1 written for a paddle, is
        // restored as the level's paddle.
        sourceObject = levelInst.balls.objectAtIndexFromData(data, dataPtr);
        if (sourceObject == null) {
            sourceObject = levelInst.paddle;
        }
        data.getBytes(position, dataPtr, F.sizeof(position));
    }

    @Override
    public void saveToData(NSMutableData data) {
        if (sourceObject instanceof Ball) {
            // A ball is stored by its index in levelInst.balls; any other source is written as -1.
            levelInst.balls.indexOfObjectToData((Ball) sourceObject, data);
        } else {
            data.appendInt(-1);
        }
        data.appendBytes(position, F.sizeof(position));
    }

    protected LevelInst levelInst() {
        return levelInst;
    }

    @Override
    public boolean isReactive() {
        return false;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        // Subclasses return true from this method once their work is done, so the plain effect
        // reports itself complete on its first iteration.
        return true;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void postIterate() {
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 modelViewMatrix) {
    }

    @Override
    public void drawOverlayWithMatrix(GLKMatrix4 modelViewMatrix) {
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 modelViewMatrix) {
    }

    @Override
    public void postLoadFromData(NSData data, IntRef dataPtr) {
    }

    @Override
    public void postSaveToData(NSMutableData data) {
    }

    @Override
    public Body body() {
        return null;
    }
}
