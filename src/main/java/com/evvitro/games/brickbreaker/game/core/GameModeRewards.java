/*
 * Holds a game mode's rewards: upgrade points, gold, keys and inventory items. The constructor
 * keeps the array reference as given, and the item count is passed in separately.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;

public class GameModeRewards {

    public int metaUpgradePoints;
    public int goldAmount;
    public int keyAmount;
    public int inventoryItemCount;
    public Enums.InventoryPowerupType inventoryItems[];

    public GameModeRewards(int aMetaUpgradePoints, int aGoldAmount, int aKeyAmount, int aInventoryItemCount, Enums.InventoryPowerupType anInventoryItems[]) {
        super();
        metaUpgradePoints = aMetaUpgradePoints;
        goldAmount = aGoldAmount;
        keyAmount = aKeyAmount;
        inventoryItemCount = aInventoryItemCount;
        inventoryItems = anInventoryItems;
    }

}
