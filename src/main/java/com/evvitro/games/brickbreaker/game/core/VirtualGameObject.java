/*
 * Base game object holding a level reference, a layer and a position; only the position is
 * persisted. Both initAt and initFromData set the level and reset layer to 0; initFromData then
 * reads the position through loadFromData, which mirrors saveToData. The update, draw, destroy and
 * post-load/post-save hooks do nothing here, and iterateByDelta returns false for any delta.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;

public class VirtualGameObject implements SavableObject {
    private LevelInst levelInst = null;
    public int layer;
    public FloatPoint position = P.floatPointPWP.next();

    public void setLevelInst(LevelInst levelInst) {
        this.levelInst = levelInst;
    }

    public VirtualGameObject initAt(FloatPoint point, LevelInst lvlInst) {
        this.levelInst = lvlInst;
        layer = 0;
        position.set(point);
        return this;
    }

    @Override
    public VirtualGameObject initFromData(NSData data, IntRef ofs, LevelInst lvlInst) {
        this.levelInst = lvlInst;
        layer = 0;
        loadFromData(data, ofs);
        return this;
    }

    public LevelInst levelInst() {
        return levelInst;
    }

    public void destroy() {
    }


    public boolean iterateByDelta(float delta) {
        return false;
    }


    public void drawWithMatrix(GLKMatrix4 matrix) {
    }

    @Override
    public void loadFromData(NSData data, IntRef ref) {
        // The position becomes whatever getBytes returns. This read must stay in step with
        // saveToData, which writes only the position, so layer and level are never restored from
        // data.
        position = data.getBytes(position,ref);
    }

    @Override
    public void postLoadFromData(NSData data, IntRef ofs) {
    }

    @Override
    public void saveToData(NSMutableData data) {
        data.appendBytes(position);
    }

    @Override
    public void postSaveToData(NSMutableData data) {
    }

}
