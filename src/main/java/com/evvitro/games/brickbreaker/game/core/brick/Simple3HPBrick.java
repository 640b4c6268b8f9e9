/*
 * A three-hit-point breakable brick that plays a random three-sound break sequence. In campaign
 * mode it uses a set of one rock sound followed by two metal sounds.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.Enums;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableData;

public class Simple3HPBrick extends BreakableBrick {
    @Override
    public void postLoad() {
        super.postLoad();
        initHitPoints(3);
    }
    
    static final String soundNames[] = new String[]{"Brick-Damage-Rock-01", "Brick-Damage-Rock-02",  "Brick-Damage-Rock-03"};
    static final NSArray<NSArray<String>> breakSoundVariations = new NSArray<NSArray<String>>();
    static final NSArray<NSArray<String>> campaignBreakSoundVariations = new NSArray<NSArray<String>>();

    static {
        // Builds all 3×3×3 = 27 ordered triples of rock sounds, repeats included.
        for (int i1 = 0; i1 < 3; i1++)
            for (int i2 = 0; i2 < 3; i2++)
                for (int i3 = 0; i3 < 3; i3++)
                    breakSoundVariations.add(new NSArray(new String[]{soundNames[i1], soundNames[i2], soundNames[i3]}));

        // Builds three campaign variations, one per rock sound, each followed by
        // "Brick-Damage-Metal" twice.
        for (int i1 = 0; i1 < 3; i1++)
            campaignBreakSoundVariations.add(new NSArray(new String[]{soundNames[i1], "Brick-Damage-Metal", "Brick-Damage-Metal"}));
    }
    
    @Override
    public NSArray<String> getBreakSounds() {
        // The set is chosen on every call from the level's current game mode.
        return ((levelInst().gameMode == Enums.GameMode.gmCampaign) ? campaignBreakSoundVariations : breakSoundVariations).randomObject();
    }
    
    @Override
    public void postSaveToData(NSMutableData data) {}    
}
