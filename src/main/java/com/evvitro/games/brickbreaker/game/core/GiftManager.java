/*
 * Draws a random gift from a weighted table, applies instant gifts straight to the shared profile,
 * and otherwise replaces giftsActive with the new lasting gift. recalculateModifiers rebuilds the
 * multiplier fields from giftsActive and runs after each change to that list, including load,
 * reset and removal. levelFinished counts down the gifts that apply to the finished level's game
 * mode, and removeExhaustedGifts then drops those at zero. Multipliers are not saved; loading
 * recomputes them from the restored gifts.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.util.RandomEventGenerator;

public class GiftManager {
    public Profile profile;

	public NSMutableArray<Gift> giftsActive;

	/**
	 * Derived from giftsActive; these fields are written only by recalculateModifiers.
	 */
	public float positivePowerUpTimeMultiplier;
    public float paddleChargeSpeedMultiplier;
	public float ballTypeChanceMultiplier;
	public float levelMineSpeedMultiplier;
	public float levelMineGrinderStopBrickArea;
	public float levelMineGrinderStopBrickAreaDelta;
	public boolean levelMineWagonRelics;
	
	
	/**
	 * Must equal the number of entries in the table built by generateGift (26); it also sizes the
	 * random generator.
	 */
	private static final int giftCount = 26;
	/**
	 * Per-type factor multiplied into each entry's own probability: the first gold entry weighs 35
	 * * 4 = 140, the upgrade entry 100 * 0.05 = 5.
	 */
	private static final float[] giftTypeProbabilities = F.fillFloatArray(Enums.GiftType.gtCount.value, true,
		new float[] {
			4.0f,	// gtGoldAmount
			0.05f,	// gtUpgradeLevel
			0.5f,	// gtPositivePowerUpTimeLevelBased
			0.5f,	// gtPositivePowerUpTimeTimeBased
			0.5f,	// gtBallTypeChanceLevelBased
			0.5f,	// gtBallTypeChanceTimeBased	
			1.0f,	// gtLevelMineSpeedLevelBased
			1.0f,	// gtLevelMineGrinderStopAcquisitionLevelBased
			1.0f,	// gtLevelMineWagonRelicsLevelBased
			0.5f,	// gtPaddleChargeSpeedLevelBased
			0.5f,	// gtPaddleChargeSpeedTimeBased
			2.0f,	// gtInventoryItem
			3.0f	// gtEnergyDroplet
		}
	);
	
    /**
     * Row is a progress tier from purchased upgrade cost; column is the gold entry's rewardAmount,
     * 0 to 3.
     */
    private static final int[][] progressGoldAmounts = F.fillIntArray2D(4, 4, true,
		new int[][] {
			new int[] {  150,   200,   250,   300 },
			new int[] {  250,   325,   400,   500 },
			new int[] {  400,   500,   650,   800 },
			new int[] {  600,   800,  1000,  1200 }
		}
    );
	
    public GiftManager init() {
        profile = Profile.sharedProfile();
		giftsActive = new NSMutableArray<Gift>().initWithCapacity(1);
        return this;
    }
	

	public void recalculateModifiers() {
		// Start from neutral values, then add each active gift's share; with no gifts the defaults
		// remain.
		positivePowerUpTimeMultiplier = 1.0f;
        paddleChargeSpeedMultiplier = 1.0f;
		ballTypeChanceMultiplier = 1.0f;
		levelMineSpeedMultiplier = 1.0f;
		levelMineGrinderStopBrickArea = 27.0f;
		levelMineGrinderStopBrickAreaDelta = 27.0f;
		levelMineGrinderStopBrickArea = MineLevelInst.defaultGrinderStopBrickArea();
		levelMineGrinderStopBrickAreaDelta = MineLevelInst.defaultGrinderStopBrickAreaDelta();
		levelMineWagonRelics = false;
		for (Gift gi : giftsActive) {
			switch (gi.type) {
				case gtPositivePowerUpTimeLevelBased:
				case gtPositivePowerUpTimeTimeBased:
					// Amount is a percentage: 25 raises the multiplier from 1.0 to 1.25.
					positivePowerUpTimeMultiplier += 0.01f * gi.amount;
					break;
                case gtPaddleChargeSpeedLevelBased:
                case gtPaddleChargeSpeedTimeBased:
                    paddleChargeSpeedMultiplier += 0.01f * gi.amount;
                    break;
				case gtBallTypeChanceLevelBased:
				case gtBallTypeChanceTimeBased:
					// A ball-type amount of 100 gives 2.0, matching the "2x" in its left text.
					ballTypeChanceMultiplier += 0.01f * gi.amount;
					break;
				case gtLevelMineSpeedLevelBased:
					levelMineSpeedMultiplier += 0.01f * gi.amount;
					break;
				case gtLevelMineGrinderStopAcquisitionLevelBased:
					// Integer division: amount 10 moves 3 units and amount 15 moves 4 units from
					// the delta to the area.
					levelMineGrinderStopBrickArea += (float)((gi.amount / 5) + 1);
					levelMineGrinderStopBrickAreaDelta -= (float)((gi.amount / 5) + 1);
					break;
				case gtLevelMineWagonRelicsLevelBased:
					levelMineWagonRelics = true;
					break;
				default:
					break;
			}
		}
	}
	
	
	public Gift generateGift() {
		
		// Rebuilt on each call; entry order defines the event indices used by the random
		// generator, and a gold entry's rewardAmount is a column of progressGoldAmounts.
		GiftParams[] giftParams = F.fillObjectArray(new GiftParams[giftCount], true,
			new GiftParams[] {
				// gtGoldAmount
				new GiftParams(Enums.GiftType.gtGoldAmount, Enums.GameMode.gmGlobal, false, 0, -1, 35.0f),
				new GiftParams(Enums.GiftType.gtGoldAmount, Enums.GameMode.gmGlobal, false, 1, -1, 27.0f),
				new GiftParams(Enums.GiftType.gtGoldAmount, Enums.GameMode.gmGlobal, false, 2, -1, 21.0f),
				new GiftParams(Enums.GiftType.gtGoldAmount, Enums.GameMode.gmGlobal, false, 3, -1, 17.0f),
				// gtUpgradeLevel
				new GiftParams(Enums.GiftType.gtUpgradeLevel, Enums.GameMode.gmGlobal, false, -1, -1, 100.0f),
				// gtPositivePowerUpTimeLevelBased
				new GiftParams(Enums.GiftType.gtPositivePowerUpTimeLevelBased, Enums.GameMode.gmGlobal, true, 25, 3, 60.0f),
				new GiftParams(Enums.GiftType.gtPositivePowerUpTimeLevelBased, Enums.GameMode.gmGlobal, true, 50, 2, 40.0f),
				// gtPositivePowerUpTimeTimeBased
				new GiftParams(Enums.GiftType.gtPositivePowerUpTimeTimeBased, Enums.GameMode.gmGlobal, true, 25, 720, 60.0f),
				new GiftParams(Enums.GiftType.gtPositivePowerUpTimeTimeBased, Enums.GameMode.gmGlobal, true, 50, 480, 40.0f),
				// gtBallTypeChanceLevelBased
				new GiftParams(Enums.GiftType.gtBallTypeChanceLevelBased, Enums.GameMode.gmGlobal, true, 100, 3, 60.0f),
				new GiftParams(Enums.GiftType.gtBallTypeChanceLevelBased, Enums.GameMode.gmGlobal, true, 200, 2, 40.0f),
				// gtBallTypeChanceTimeBased
				new GiftParams(Enums.GiftType.gtBallTypeChanceTimeBased, Enums.GameMode.gmGlobal, true, 100, 720, 60.0f),
				new GiftParams(Enums.GiftType.gtBallTypeChanceTimeBased, Enums.GameMode.gmGlobal, true, 200, 480, 40.0f),
				// gtLevelMineSpeedLevelBased
				new GiftParams(Enums.GiftType.gtLevelMineSpeedLevelBased, Enums.GameMode.gmMine, false, 10, 3, 60.0f),
				new GiftParams(Enums.GiftType.gtLevelMineSpeedLevelBased, Enums.GameMode.gmMine, false, 15, 2, 40.0f),
				// gtLevelMineGrinderStopAcquisitionLevelBased
				new GiftParams(Enums.GiftType.gtLevelMineGrinderStopAcquisitionLevelBased, Enums.GameMode.gmMine, false, 10, 3, 60.0f),
				new GiftParams(Enums.GiftType.gtLevelMineGrinderStopAcquisitionLevelBased, Enums.GameMode.gmMine, false, 15, 2, 40.0f),
				// gtLevelMineWagonRelicsLevelBased
				new GiftParams(Enums.GiftType.gtLevelMineWagonRelicsLevelBased, Enums.GameMode.gmMine, false, 1, 2, 100.0f),
				// gtPaddleChargeSpeedLevelBased
				new GiftParams(Enums.GiftType.gtPaddleChargeSpeedLevelBased, Enums.GameMode.gmGlobal, true, 25, 3, 60.0f),
				new GiftParams(Enums.GiftType.gtPaddleChargeSpeedLevelBased, Enums.GameMode.gmGlobal, true, 50, 2, 40.0f),
				// gtPaddleChargeSpeedTimeBased
				new GiftParams(Enums.GiftType.gtPaddleChargeSpeedTimeBased, Enums.GameMode.gmGlobal, true, 25, 720, 60.0f),
				new GiftParams(Enums.GiftType.gtPaddleChargeSpeedTimeBased, Enums.GameMode.gmGlobal, true, 50, 480, 40.0f),
				// gtInventoryItem
				new GiftParams(Enums.GiftType.gtInventoryItem, Enums.GameMode.gmTombs, false, -1, -1, 100.0f),
				// gtEnergyDroplet
				new GiftParams(Enums.GiftType.gtEnergyDroplet, Enums.GameMode.gmTombs, false, 3, -1, 50.0f),
				new GiftParams(Enums.GiftType.gtEnergyDroplet, Enums.GameMode.gmTombs, false, 5, -1, 33.0f),
				new GiftParams(Enums.GiftType.gtEnergyDroplet, Enums.GameMode.gmTombs, false, 8, -1, 17.0f)
				
			}
		);
		
		RandomEventGenerator reg = (new RandomEventGenerator<Object>()).initWithEventCount(giftCount);
		
        // utCount means no upgrade can be levelled, which excludes the upgrade entry below.
        Enums.UpgradeType ut = profile.upgrades.randomLowestLevelUpgradeType();
		boolean ballTypeAvailable = profile.upgrades.ballTypeUpgradeCount() > 0;
        boolean paddleTypeAvailable = profile.upgrades.paddleTypeUpgradeCount() > 0;
        
		// probabilitySum collects the weight of excluded entries, goldProbabilitySum the weight of
		// included gold entries.
		float probabilitySum = 0.0f;
		float goldProbabilitySum = 0.0f;
		
		for (int i=0; i<giftCount; i++) {
			float p = giftParams[i].probability * giftTypeProbabilities[giftParams[i].type.value];
			// Excluded: entries for a locked non-global mode, non-starter entries before any gift
			// was collected, the upgrade entry with no upgrade to raise, and ball or paddle boosts
			// without a matching upgrade.
			if (
				((giftParams[i].requiredGameMode != Enums.GameMode.gmGlobal) && !profile.gameModeUnlocked[giftParams[i].requiredGameMode.value]) 
				|| (!giftParams[i].isStarter && profile.giftsCollectedInTotal <= 0) 
				|| ((giftParams[i].type == Enums.GiftType.gtUpgradeLevel) && (ut == Enums.UpgradeType.utCount))
				|| (((giftParams[i].type == Enums.GiftType.gtBallTypeChanceLevelBased) || (giftParams[i].type == Enums.GiftType.gtBallTypeChanceTimeBased)) && !ballTypeAvailable)
                || (((giftParams[i].type == Enums.GiftType.gtPaddleChargeSpeedLevelBased) || (giftParams[i].type == Enums.GiftType.gtPaddleChargeSpeedTimeBased)) && !paddleTypeAvailable)
			) {
				// gift element excluded
				probabilitySum += p;
			} else {
				// gift element included
				reg.setProbability(p, i);
				if (giftParams[i].type == Enums.GiftType.gtGoldAmount) {
					goldProbabilitySum += p;
				}
			}
		}
		
		// Hands the excluded weight to the gold entries in proportion to their own weights.
		// Example: gold weights 140, 108, 84, 68 (sum 400) with 200 excluded give a multiplier of
		// 0.5, so 140 rises by 70 and gold as a whole gains 200. Before the first collected gift
		// the gold entries are non-starters, so the gold sum is zero and this step is skipped.
		if ((probabilitySum != 0.0f) && (goldProbabilitySum != 0.0f)) {
			float incrementMultiplier = probabilitySum / goldProbabilitySum;
			for (int i=0; i<giftCount; i++) {
				if (giftParams[i].type == Enums.GiftType.gtGoldAmount) {
					reg.incrementProbability(reg.probabilityForEvent(i) * incrementMultiplier, i);
				}
			}
		}
		
		int generatedEvent = reg.randomEvent();
		int rewardAmount = giftParams[generatedEvent].rewardAmount;
		
		if (giftParams[generatedEvent].type == Enums.GiftType.gtGoldAmount) {
            // One tier per 80000 of purchased upgrade cost, capped at 3: a cost of 170000 gives
            // tier 2, and column 1 of that row yields 500, or 550 with the increased-gift-gold
            // tablet (plus a tenth, rounded down).
            int goldProgressType = M.MIN(profile.upgrades.purchasedUpgradeCost / 80000, 3);
			rewardAmount = progressGoldAmounts[goldProgressType][rewardAmount];
            if (profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedGiftGold)) {
                rewardAmount += rewardAmount / 10;
            }
		} else if (giftParams[generatedEvent].type == Enums.GiftType.gtUpgradeLevel) {
			// For upgrade gifts the amount carries the chosen upgrade type's value.
			rewardAmount = ut.value;
		} else if (giftParams[generatedEvent].type == Enums.GiftType.gtInventoryItem) {
			// The amount becomes an inventory item index taken modulo ipCount.
			rewardAmount = F.arc4random() % Enums.InventoryPowerupType.ipCount.value;
		}
		
		Gift gift = new Gift().initWithType(giftParams[generatedEvent].type, rewardAmount, giftParams[generatedEvent].rewardDuration);
		
		// Gold, upgrade, inventory and energy gifts take effect here at once and never enter
		// giftsActive.
		switch (gift.type) {
			case gtGoldAmount:
				Profile.sharedProfile().goldEarned(gift.amount, Enums.CurrencySource.csGift);
				break;
			case gtUpgradeLevel:
				Profile.sharedProfile().upgrades.incrementLevelOfUpgrade(Enums.UpgradeType.getItem(gift.amount));
				break;
			case gtInventoryItem:
				Profile.sharedProfile().inventoryItemsAcquired[gift.amount]++;
				break;
			case gtEnergyDroplet:
				Profile.sharedProfile().energyDropletsEarned(gift.amount, Enums.CurrencySource.csGift);
				break;
			default:
				// Any other gift replaces every active gift, then the multipliers are rebuilt for
				// it.
				giftsActive.setArray(new NSArray<Gift>(new Gift[] {gift}));
				recalculateModifiers();
				break;
		}
		
		return gift;
	}
	
	
	/**
	 * Keeps gifts with time or levels left; a gift at 0 is dropped.
	 */
	private static final NSPredicate<Gift> hasDurationLeftPredicate = NSPredicate.predicateWithFormat(new PredicateFilter<Gift>() {
		@Override public boolean check(Gift itemToTest, Object bindings) {
			return itemToTest.durationLeft > 0;
		}
	});
	
	
	public void removeExhaustedGifts() {
		giftsActive.filterUsingPredicate(hasDurationLeftPredicate);
		recalculateModifiers();
	}
	
	public void levelFinished(boolean success) {
		LevelInst levelInst = Profile.sharedProfile().levelInst;
		for (Gift gi : giftsActive) {
			// A gift counts down only in its own game mode or, if global, in every mode.
			if ((Core.giftGameModes[gi.type.value] == Enums.GameMode.gmGlobal) || (Core.giftGameModes[gi.type.value] == levelInst.gameMode)) {
				if (Core.levelBasedGiftTypes[gi.type.value]) {
					gi.decrementDurationLeft(1);
				} else if (Core.timeBasedGiftTypes[gi.type.value]) {
					// Time-based gifts lose the level's elapsed time, truncated to an int; gifts
					// reaching zero stay in giftsActive until removeExhaustedGifts runs.
					gi.decrementDurationLeft((int)levelInst.elapsedTime());
				}
			}
		}
	}
	
	public void reset() {
		giftsActive.removeAllObjects();
		// Multipliers return to their defaults once the list is empty.
		recalculateModifiers();
	}

	
    public void loadFromData(final NSData data, IntRef ptr) {
		giftsActive = (new NSMutableArray<Gift>()).initFromData(data, ptr, 
			new ExtendedRunnable<Gift>() {
				@Override
				public Gift callback(IntRef ptr) {
					// Each element is read by Gift.initFromData, mirroring how saveToData writes
					// it below.
					return (new Gift()).initFromData(data, ptr);
				}
			}
		);
		// Multipliers are not part of the saved data, so they are rebuilt from the loaded gifts.
		recalculateModifiers();
    }
	
	public void saveToData(final NSMutableData data) {
		// Only the gifts are written; derived multipliers are recomputed on load.
		giftsActive.saveToData(data, 
			new ExtendedRunnable<Gift>() {
				@Override
				public void callback(Gift object) {
					object.saveToData(data);
				}
			}
		);
	}
	
}
