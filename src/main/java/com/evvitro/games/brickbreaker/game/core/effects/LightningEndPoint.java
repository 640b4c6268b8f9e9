/*
 * Holds the end of a lightning bolt together with every breakable brick in the level, ranked so
 * that candidates for a next hop come first, plus a countdown that expires the endpoint. The two
 * init paths start from the bolt's target object or from an explicit position. Each queries bricks
 * by distance, derives maxRange from the last entry, gives each brick a sortValue and sorts
 * ascending. Callers can prune the list with filterBricksUsingTargetedBricks and poll
 * iterateByDelta until it returns true. State is serialized through SavableObject, with the
 * lightning stored as an index into levelInst.lightnings.
 */
package com.evvitro.games.brickbreaker.game.core.effects;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Transform;
import com.evvitro.games.brickbreaker.game.core.GameObjectDistanceWrapper;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.SavableObject;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSComparator;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;
import com.evvitro.games.lib.vertexanim.Lightning;

public class LightningEndPoint implements SavableObject
{
    public FloatPoint position;
    public Lightning lightning;
    public NSMutableArray<GameObjectDistanceWrapper> bricksByRange;
    /**
     * The last wrapper's distance, but never below 5.4.
     */
    public float maxRange;
    /**
     * Remaining lifetime, counted down by iterateByDelta.
     */
    public float effectTime;
    public LevelInst levelInst;

    public LightningEndPoint()
    {
        position = P.floatPointPWP.next();
    }



    public LightningEndPoint initWithLightning(Lightning in_lightning,LevelInst inst)
    {
        // Passing a zero sphere radius selects the distance-only ranking branch in the overload
        // below.
        this.initWithLightning(in_lightning, Util.FloatPointZeroPool(), 0.0f,inst);
        return this;
    }

    public LightningEndPoint initWithLightning(Lightning in_lightning,final FloatPoint sphereOrigin,final float maxSpehereRadius,LevelInst inst)
    {
        this.levelInst = inst;
        this.lightning = in_lightning;
        FloatPoint targetPos = in_lightning.targetObject.position(P.FP.next());
        Transform transform = new Transform();
        CircleShape shape = new CircleShape();
        transform.setPosition(P.V2.next(targetPos.x*0.005f,targetPos.y*0.005f));
        transform.setRotation(0.0f);
        // The range of -1 and the null exclusion are passed to the query, and all BreakableBrick
        // objects come back as wrappers with distances from the target's scaled position.
        this.bricksByRange = this.levelInst.getGameObjectsOfClassbyDistanceToShape(new NSMutableArray<GameObjectDistanceWrapper>(), BreakableBrick.class, null, shape, transform, -1.0f,null);
        // With no bricks, maxRange and effectTime keep their prior values, which are 0 on a new
        // instance, so the first iterateByDelta call then returns true.
        if (this.bricksByRange.count() != 0)
        {
            this.maxRange = M.MAX(5.4f,bricksByRange.lastObject().distance);

            this.effectTime = 1.5f;

            if (maxSpehereRadius==0.0f)
            {
                for (GameObjectDistanceWrapper obj:bricksByRange)
                {
                    // Favors bricks near 15% of maxRange, e.g. with maxRange 20 the ideal distance
                    // is 3, so a brick at 2.5 scores 0.5 and a brick at 6 scores 3.
                    obj.sortValue = M.fabsf(this.maxRange*0.15f - obj.distance);
                }
            }
            else
            {
                for (GameObjectDistanceWrapper obj:bricksByRange)
                {
                    Vector2 pos = obj.object.worldPosition(P.V2.next());
                    // Adds the brick's distance to how far it lies off a circle of
                    // maxSpehereRadius around the scaled sphereOrigin, so bricks that are close
                    // and near that circle sort first.
                    obj.sortValue = obj.distance + M.fabsf(maxSpehereRadius - M.hypotf(pos.x-sphereOrigin.x*0.005f, pos.y-sphereOrigin.y*0.005f));
                }
            }

            // Ascending by sortValue, so the best candidate ends up at index 0.
            this.bricksByRange.sortUsingComparator(new NSComparator<GameObjectDistanceWrapper>() {
                @Override
                public F.NSComparisonResult compare(GameObjectDistanceWrapper object, GameObjectDistanceWrapper object2)
                {
                    if (object.sortValue < object2.sortValue)
                    {
                        return F.NSComparisonResult.NSOrderedAscending;
                    }
                    else if (object.sortValue > object2.sortValue)
                    {
                        return F.NSComparisonResult.NSOrderedDescending;
                    }
                    return F.NSComparisonResult.NSOrderedSame;
                }
            });
        }
        return this;
    }
    public LightningEndPoint initWithPosition(final FloatPoint in_position,final FloatPoint sphereOrigin,final float maxSpehereRadius,LevelInst inst)
    {
        this.levelInst = inst;
        this.position.set(in_position);
        Transform transform = new Transform();
        CircleShape shape = new CircleShape();
        transform.setPosition(P.V2.next(position.x*0.005f, position.y*0.005f));
        transform.setRotation(0.0f);
        this.bricksByRange = inst.getGameObjectsOfClassbyDistanceToShape(new NSMutableArray<GameObjectDistanceWrapper>(), BreakableBrick.class, null, shape, transform, -1.0f, null);
        if (this.bricksByRange.count() != 0)
        {
            this.maxRange = M.MAX(5.4f, bricksByRange.lastObject().distance);
            // A position-based endpoint lasts 0.5 rather than 1.5, and it always uses the sphere
            // ranking.
            this.effectTime = 0.5f;
            for (GameObjectDistanceWrapper obj:bricksByRange)
            {
                    Vector2 pos = obj.object.worldPosition(P.V2.next());
                    obj.sortValue = obj.distance + M.fabsf(maxSpehereRadius - M.hypotf(pos.x-sphereOrigin.x*0.005f, pos.y-sphereOrigin.y*0.005f));
            }
            this.bricksByRange.sortUsingComparator(new NSComparator<GameObjectDistanceWrapper>() {
                @Override
                public F.NSComparisonResult compare(GameObjectDistanceWrapper object, GameObjectDistanceWrapper object2)
                {
                    if (object.sortValue < object2.sortValue)
                    {
                        return F.NSComparisonResult.NSOrderedAscending;
                    }
                    else if (object.sortValue > object2.sortValue)
                    {
                        return F.NSComparisonResult.NSOrderedDescending;
                    }
                    return F.NSComparisonResult.NSOrderedSame;
                }
            });
        }
        return this;
    }

