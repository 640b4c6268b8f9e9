/*
 * Spreads a freeze outward from one brick through its neighbours. The brick passed as aExeptObject
 * is frozen for 5 seconds at once; then every 0.1 s, each brick frozen in the previous step may
 * freeze a few unfrozen neighbours that are breakable and still have hit points. frozenBricks
 * holds every brick touched so far and lastFrozenBricks holds the current front. The spread stops
 * when bricksLeft reaches 0 or a step freezes nothing. The timer and budget are saved in
 * saveToData, and both lists are saved as gameObjects indices in postSaveToData.
 */
package com.evvitro.games.brickbreaker.game.core.ball;

import com.badlogic.gdx.physics.box2d.Body;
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

public class BallFreeze extends BallDestructionEffect {
    /**
     * Front of the spread: the bricks frozen in the latest step, which are the only ones whose
     * neighbours are checked next.
     */
    public NSMutableArray<Brick> lastFrozenBricks;
    /**
     * Every brick frozen by this effect; bricks in it are removed from each candidate list, so
     * none is chosen again.
     */
    public NSMutableArray<Brick> frozenBricks;
    public int bricksLeft;
    public float effectTime;

    @Override
    public BallFreeze initAt(FloatPoint aPosition, Object aExeptObject, float destructionPower, Ball aBall) {
        super.initAt(aPosition, aExeptObject, destructionPower, aBall);

        ((Brick) aExeptObject).applyFreezeForTime(5.0f);

        frozenBricks = new NSMutableArray<Brick>(8);
        frozenBricks.addObject((Brick) aExeptObject);

        lastFrozenBricks = new NSMutableArray<Brick>(8);
        lastFrozenBricks.addObject((Brick) aExeptObject);

        // Budget of further bricks to freeze; the -1 counts the brick already frozen above.
        bricksLeft = Util.lerpi(2, 8, destructionPower) - 1;
        return this;
    }

    @Override
    public Body getBody() {
        return null;
    }

    @Override
    public boolean iterateByDelta(float delta) {
        effectTime += delta;
        // At most one spread step runs per call, and subtracting 0.1 keeps the leftover time for
        // the next step.
        if (effectTime >= 0.1f) {
            effectTime -= 0.1f;
            NSMutableArray<Brick> newFrozenBricks = (NSMutableArray<Brick>) (new NSMutableArray<Brick>().initWithCapacity(8));
            for (Brick brick : lastFrozenBricks) {
                NSMutableArray<Brick> availableNeighbours = brick.allObjectNeighbours.allObjects().mutableCopy();
                // frozenBricks gains bricks inside this loop, so a neighbour shared by two front
                // bricks is frozen only once.
                availableNeighbours.removeObjectsInArray(frozenBricks);
                availableNeighbours.filterUsingPredicate(NSPredicate.predicateWithFormat(new PredicateFilter<Brick>() {
                    @Override
                    public boolean check(Brick o, Object param) {
                        return (o instanceof BreakableBrick) && (((BreakableBrick) o).hitPoints > 0);
                    }
                }));
                int bricksToChooseCount = M.MIN(availableNeighbours.count(), bricksLeft);
                // the first step spreads to more neighbours than later ones
                int branchCount;
                // frozenBricks holds a single brick only on the very first spread. For example,
                // with 5 candidates and bricksLeft 4, that step freezes 3 and leaves bricksLeft at
                // 1.
                if (frozenBricks.count() == 1)
                    branchCount = 3;
                else if (Util.randomFloat() <= 0.125f)
                    branchCount = 2;
                else
                    branchCount = 1;
                bricksToChooseCount = M.MIN(bricksToChooseCount, branchCount);
                for (int i = 0; i < bricksToChooseCount; i++) {
                    Brick newFrozenBrick = availableNeighbours.extractRandomObject();
                    newFrozenBrick.applyFreezeForTime(5.0f);
                    frozenBricks.addObject(newFrozenBrick);
                    newFrozenBricks.addObject(newFrozenBrick);
                    bricksLeft--;
                }
            }
            lastFrozenBricks = newFrozenBricks;
        }

        // The effect also ends when a step froze nothing, which leaves the front empty.
        return bricksLeft == 0 || lastFrozenBricks.count() == 0;
    }

    @Override
    public void loadFromData(NSData data, IntRef index) {
        super.loadFromData(data, index);
        // Same order as saveToData: effectTime, then bricksLeft.
        effectTime = data.getBytes(effectTime, index, F.sizeof(effectTime));
        bricksLeft = data.getBytes(bricksLeft, index, F.sizeof(bricksLeft));
    }

    @Override
    public void saveToData(NSMutableData data) {
        super.saveToData(data);
        data.appendBytes(effectTime, F.sizeof(effectTime));
        data.appendBytes(bricksLeft, F.sizeof(bricksLeft));
    }

    public void postLoadFromData(final NSData data, IntRef index) {
        // Lists are read in the order postSaveToData wrote them (frozenBricks, then
        // lastFrozenBricks), each resolved through levelInst.gameObjects.
        frozenBricks = (NSMutableArray<Brick>) (new NSMutableArray<Brick>().initFromData(data, index, levelInst.gameObjects));
        lastFrozenBricks = (NSMutableArray<Brick>) (new NSMutableArray<Brick>().initFromData(data, index, levelInst.gameObjects));
    }

    @Override
    public void postSaveToData(final NSMutableData data) {
        frozenBricks.saveIndicesInArray(levelInst.gameObjects, data);
        lastFrozenBricks.saveIndicesInArray(levelInst.gameObjects, data);
    }
}
