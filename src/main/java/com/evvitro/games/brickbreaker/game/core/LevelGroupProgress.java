/*
 * Tracks a player's run through one group of levels: the current level, the balls and action-bar
 * uses carried from level to level, and how many times the group was restarted. levelFinished
 * moves the run forward or back to its start, using the live level instance from the shared
 * profile. updateWithKVStoreProgress merges a copy loaded from elsewhere and reports which side
 * was ahead. loadFromData must read fields in exactly the order saveToData writes them. In the
 * store form, levelIndex and ballsLeft are replaced by a single completion flag and
 * actionBarUsesLeft is dropped.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.Callback;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public class LevelGroupProgress {
    public Enums.GameMode gameMode;
    public int difficulty;
    public int levelGroupIndex;
    public int levelCount;
    public int levelIndex; // equals levelCount once the group is finished
    public int ballsLeft;
    /**
     * Starting number of balls for the group, kept apart from ballsLeft so that a failed level can
     * restore it.
     */
    public int ballCount;
    public int rewardGoldAmount;
    public int firstLevelIndex;
    /**
     * Counts group restarts; updateWithKVStoreProgress keeps the larger of the two copies.
     */
    public int timesReset;
    public int actionBarUseCount;
    public int actionBarUsesLeft;

    public LevelGroupProgress() {
        gameMode = Enums.GameMode.getItem(0);
    }

    /**
     * Both ballsLeft and ballCount take _ballsLeft, so a later reset returns to this starting
     * count. levelIndex and timesReset are not touched here.
     */
    public LevelGroupProgress initWithGameMode(Enums.GameMode _gameMode, int _difficulty, int _levelGroupIndex,
                                               int _levelCount, int _ballsLeft,
                                               int _actionBarUseCount, int _rewardGoldAmount, int _firstLevelIndex) {
        gameMode = _gameMode;
        difficulty = _difficulty;

        levelGroupIndex = _levelGroupIndex;
        levelCount = _levelCount;
        ballsLeft = _ballsLeft;
        ballCount = _ballsLeft;
        actionBarUseCount = _actionBarUseCount;
        actionBarUsesLeft =  M.MAX(_actionBarUseCount, 0);
        rewardGoldAmount = _rewardGoldAmount;
        firstLevelIndex = _firstLevelIndex;
        return this;
    }

    public LevelGroupProgress initFromData(NSData nsData, IntRef pos, boolean forStore) {
        loadFromData(nsData, pos, forStore);
        return this;
    }

    /**
     * Ignored once levelIndex has reached levelCount, so a finished group stays finished. On
     * success the remaining balls and action-bar uses are copied from the profile's current
     * LevelInst so they carry into the next level. On failure the whole group restarts at level 0
     * with its starting resources and timesReset grows. Example: levelCount 3, levelIndex 2,
     * finished true gives levelIndex 3, and later calls do nothing.
     */
    public void levelFinished(boolean finished) {
        if (levelIndex == levelCount) return;
        if (finished) {
            ++levelIndex;
            ballsLeft = Profile.sharedProfile().levelInst.ballsLeft;
            actionBarUsesLeft = Profile.sharedProfile().levelInst.actionBarUsesLeft();
        } else {
            levelIndex = 0;
            ballsLeft = ballCount;
            actionBarUsesLeft =  M.MAX(actionBarUseCount, 0);
            ++timesReset;
        }
    }


    /**
     * Completes the group at once, whatever level was current.
     */
    public void groupFinished() {
        levelIndex = levelCount;
    }


    /**
     * Returns bit flags, and both can be set. 1 means this object took newer values from
     * kvsProgress; 2 means this object holds progress that kvsProgress lacks. Both completion
     * checks use this object's levelCount. Example: kvsProgress.timesReset 4 and local 2 makes
     * local 4 and sets 1.
     */
    public int updateWithKVStoreProgress(LevelGroupProgress kvsProgress) {
        int result = 0;
        if (kvsProgress.levelIndex == levelCount && levelIndex < levelCount) {
            levelIndex = levelCount;
            result |= 1;
        } else if (kvsProgress.levelIndex < levelCount && levelIndex == levelCount) {
            result |= 2;
        }
        if (kvsProgress.timesReset > timesReset) {
            timesReset = kvsProgress.timesReset;
            result |= 1;
        } else if (kvsProgress.timesReset < timesReset) {
            result |= 2;
        }
        return result;
    }

    /**
     * The offset returned by the first read is passed to every later read. Its value also decides
     * whether a difficulty value is present in the data.
     */
    public void loadFromData(NSData data, IntRef position, final boolean forStore) {
        IntRef nsDataGetIntRef = new IntRef();
        int NSInteger_size = F.sizeof(nsDataGetIntRef);
        IntRef offset = data.getBytes(nsDataGetIntRef, position, NSInteger_size);
        gameMode = Enums.GameMode.getFromData(data, position, offset);
        levelGroupIndex = data.getBytes(levelGroupIndex, position, F.sizeof(levelGroupIndex), offset);
        levelCount = data.getBytes(levelCount, position, F.sizeof(levelCount), offset);
        ballCount = data.getBytes(ballCount, position, F.sizeof(ballCount), offset);
        rewardGoldAmount = data.getBytes(rewardGoldAmount, position, F.sizeof(rewardGoldAmount), offset);
        firstLevelIndex = data.getBytes(firstLevelIndex, position, F.sizeof(firstLevelIndex), offset);


        if (!forStore) {
            levelIndex = data.getBytes(levelIndex, position, F.sizeof(levelIndex), offset);
            ballsLeft = data.getBytes(ballsLeft, position, F.sizeof(ballsLeft), offset);
        } else {
            // The store form keeps only whether the group was finished, so progress within an
            // unfinished group is lost and ballsLeft keeps its current value.
            levelIndex = data.getBoolAtIndex(position, offset) ? levelCount : 0;
        }

        timesReset = data.getBytes(timesReset, position, F.sizeof(timesReset), offset);

        // If no difficulty was read, it is derived: -1 when levelIndex is -1, otherwise 0.
        if (offset.value > 0) {
            difficulty = data.getBytes(difficulty, position, F.sizeof(difficulty), offset);
        } else {
            difficulty = levelIndex == -1 ? -1 : 0;
        }
        actionBarUseCount = data.getBytes(actionBarUseCount, position, F.sizeof(actionBarUseCount), offset);
        // In the store form actionBarUsesLeft keeps whatever value the object already had.
        if (!forStore) {
            actionBarUsesLeft = data.getBytes(actionBarUsesLeft, position, F.sizeof(actionBarUsesLeft), offset);
        }




        D.identLeft();
    }

    /**
     * All fields go inside one size-prefixed block, written in the order loadFromData expects.
     */
    public  void saveToData(NSMutableData data, final boolean forStore) {
        data.appendBytesWithSizePrefix(new Callback() {
            @Override
            public void run() {
                data.appendBytes(gameMode.getValue(), F.sizeof(gameMode));
                data.appendBytes(levelGroupIndex, F.sizeof(levelGroupIndex));
                data.appendBytes(levelCount, F.sizeof(levelCount));
                data.appendBytes(ballCount, F.sizeof(ballCount));
                data.appendBytes(rewardGoldAmount, F.sizeof(rewardGoldAmount));
                data.appendBytes(firstLevelIndex, F.sizeof(firstLevelIndex));
                if (!forStore) {
                    data.appendBytes(levelIndex, F.sizeof(levelIndex));
                    data.appendBytes(ballsLeft, F.sizeof(ballsLeft));
                } else {
                    // true exactly when the group is complete; loadFromData turns it back into
                    // levelCount or 0.
                    data.appendBool(levelIndex == levelCount);
                }
                data.appendBytes(timesReset, F.sizeof(timesReset));

                data.appendBytes(difficulty, F.sizeof(difficulty));
                data.appendBytes(actionBarUseCount, F.sizeof(actionBarUseCount));
                if (!forStore) {
                    data.appendBytes(actionBarUsesLeft, F.sizeof(actionBarUsesLeft));
                }
            }
        });
    }
}
