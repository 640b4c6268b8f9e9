/*
 * A two-hit-point breakable brick whose break sound is a random ordered pair of the three rock
 * sounds.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableData;

public class Simple2HPBrick extends BreakableBrick {
    @Override
    public void postLoad() {
        super.postLoad();
        initHitPoints(2);
    }
    
    static final String soundNames[] = new String[]{"Brick-Damage-Rock-01", "Brick-Damage-Rock-02",  "Brick-Damage-Rock-03"};
    static final NSArray<NSArray<String>> breakSoundVariations = new NSArray<NSArray<String>>();

    static {
        // Builds all 3×3 = 9 ordered pairs with repeats, so (01, 02) and (02, 01) are separate
        // entries.
        for (int i1 = 0; i1 < 3; i1++)
            for (int i2 = 0; i2 < 3; i2++)
                breakSoundVariations.add(new NSArray(new String[]{soundNames[i1], soundNames[i2]}));
    }
    
    @Override
    public NSArray<String> getBreakSounds() {
        return breakSoundVariations.randomObject();
    }
    
    @Override
    public void postSaveToData(NSMutableData data) {}    
}
