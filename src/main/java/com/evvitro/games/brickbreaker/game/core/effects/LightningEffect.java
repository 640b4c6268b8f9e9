/*
 * Picks a random chain of breakable bricks around the effect's position, then strikes each one
 * that is still alive, drawing a lightning bolt and damaging it. The three init overloads set the
 * damage source and the emitter, and each derives a range. They then call
 * initializeWithTouchedObject, which queries bricks by distance and keeps a random subset whose
 * distances fit into the shrinking range budget. iterateByDelta consumes that subset in a single
 * pass. The postLoad and postSave pair persist the subset as distance wrappers keyed to the
 * level's game objects.
 */
package com.evvitro.games.brickbreaker.game.core.effects;

import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.DamagingFeedbackObject;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.Paddles.Paddle;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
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
import com.evvitro.games.lib.particles.Emitter;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Lightning;
import com.evvitro.games.lib.vertexanim.ObjectPosition;

public class LightningEffect extends DestructionEffect
{
    /**
     * Bricks chosen at init, each paired with its distance from the effect's position;
     * iterateByDelta strikes them, and postSaveToData and postLoadFromData persist them.
     */
    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;
    public Emitter emitter;
    public Enums.DamageSource damageSource;

    public LightningEffect()
    {
        // Placeholder only; every init overload overwrites it with a concrete source.
        damageSource = Enums.DamageSource.getItem(0);
    }

    @Override
    public LightningEffect initAtforPaddle(FloatPoint point,Object touchedBrick,float strength,Paddle sourcePaddle)
    {
        super.initAtforPaddle(point, touchedBrick, strength, sourcePaddle);
        this.damageSource = Enums.DamageSource.dsPaddle;
        this.emitter = levelInst().gameTexture.emitterBundles.get(3).emitters.get(1);
        // Range is 2400 * strength * 0.005 = 12 * strength, so a strength of 0.5 gives 6.0.
        this.initializeWithTouchedObject(touchedBrick, 2400.0f*strength*0.005f);
        return this;
    }

    @Override
    public LightningEffect initAtforPaddleCannonProjectile(FloatPoint point,Object touchedBrick,float strength,Paddle sourcePaddle)
    {
        super.initAtforPaddleCannonProjectile(point, touchedBrick, strength, sourcePaddle);
        this.damageSource = Enums.DamageSource.dsPaddle;
        this.emitter = levelInst().gameTexture.emitterBundles.get(3).emitters.get(1);
        // Cannon projectiles use a fixed range, so strength does not affect how far the chain
        // reaches.
        this.initializeWithTouchedObject(touchedBrick, 0.375f);
        return this;
    }
    @Override
    public LightningEffect initAtforBall(FloatPoint point,Object touchedBrick,float strength,Ball sourceBall)
    {
        super.initAtforBall(point, touchedBrick, strength, sourceBall);
        this.damageSource = Enums.DamageSource.dsBallEffect;
        this.emitter = levelInst().gameTexture.emitterBundles.get(3).emitters.get(1);
        // At strength 0 this gives 140, which scales to a range of 0.7; at strength 1 it gives
        // 320, which scales to 1.6.
        float maxRange = Util.lerp(140.0f, 320.0f, strength);
        this.initializeWithTouchedObject(touchedBrick, maxRange*0.005f);
        return this;
    }

