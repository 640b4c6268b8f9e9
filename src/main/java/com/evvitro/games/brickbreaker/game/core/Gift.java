/*
 * Holds one gift's type, amount and countdown, and builds its display strings from per-type format
 * tables. initWithType or loadFromData sets the fields and then builds both leftText and
 * rightText. decrementDurationLeft later advances the countdown and rebuilds only rightText.
 * saveToData and loadFromData use the same field order: type, amount, duration, durationLeft.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSString;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class Gift {
	public Enums.GiftType type = Enums.GiftType.getItem(0);
	public int amount;
	/**
	 * -1 marks an instant reward; rightText then shows the amount instead of a time.
	 */
	public int duration;
	public int durationLeft;
	/**
	 * Value of durationLeft before the latest decrement; it is not saved, so loading sets it equal
	 * to durationLeft.
	 */
	public int prevDurationLeft;
	public String rightText;
	public String leftText;
	
	
	/**
	 * Format for leftText, indexed by type value; a null entry leaves leftText null.
	 */
	private static String[] rewardAmountTexts = F.fillStringArray(Enums.GiftType.gtCount.value, true,
		new String[] {
			null,		// gtGoldAmount
			null,		// gtUpgradeLevel
			"+%d%%",	// gtPositivePowerUpTimeLevelBased
			"+%d%%",	// gtPositivePowerUpTimeTimeBased
			"%dx", 		// gtBallTypeChanceLevelBased
			"%dx", 		// gtBallTypeChanceTimeBased
			"-%d%%", 	// gtLevelMineSpeedLevelBased
			"-%d%%",	// gtLevelMineGrinderStopAcquisitionLevelBased
			null,		// gtLevelMineWagonRelicsLevelBased
			"+%d%%",	// gtPaddleChargeSpeedLevelBased
			"+%d%%",	// gtPaddleChargeSpeedTimeBased
			null,		// gtInventoryItem
			null		// gtEnergyDroplet
		}
	);
	
	/**
	 * Pairs {offset, divisor} that turn amount into the shown number as offset + amount / divisor
	 * with integer division; a ball-type chance amount of 200 gives 1 + 200 / 100 = 3, shown as
	 * "3x".
	 */
	private static int[][] rewardAmountTransformations = F.fillIntArray2D(Enums.GiftType.gtCount.value, 2, true,
		new int[][] {
			{0, 0}, 	// gtGoldAmount
			{0, 0}, 	// gtUpgradeLevel
			{0, 1}, 	// gtPositivePowerUpTimeLevelBased
			{0, 1}, 	// gtPositivePowerUpTimeTimeBased
			{1, 100}, 	// gtBallTypeChanceLevelBased
			{1, 100}, 	// gtBallTypeChanceTimeBased
			{0, 1}, 	// gtLevelMineSpeedLevelBased
			{0, 1}, 	// gtLevelMineGrinderStopAcquisitionLevelBased
			{0, 0}, 	// gtLevelMineWagonRelicsLevelBased
			{0, 1}, 	// gtPaddleChargeSpeedLevelBased
			{0, 1}, 	// gtPaddleChargeSpeedTimeBased
			{0, 0}, 	// gtInventoryItem
			{0, 0} 		// gtEnergyDroplet
		}
	);
	
	/**
	 * Long descriptions used by fullTextOfDurationLeft: the first argument is amount, the second
	 * the remaining time or level count.
	 */
	static final String[] rewardTexts = {
		null,		// gtGoldAmount
		null,		// gtUpgradeLevel
		"Positive Power-Up effects last %d%% longer.\n\nLevels, %s.",			// gtPositivePowerUpTimeLevelBased
		"Positive Power-Up effects last %d%% longer.\n\nTime, %s.",				// gtPositivePowerUpTimeTimeBased
		"Special balls trigger their effect %d%% more often.\n\nLevels, %s.", 		// gtBallTypeChanceLevelBased
		"Special balls trigger their effect %d%% more often.\n\nTime, %s.", 		// gtBallTypeChanceTimeBased
		"The grinder is %d%% slower in the mine.\n\nLevels, %s.", 				// gtLevelMineSpeedLevelBased
		"%d%% less bricks have to be destroyed in the mine to earn a pause.\n\nLevels, %s.",		// gtLevelMineGrinderStopAcquisitionLevelBased
		"Wagons in the mine carry a relic as well.\n\nLevels, %2$s.%1$d",												// gtLevelMineWagonRelicsLevelBased
		"Chargable paddles charge %d%% faster.\n\nLevels left:  %s.",				// gtPaddleChargeSpeedLevelBased
		"Chargable paddles charge %d%% faster.\n\nTime left:  %s.",				// gtPaddleChargeSpeedTimeBased
		null,		// gtInventoryItem
		null		// gtEnergyDroplet
	};
	
	
	public Gift initWithType(Enums.GiftType aType, int anAmount, int aDuration) {
		type = aType; 
		amount = anAmount;
		
		// Level-based gifts count at most 5 levels.
		if (Core.levelBasedGiftTypes[type.value]) {
			aDuration = M.MIN(aDuration, 5);
		}
		
		// All three counters start equal, so a new gift shows no progress yet.
		duration = durationLeft = prevDurationLeft = aDuration;
		generateTextProgressOnly(false);
		return this;
	}
	
	public Gift initFromData(NSData data, IntRef ptr) {
		loadFromData(data, ptr);
		return this;
	}
	
	
	public void generateTextProgressOnly(boolean progressOnly) {
		if (!progressOnly) {
			// The divisor is read only when the format is non-null, so the {0, 0} rows are never
			// divided by. Example: a positive power-up amount of 25 gives 0 + 25 / 1 = 25 and
			// "+25%".
			leftText = rewardAmountTexts[type.value] != null ? String.format(Locale.US, rewardAmountTexts[type.value], rewardAmountTransformations[type.value][0] + amount / rewardAmountTransformations[type.value][1]) : null;
		}
		rightText = rightTextOfDurationLeft(durationLeft);
	}
	
	public void generateText() {
		rightText = rightTextOfDurationLeft(durationLeft);
	}
	
	
	public String rightTextOfDurationLeft(int dl) {
		// Instant rewards (duration -1) show the amount as a number, time-based gifts show the
		// remaining time, and level-based gifts get null.
		return duration != -1 ? (Core.timeBasedGiftTypes[type.value] ? Util.timeToStr(dl) : null) : String.format(Locale.US, "%d", amount);
	}
	
	public String fullTextOfDurationLeft() {
		// Needs a type with a non-null rewardTexts entry. Time-based gifts format durationLeft
		// through timeToStrEx; others print the level count as a plain number.
		NSString tmpText = new NSString(String.format(Locale.US, rewardTexts[type.value], amount, Core.timeBasedGiftTypes[type.value] ? Util.timeToStrEx(durationLeft, 3, -1, -1) : String.format(Locale.US, "%d", durationLeft)));
		// Cuts after the last period, which drops anything formatted past it, such as the amount
		// that the wagon-relics text prints with %1$d.
		return tmpText.substringToIndex(tmpText.rangeOfString(".", NSString.NSStringOptions.NSBackwardsSearch).location+1);
	}
	
	
	public void decrementDurationLeft(int aDecrement) {
		prevDurationLeft = durationLeft;
		// Clamps at zero: 2 levels left minus 5 gives 0, not -3.
		durationLeft = M.MAX(prevDurationLeft - aDecrement, 0);
		// Only the right text depends on durationLeft, so the amount text is kept.
		generateTextProgressOnly(true);
	}
	


    public void loadFromData(NSData data, IntRef ptr) {
		// Fields are read in the order saveToData writes them; changing either order breaks
		// existing saved data.
		type = Enums.GiftType.getFromData(data, ptr);
		amount = data.getBytes(amount, ptr, F.sizeof(amount));
		duration = data.getBytes(duration, ptr, F.sizeof(duration));
		prevDurationLeft = durationLeft = data.getBytes(durationLeft, ptr, F.sizeof(durationLeft));
		generateTextProgressOnly(false);
    }
	
	public void saveToData(NSMutableData data) {
		// Texts and prevDurationLeft are not written; loading rebuilds them.
		data.appendBytes(type.value, F.sizeof(type.value));
		data.appendBytes(amount, F.sizeof(amount));
		data.appendBytes(duration, F.sizeof(duration));
		data.appendBytes(durationLeft, F.sizeof(durationLeft));
	}
}