    @Override
    public LightningEndPoint initFromData(NSData source, IntRef cursor, LevelInst inst)
    {
        this.levelInst = inst;
        // levelInst must be set first, because loadFromData resolves the lightning index and the
        // brick wrappers through it.
        this.loadFromData(source, cursor);
        return this;
    }

    public void filterBricksUsingTargetedBricks(NSArray bricks)
    {
        // Walks backwards so that removing index i does not shift entries that are still
        // unvisited.
        for (int i=bricksByRange.count()-1;i>=0;i--)
        {
            BreakableBrick br = (BreakableBrick)bricksByRange.get(i).object;
            // Drops bricks that are already destroyed or that appear in the given collection.
            if (br.hitPoints==0 || bricks.containsObject(bricksByRange.get(i).object))
            {
                bricksByRange.removeObjectAtIndex(i);
            }
        }
    }

    public boolean iterateByDelta(float delta)
    {
        // Clamped at zero, e.g. 0.5 minus 0.3 leaves 0.2 and returns false, and a further 0.3
        // reaches 0 and returns true.
        effectTime = M.MAX(effectTime - delta, 0.0f);

        if (effectTime == 0.0f)
        {
            return true;
        }
        return false;
    }

    @Override
    public void loadFromData(NSData source, IntRef cursor)
    {
        // The lightning is read as an index into levelInst.lightnings, so that list must already
        // hold the matching entries.
        this.lightning = this.levelInst.lightnings.objectAtIndexFromData(source, cursor);
        this.bricksByRange = new NSMutableArray<GameObjectDistanceWrapper>().initFromData(source,cursor,new ExtendedRunnable<GameObjectDistanceWrapper>() {
            @Override
            public GameObjectDistanceWrapper callback(IntRef cursor)
            {
                return new GameObjectDistanceWrapper().initFromData(source, cursor, levelInst.gameObjects);
            }
        });

        // Field order must mirror saveToData: lightning index, bricks, maxRange, then effectTime;
        // position is not stored.
        maxRange = source.getBytes(maxRange, cursor, F.sizeof(maxRange));
        effectTime = source.getBytes(effectTime, cursor, F.sizeof(effectTime));
    }

    @Override
    public void saveToData(final NSMutableData destination)
    {
        // Writes the lightning's index in levelInst.lightnings rather than the object itself.
        this.levelInst.lightnings.indexOfObject(this.lightning,destination);
        this.bricksByRange.saveToData(destination, new ExtendedRunnable<GameObjectDistanceWrapper>() {
            @Override
            public void callback(GameObjectDistanceWrapper obj)
            {
                obj.saveToData(destination, levelInst.gameObjects);
            }
        });

        destination.appendBytes(maxRange, F.sizeof(maxRange));
        destination.appendBytes(effectTime, F.sizeof(effectTime));
    }

    /**
     * Everything this class persists is handled by loadFromData and saveToData, so nothing is
     * deferred to the post passes.
     */
    @Override
    public void postLoadFromData(NSData source,IntRef cursor)
    {
    }

    @Override
    public void postSaveToData(NSMutableData destination)
    {
    }

}
