/*
 * Spreads freezing from a touched brick to neighbouring bricks, in waves spaced spreadTime apart,
 * until a budget of bricksLeft extra bricks is used up. Init freezes the touched brick and seeds
 * both tracking lists with it. In each wave, every brick frozen in the previous wave picks random
 * neighbours that are breakable, can be frozen and are not yet part of this effect. The effect
 * ends when the budget reaches zero or a wave freezes nothing. Two static scratch lists are shared
 * by all instances, and the brick lists are saved separately as gameObjects indices.
 */
package com.evvitro.games.brickbreaker.game.core.effects;

import com.evvitro.games.brickbreaker.game.core.Paddles.Paddle;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.brickbreaker.game.core.brick.Brick;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class FreezeEffect extends DestructionEffect {

    /**
     * Keeps only breakable bricks that report canBeFrozen.
     */
    public static final NSPredicate predicate1 = NSPredicate.predicateWithBlock(new PredicateFilter() {
        @Override
        public boolean check(Object o, Object data) {
            return (o instanceof BreakableBrick) && ((BreakableBrick) o).canBeFrozen();
        }
    });
    /**
     * Scratch lists shared by all instances; iterateByDelta clears them before each use, so they
     * carry nothing between calls.
     */
    private static NSMutableArray availableBricks = new NSMutableArray<Object>();
    private static NSMutableArray<Brick> newFrozenBricks = new NSMutableArray<Brick>().initWithCapacity(10);
    public float effectTime;
    public float freezingTime;
    public float extraSplitChance;
    public float spreadTime;
    public int bricksLeft;
    public int initialSplit;
    public NSMutableArray<Brick> lastFrozenBricks;
    public NSMutableArray<Brick> frozenBricks;

    @Override
    public FreezeEffect initAtforPaddle(FloatPoint position, Object touchedObject, float power, Paddle sourcePaddle) {
        super.initAtforPaddle(position, touchedObject, power, sourcePaddle);
        initialSplit = 3;
        extraSplitChance = 0.25f;
        spreadTime = 0.1f;
        freezingTime = 7.5f;
        // The touched brick counts as one of the total, hence the -1. E.g. power 1 gives 30 - 1 =
        // 29 extra bricks, and power 0.5 gives 15 - 1 = 14.
        bricksLeft = (int)M.lroundf(30.0f * power) - 1;
        initializeWithTouchedObject(touchedObject);
        return this;
    }

    @Override
    public FreezeEffect initAtforPaddleCannonProjectile(FloatPoint position, Object touchedObject, float power, Paddle sourcePaddle) {
        super.initAtforPaddleCannonProjectile(position, touchedObject, power, sourcePaddle);
        initialSplit = 1;
        extraSplitChance = 0;
        spreadTime = 0.1f;
        freezingTime = 5.0f;
        // Gives 0 or 1 extra brick, so a cannon hit freezes one or two bricks in total.
        bricksLeft = (F.arc4random()  % 2 + 1) - 1;
        initializeWithTouchedObject(touchedObject);
        return this;
    }

    @Override
    public FreezeEffect initAtforBall(FloatPoint position, Object touchedObject, float power, Ball sourceBall) {
        super.initAtforBall(position, touchedObject, power, sourceBall);
        initialSplit = 3;
        extraSplitChance = 0.125f;
        spreadTime = 0.1f;
        freezingTime = 5.0f;
        // The ends 2 and 8 become 1 to 7 extra bricks after the -1 for the touched brick.
        bricksLeft = Util.lerpi(2, 8, power) - 1;
        initializeWithTouchedObject(touchedObject);
        return this;
    }

    public void initializeWithTouchedObject(Object touchedObject) {
        // touchedObject must be a Brick, or this cast throws.
        Brick touchedBrick = (Brick) touchedObject;
        touchedBrick.applyFreezeForTime(freezingTime, true);
        frozenBricks = new NSMutableArray<Brick>().initWithCapacity(bricksLeft + 1);
        frozenBricks.addObject(touchedBrick);
        lastFrozenBricks = new NSMutableArray<Brick>().initWithCapacity(bricksLeft + 1);
        lastFrozenBricks.addObject(touchedBrick);

        // With no extra bricks, the first iteration reaches spreadTime at once, freezes nothing
        // and returns true because bricksLeft is 0.
        if (bricksLeft == 0) {
            effectTime = spreadTime;
        }
    }

    @Override
    public boolean iterateByDelta(float delta) {
        effectTime += delta;
        boolean retValue = true;

        if (effectTime >= spreadTime) {
            // Subtracting instead of resetting keeps the leftover time. At most one wave runs per
            // call, even when delta spans several spreadTimes.
            effectTime -= spreadTime;
            newFrozenBricks.clear();
            int extraBricks;
            for (Brick baseBrick : lastFrozenBricks) {
                availableBricks.clear();
                availableBricks.addObjectsFromArray(baseBrick.allObjectNeighbours());
                // Removing bricks this effect already froze stops the chain from re-freezing its
                // own bricks.
                availableBricks.removeObjectsInArray(frozenBricks);
                availableBricks.filterUsingPredicate(predicate1);
                // The first wave (only the touched brick frozen so far) branches into initialSplit
                // bricks. Later waves take 2 per base brick with chance extraSplitChance,
                // otherwise 1, capped by the budget and the candidates. E.g. a ball hit with 5
                // left and 2 free neighbours freezes 2.
                extraBricks = M.MIN(availableBricks.count(), M.MIN(bricksLeft, frozenBricks.count() == 1 ? initialSplit : (Util.randomFloat() <= extraSplitChance ? 2 : 1)));
                while (extraBricks-- != 0) {
                    Brick nextBrick = (Brick) availableBricks.extractRandomObject();
                    nextBrick.applyFreezeForTime(freezingTime, true);
                    frozenBricks.addObject(nextBrick);
                    newFrozenBricks.addObject(nextBrick);
                    bricksLeft--;
                }
            }
            lastFrozenBricks.clear();
            // The bricks frozen in this wave become the bases for the next one.
            lastFrozenBricks.addAll(newFrozenBricks);
        }

        // Finishes when the budget is spent, or when a wave produced no new bricks and the spread
        // has stalled.
        retValue = (bricksLeft == 0) || (lastFrozenBricks.count() == 0);
        return retValue;
    }

    @Override
    public void loadFromData(NSData data, IntRef dataPtr) {
        super.loadFromData(data, dataPtr);
        // Read in the same order saveToData writes them, after the base fields.
        effectTime = data.getBytes(effectTime, dataPtr, F.sizeof(effectTime));
        bricksLeft = data.getBytes(bricksLeft, dataPtr, F.sizeof(bricksLeft));
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(effectTime, F.sizeof(effectTime));
        data.appendBytes(bricksLeft, F.sizeof(bricksLeft));
    }

    @Override
    public void postLoadFromData(NSData data, IntRef dataPtr) {
        // Both lists are rebuilt from gameObjects indices in the order postSaveToData writes them.
        frozenBricks = new NSMutableArray<Brick>().initFromData(data, dataPtr, levelInst().gameObjects);
        lastFrozenBricks = new NSMutableArray<Brick>().initFromData(data, dataPtr, levelInst().gameObjects);
    }

    @Override
    public void postSaveToData(NSMutableData data) {
        frozenBricks.saveIndicesInArray(levelInst().gameObjects, data);
        lastFrozenBricks.saveIndicesInArray(levelInst().gameObjects, data);
    }
}
