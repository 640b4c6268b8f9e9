/*
 * A four-hit-point breakable brick whose break sound is a random sequence of four rock sounds.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableData;

public class Simple4HPBrick extends BreakableBrick {
    @Override
    public void postLoad() {
        super.postLoad();
        initHitPoints(4);
    }
    
    /**
     * Indices 0 to 2 are read below, so this array needs at least three entries.
     */
    static final String soundNames[] = F.fillStringArray(3, true, new String[]{"Brick-Damage-Rock-01", "Brick-Damage-Rock-02",  "Brick-Damage-Rock-03"});
    static final NSArray<NSArray<String>> breakSoundVariations = new NSArray<NSArray<String>>();

    static {
        // Builds all 3^4 = 81 ordered sequences of four sounds, repeats included.
        for (int i1 = 0; i1 < 3; i1++)
            for (int i2 = 0; i2 < 3; i2++)
                for (int i3 = 0; i3 < 3; i3++)
                    for (int i4 = 0; i4 < 3; i4++)
                        breakSoundVariations.add(new NSArray(new String[]{soundNames[i1], soundNames[i2], soundNames[i3], soundNames[i4]}));
    }
    
    @Override
    public NSArray<String> getBreakSounds() {
        return breakSoundVariations.randomObject();
    }
    
    @Override
    public void postSaveToData(NSMutableData data) {}    
}
