/*
 * Implements a one-hit brick that hides a relic under a cover image. `postLoad` asks the level for
 * a relic frame index, shows that frame as the overlay and turns the index into a two-digit
 * 1-based suffix; for example, index 0 gives "01". The suffix is passed to the "Relic" pickable
 * factory. The cover is drawn over the brick while it has hit points left.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.PickableObjectFactory;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.texture.Frame;

import java.util.Locale;

public class RelicBrick extends Simple1HPBrick {

    public Frame coverFrame;
    public String relicSuffix;


    @Override
    public RelicBrick initFromData(NSData aData, IntRef anIndex, LevelInst aLevelInst) {
        super.initFromData(aData, anIndex, aLevelInst);
        coverFrame = objectTemplate.frameGroupBundle.frameGroups.get(4).frames.get(0);
        return this;
    }

    @Override
    public void postLoad() {
        super.postLoad();
        int fi = levelInst().generateRelicFrameIndex();
        overlayFrame = objectTemplate.frameGroupBundle.frameGroups.get(3).frames.get(fi);
        relicSuffix = String.format(Locale.US, "%02d", fi + 1);
        coverFrame = objectTemplate.frameGroupBundle.frameGroups.get(4).frames.get(0);
    }

    @Override
    public PickableObjectFactory pickableObjectFactory() {
        return levelInst().pickableObjectFactories.objectForKey("Relic");
    }

    @Override
    public String pickableObjectSuffix() {
        return relicSuffix;
    }

    /**
     * Shared static scratch matrix, which is overwritten on every cover draw.
     */
    private static GLKMatrix4 coverMatrix = new GLKMatrix4();

    @Override
    public void drawWithMatrix(GLKMatrix4 aMatrix) {
        super.drawWithMatrix(aMatrix);
        if (hitPoints > 0) {
            // Copies the incoming matrix into the scratch matrix before applying the brick's
            // transform, so the caller's matrix is left as it was.
            super.applyMatrix(aMatrix.cpy(coverMatrix));
            levelInst().glUtil.bind2DMatrix(coverMatrix);
            coverFrame.draw();
        }
    }

    @Override
    public void loadFromData(NSData aData, IntRef anIndex) {
        super.loadFromData(aData, anIndex);
        // The suffix is read after the superclass data, in the same order `saveToData` writes it.
        relicSuffix = aData.getStringAtIndex(anIndex);
    }

    @Override
    public void saveToData(NSMutableData aData) {
        super.saveToData(aData);
        aData.appendString(relicSuffix);
    }

}