    public void initializeWithTouchedObject(Object touchedBrick,float range)
    {
        CircleShape shape = new CircleShape();
        Transform transform = new Transform();
        FloatPoint fp = this.position;
        transform.setPosition(P.V2.next(fp.x*0.005f, fp.y*0.005f));
        transform.setRotation(0.0f);
        // Collects BreakableBrick objects by distance to a circle placed at the scaled effect
        // position, limited by range, with touchedBrick also passed to the query.
        NSMutableArray<GameObjectDistanceWrapper> bricks = this.levelInst().getGameObjectsOfClassbyDistanceToShape(P.getNSMA_GODW_tmp1(), BreakableBrick.class, null, shape, transform, range, touchedBrick);
        // Starts somewhere in the middle of the list, e.g. with 11 bricks and a random value of
        // 0.5 the factor is 0.5, giving index round(0.5 * 10) = 5; the loop condition guards the
        // empty list before any access.
        int firstTargetIndex = (int) M.roundf((0.3f*Util.randomFloat()+0.35f)*(bricks.count()-1));
        this.bricksByRange = P.mutableArrayPWP.next();
        float radiusLeft = range;
        // jump between bricks, each hop using up range; drop bricks no longer reachable
        for (int targetIndex = firstTargetIndex;bricks.count() != 0 && radiusLeft > 0.0f;targetIndex = bricks.randomIndex())
        {
            float distance = bricks.get(targetIndex).distance;
            // Only the first pick can fail this test, because every later pick comes from the
            // filtered list; when it fails, radiusLeft goes negative and the loop stops.
            if (distance <= radiusLeft)
            {
                this.bricksByRange.addObject(bricks.get(targetIndex));
            }
            // Each hop costs that brick's own distance from the origin, not the gap between
            // bricks, e.g. range 6 with picks at 2 and then 3 leaves 1.
            radiusLeft -= distance;
            lightningRangeLeft.value = radiusLeft;
            bricks.removeObjectAtIndex(targetIndex);
            // Drops every brick farther than the remaining budget, so later random picks are
            // always affordable; the static ref must be updated first, because the predicate reads
            // it.
            bricks.filterUsingPredicate(rangePredicate.setParam(lightningRangeLeft));
        }
    }
    /**
     * Shared by all instances as the parameter of the single static predicate; it holds meaningful
     * state only during the filter call in initializeWithTouchedObject.
     */
    public static final FloatRef lightningRangeLeft = new FloatRef(0.0f);
    public static final NSPredicate rangePredicate = NSPredicate.predicateWithFormat(new PredicateFilter<GameObjectDistanceWrapper>()
    {
        @Override
        public boolean check(GameObjectDistanceWrapper godw, Object param)
        {
            FloatRef rangeLeft = (FloatRef)param;
            return godw.distance <= rangeLeft.value;
        }
    });

    @Override
    public boolean iterateByDelta(float delta)
    {
        int index = 0;
        for (GameObjectDistanceWrapper godw : this.bricksByRange)
        {
            BreakableBrick brick = (BreakableBrick)godw.object;
            // Bricks already destroyed since init are skipped, so index counts only the bolts
            // actually drawn, and the first-bolt flag goes to the first live brick.
            if (brick.hitPoints > 0)
            {
                this.levelInst().lightnings.addObject((new Lightning()).initWithOrigin(this.position, new ObjectPosition().initWithObject(brick, brick.centerOffset), -1, 3, 0.5f, index == 0, true, this.levelInst().lightningVertexData));
                this.levelInst().particleSystem.addEmitterInstWithEmitter(this.emitter, 0, brick.center(P.FP.next()), true, true);

                index++;
                FloatPoint fp = this.position;
                // Deals 1 lightning point, with a vector from the scaled effect position to the
                // brick's world center.
                brick.applyDamage(Damage.newWithPoints(1, this.damageSource, Enums.DamageType.dtLightning, 0, null, brick.worldCenter(P.V2.next()).sub(fp.x*0.005f,fp.y*0.005f)), this.sourceObject, null);
                if (this.sourceObject instanceof DamagingFeedbackObject)
                {
                    DamagingFeedbackObject DFO = (DamagingFeedbackObject)this.sourceObject;
                    DFO.objectDamaged(brick);
                }
            }
        }
        // Returns true unconditionally after a single pass.
        return true;
    }

    @Override
    public void postLoadFromData(NSData source, IntRef cursor)
    {
        // Reads back what postSaveToData wrote, rebuilding each wrapper against the level's game
        // objects, so both must use the same format and order.
        this.bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>(source, cursor, new ExtendedRunnable<GameObjectDistanceWrapper>(this){
            @Override
            public  GameObjectDistanceWrapper callback(IntRef cursor)
            {
                return new GameObjectDistanceWrapper().initFromData(source, cursor, ((LightningEffect)ref).levelInst.gameObjects);
            }
        });
    }

    @Override
    public void postSaveToData(NSMutableData destination)
    {
        this.bricksByRange.saveToData(destination, new ExtendedRunnable<GameObjectDistanceWrapper>(this){
            @Override
            public void callback(GameObjectDistanceWrapper godw)
            {
                godw.saveToData(destination, ((LightningEffect)ref).levelInst.gameObjects);
            }
        });
    }
}
