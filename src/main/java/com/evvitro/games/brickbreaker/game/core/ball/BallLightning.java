/*
 * Picks a chain of breakable bricks around a point once at setup, then strikes them all in a
 * single update with lightning, sparks and one point of damage each. Setup spends a distance
 * budget equal to the lightning range: each chosen brick costs its distance from the centre, and
 * candidates farther away than what is left are dropped. Only bricksByRange carries state between
 * setup, update and save, written as gameObjects indices.
 */
package com.evvitro.games.brickbreaker.game.core.ball;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Lightning;

public class BallLightning extends BallDestructionEffect {
    /**
     * Bricks chosen at setup, in pick order, with their distance from the centre.
     */
    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;

    @Override
    public BallLightning initAt(FloatPoint aPosition, Object aExeptObject, float destructionPower, Ball aBall) {
        super.initAt(aPosition, aExeptObject, destructionPower, aBall);

        // Range in world units, which is also the total distance budget for the chain.
        float destructionRange = Util.lerp(140.0f, 320.0f, destructionPower) * 0.005f;

        CircleShape circleShape = new CircleShape();
        Transform transform = new Transform(new Vector2(position.x * 0.005f, position.y * 0.005f), 0.0f);
        NSMutableArray<GameObjectDistanceWrapper> bricks = levelInst.getGameObjectsOfClass(BreakableBrick.class, circleShape, transform, destructionRange, aExeptObject);

        // Held in a FloatRef so the predicate below reads the budget as the loop lowers it.
        final FloatRef destructionRangeLeft = new FloatRef(destructionRange);

        // the first target is picked from the middle part of the candidates sorted by distance
        int idx = (int) M.roundf((0.35f + Util.randomFloat() * 0.3f) * (bricks.count() - 1));

        bricksByRange = (new NSMutableArray<GameObjectDistanceWrapper>()).init();
        // With 11 candidates and a random 0.5, the first index is 0.5 * 10 = 5 after rounding. A
        // lone candidate gives index 0, and an empty list skips the loop.
        while (bricks.count() != 0 && destructionRangeLeft.value > 0.0f) {
            float currentDistance = bricks.get(idx).distance;
            if (currentDistance <= destructionRangeLeft.value) {
                bricksByRange.addObject(bricks.get(idx));
            }
            // The cost is the brick's distance from the centre, not from the previous pick. With a
            // budget of 1.0 and a first pick at 0.4, only candidates within 0.6 stay.
            destructionRangeLeft.value -= currentDistance;
            bricks.removeObjectAtIndex(idx);

            bricks.filterUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<GameObjectDistanceWrapper>() {
                @Override
                public boolean check(GameObjectDistanceWrapper object, Object param) {
                    return object.distance <= destructionRangeLeft.value;
                }
            }));
            // Later picks use bricks.randomIndex() over the remaining candidates. The loop ends
            // when no candidate is left or the budget is spent.
            idx = bricks.randomIndex();
        }
        return this;
    }

    @Override
    public Body getBody() {
        // The effect has no physics body; it only acts on the bricks it lists.
        return null;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        // i counts only bricks actually struck, so the flag passed as i == 0 goes to the first
        // live brick.
        int i = 0;
        for (GameObjectDistanceWrapper wrapper : bricksByRange) {
            BreakableBrick breakableBrick = (BreakableBrick) wrapper.object;
            // Bricks at zero hit points are skipped: no bolt, sparks, damage or notification.
            if (breakableBrick.hitPoints > 0) {
                levelInst.lightnings.addObject(new Lightning(position, breakableBrick.position(P.FP.next()), -1, 3, 0.5f, i == 0, true, levelInst.lightningVertexData));
                levelInst.particleSystem.addEmitterInstWithEmitter(levelInst.gameTexture.emitterBundles.get(3).emitters.get(1), 0, breakableBrick.position(P.FP.next()), true, true);
                // The damage direction runs from the centre, scaled to world units, to the brick.
                breakableBrick.applyDamage(1, Core.DamageSource.dsBallEffect, Core.DamageType.dtLightning, breakableBrick.worldPosition(P.V2.next()).sub(P.V2.next(position.x * 0.005f, position.y * 0.005f)));
                ball.objectDamaged(breakableBrick);
                i++;
            }
        }
        // Always finished after a single update.
        return true;
    }

    public void postLoadFromData(final NSData data, IntRef index) {
        // Rebuilds the picks in saved order, resolving each brick through levelInst.gameObjects.
        bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>(data, index, new ExtendedRunnable<GameObjectDistanceWrapper>() {
            @Override
            public GameObjectDistanceWrapper callback(IntRef index) {
                return new GameObjectDistanceWrapper().initFromData(data, index, levelInst.gameObjects);
            }
        });
    }

    @Override
    public void postSaveToData(final NSMutableData data) {
        // Each wrapper writes itself against levelInst.gameObjects so postLoadFromData can resolve
        // it again.
        bricksByRange.saveToData(data, new ExtendedRunnable<GameObjectDistanceWrapper>() {
            @Override
            public void callback(GameObjectDistanceWrapper object) {
                object.saveToData(data, levelInst.gameObjects);
            }
        });
    }
}
