/*
 * Snapshot of a level in progress: the settings of a LevelInst plus its serialized level bytes,
 * tagged with the app version. initFromLevelInst builds the snapshot from a live level. saveToData
 * writes the version string, a fixed run of header fields, and then the raw level bytes, with no
 * length for those bytes. initFromData reads the same order back. It needs the caller's total
 * record size to know how many level bytes follow, and it rejects records from another version.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.VersionController;

public class LevelInstContainer {
    /**
     * Version string current when the snapshot was made; initFromData compares it to the running
     * version.
     */
    public String version;

    public Enums.GameMode gameMode;
    public int difficulty;
    public int levelIndex;
    public boolean isSpecial;

    public Enums.PaddleType paddleType;
    public Enums.PaddleShape paddleShape;
    public Enums.BallType ballType;
    public int ballCount;

    public boolean actionBarIsEnabled;
    public int actionBarUseCount;

    /**
     * Serialized LevelInst bytes, stored as they are and read back only by LevelInst code.
     */
    public NSData levelData;
    public boolean randomStarted;

    public LevelInstContainer() {
        gameMode = Enums.GameMode.getItem(0);
        paddleType = Enums.PaddleType.getItem(0);
        paddleShape = Enums.PaddleShape.getItem(0);
        ballType = Enums.BallType.getItem(0);
    }

    /**
     * The level is serialized into a fresh buffer. That buffer is compacted because saveToData
     * appends its whole backing array.
     */
    public LevelInstContainer initFromLevelInst(LevelInst levelInst) {
        version = VersionController.currentVersion().version;
        gameMode = levelInst.gameMode;
        difficulty = levelInst.difficulty;
        levelIndex = levelInst.levelIndex;
        isSpecial = levelInst.isSpecial();
        paddleType = levelInst.paddleType;
        paddleShape = levelInst.paddleShape;
        ballType = levelInst.ballType;
        ballCount = levelInst.ballCount;
        actionBarIsEnabled = levelInst.actionBarIsEnabled;
        actionBarUseCount = levelInst.actionBarUseCount;
        randomStarted = levelInst.randomStarted;
        levelData = new NSMutableData();
        levelInst.saveToData((NSMutableData) levelData);
        ((NSMutableData) levelData).compactBufferToPosition();
        return this;
    }

    /**
     * Returns null when the saved version differs from the current one, so callers must drop the
     * record. dataSize counts the whole record, the version string included (Profile's section
     * size).
     */
    public LevelInstContainer initFromData(NSData data, IntRef pos, int dataSize) {
        // This marks the start of the counted bytes.
        int offset = pos.value;
        String newVersion = data.getStringAtIndex(pos);
        String currentVersion = VersionController.currentVersion().version;

        // pos has already moved past the version string when null is returned, so the caller must
        // skip the rest of the record.
        if (!newVersion.equals(currentVersion)) {
            return null;
        }

        D.ef("nsdata-enabled", true, "LevelInstContainer");

        // With dataSize 100 and 30 header bytes read, 70 bytes remain for levelData.
        version = newVersion;

        // Field order here must mirror saveToData; any mismatch shifts every later read.
        gameMode = Enums.GameMode.getFromData(data, pos);
        difficulty = data.getBytes(difficulty, pos, F.sizeof(difficulty));
        levelIndex = data.getBytes(levelIndex, pos, F.sizeof(levelIndex));
        isSpecial = data.getBytes(isSpecial, pos, F.sizeof(isSpecial));

        paddleType = Enums.PaddleType.getFromData(data, pos);
        paddleShape = Enums.PaddleShape.getFromData(data, pos);
        ballType = Enums.BallType.getFromData(data, pos);
        ballCount = data.getBytes(ballCount, pos, F.sizeof(ballCount));

        actionBarIsEnabled = data.getBytes(actionBarIsEnabled, pos, F.sizeof(actionBarIsEnabled));
        actionBarUseCount = data.getBytes(actionBarUseCount, pos, F.sizeof(actionBarUseCount));
        randomStarted = data.getBytes(randomStarted, pos, F.sizeof(randomStarted));

        // the rest of the record is the serialized level
        offset = dataSize - (pos.value - offset);
        // offset now holds the number of bytes left in the record, which is all level data.
        byte[] ldata = new byte[offset];
        data.getBytes(ldata, pos, offset);
        levelData = new NSData(ldata, offset);
        F.free(ldata);

        return this;
    }

    /**
     * No length is written for levelData, so a reader relies on the caller's record size to find
     * where it ends.
     */
    public void saveToData(NSMutableData data) {
        D.ef("nsdata-enabled", true, "LevelInstContainer");
        D.identRight();

        data.appendString(version);

        data.appendBytes(gameMode.getValue());
        data.appendBytes(difficulty, F.sizeof(difficulty));
        data.appendBytes(levelIndex, F.sizeof(levelIndex));
        data.appendBytes(isSpecial, F.sizeof(isSpecial));

        data.appendBytes(paddleType.getValue());
        data.appendBytes(paddleShape.getValue());
        data.appendBytes(ballType.getValue());
        data.appendBytes(ballCount, F.sizeof(ballCount));

        data.appendBytes(actionBarIsEnabled, F.sizeof(actionBarIsEnabled));
        data.appendBytes(actionBarUseCount, F.sizeof(actionBarUseCount));
        data.appendBytes(randomStarted, F.sizeof(randomStarted));

        // Appends the full backing array, which is why initFromLevelInst compacts the buffer
        // first.
        data.appendBytes(levelData._buffer.array());

        D.identLeft();
    }
}
