/*
 * Contract for objects written to and read back from a byte buffer, with the read position passed
 * as an IntRef offset and post-load and post-save hooks for a later step.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;

public interface SavableObject {

    public void saveToData(NSMutableData data);

    public void loadFromData(NSData data, IntRef offset);

    public SavableObject initFromData(NSData data, IntRef offset, LevelInst levelInst);

    public void postLoadFromData(NSData data, IntRef offset);

    public void postSaveToData(NSMutableData data);

}
