/*
 * Base for effects tied to a destroyed ball. It records the ball, the level and a position, and
 * otherwise does nothing: update returns true, the draw hooks are empty and it reports itself as
 * not reactive. Saving stores the ball as its index in the level's ball list rather than as an
 * object.
 */
package com.evvitro.games.brickbreaker.game.core.ball;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;

public abstract class BallDestructionEffect implements GameObject {
    public Ball ball;
    public FloatPoint position;
    public LevelInst levelInst;

    public BallDestructionEffect() {
        position = new FloatPoint(0, 0);
    }

    /**
     * direction and maxScale are accepted but not used here. levelInst is taken from the ball, so
     * ball must not be null.
     */
    public BallDestructionEffect initAt(FloatPoint p, Object direction, float maxScale, Ball ball) {
        levelInst = ball.levelInst;
        this.ball = ball;
        position.set(p);
        return this;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        return true;
    }

    @Override
    public void drawWithMatrix(GLKMatrix4 matrix) {
    }

    @Override
    public void drawEffectWithMatrix(GLKMatrix4 matrix) {
    }

    @Override
    public Vector2 worldPosition(Vector2 result) {
        // World units are 0.005 of level units, so (200, 400) becomes (1.0, 2.0).
        return result.set(position.x * 0.005f, position.y * 0.005f);
    }

    @Override
    public boolean isReactive() {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void destroy() {
    }

    @Override
    public Enums.SaveType saveType() {
        return Enums.SaveType.stDynamic;
    }

    @Override
    public BallDestructionEffect initFromData(NSData data, IntRef inOffset, LevelInst levelInstRef) {
        // levelInst is set first because loadFromData resolves the saved ball index through
        // levelInst.balls.
        levelInst = levelInstRef;
        loadFromData(data, inOffset);
        return this;
    }

    @Override
    public void loadFromData(NSData data, IntRef inOffset) {
        // This reads the ball index and then the position, matching saveToData. It requires
        // levelInst.balls to be loaded already.
        ball = levelInst.balls.objectAtIndexFromData(data, inOffset);
        position = data.getBytes(position, inOffset, F.sizeof(position));
    }

    @Override
    public void saveToData(NSMutableData data) {
        levelInst.balls.indexOfObjectToData(ball, data);
        data.appendBytes(position, F.sizeof(position));
    }
}
