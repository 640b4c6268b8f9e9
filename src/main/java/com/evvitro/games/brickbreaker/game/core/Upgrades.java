/*
 * Tracks a player's upgrade progression: the current level of each upgrade type, which tablets are
 * held, and meta-upgrade points earned per game mode. It also holds static per-level value and
 * cost tables. init expands the flat static tables into per-type arrays and must run before any
 * other call, because every instance array is created there. calculateSummariesAndResetNew turns
 * the raw state into purchase totals, "new upgrade" flags and derived values adjusted by tablets
 * and meta level. Level increments, meta increments, merges, resets and loads all re-run it to
 * keep those results current. The shared Profile supplies gold, claimed-reward records and
 * achievement reporting, and saveToData and loadFromData exchange size-prefixed records whose
 * indices pass through remapping tables.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.ObjectInstanciator;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.A;
import com.evvitro.games.lib.interop.Callback;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FixedPoint;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.RandomEventGenerator;

import java.util.Locale;

public class Upgrades {

    /**
     * Sizes every per-type array by utCount and copies each type's levels, values and costs out of
     * the flat static tables. highestAvailableUpgradeLevels is left at zero here; only reset sets
     * it to -1.
     */
    public Upgrades init() {

        currentUpgradeLevels = new int[Enums.UpgradeType.utCount.value];
        {
            maxUpgradeLevels = new int[Enums.UpgradeType.utCount.value];
            upgradeValues = new int[Enums.UpgradeType.utCount.value][];
            upgradeExtraValuesAtMaxLevel = new int[Enums.UpgradeType.utCount.value];
            upgradeCosts = new int[Enums.UpgradeType.utCount.value][];
            derivedUpgradeValues = new float[Enums.UpgradeType.utCount.value][];
            derivedUpgradeExtraValuesAtMaxLevel = new float[Enums.UpgradeType.utCount.value];
            highestAvailableUpgradeLevels = new int[Enums.UpgradeType.utCount.value];
        }
        // One flag per tablet type, indexed by TabletType value.
        tablets = new boolean[Enums.TabletType.ttCount.value];
        acquiredMetaUpgradePoints = F.newArray(new FixedPoint[Enums.GameMode.gmCount.value], new ObjectInstanciator<FixedPoint>() {
            @Override
            public FixedPoint createNewInstance() {
                return new FixedPoint();
            }
        });
        {
            // k walks upgradeValueList two ints per level and is never reset between types, so
            // each type consumes (max level + 1) pairs. For example, type 0 (max 2) reads ints 0
            // to 5 as values 0, 1, 2 with costs 5000, 25000, 0, and type 1 then starts at int 6.
            // The 21 listed max levels need 86 pairs, which is exactly the 172 ints in the table.
            for (int i = 0, k = 0; i < Enums.UpgradeType.utCount.value; i++) {
                maxUpgradeLevels[i] = maxLevelList[i];
                // Level 0 is a real entry, so each per-level array needs one slot more than the
                // max level.
                upgradeValues[i] = new int[maxUpgradeLevels[i] + 1];
                upgradeExtraValuesAtMaxLevel[i] = upgradeExtraValueList[i];
                upgradeCosts[i] = new int[maxUpgradeLevels[i] + 1];
                derivedUpgradeValues[i] = new float[maxUpgradeLevels[i] + 1];
                for (int j = 0; j <= maxUpgradeLevels[i]; j++, k += 2) {
                    upgradeValues[i][j] = upgradeValueList[k];
                    upgradeCosts[i][j] = upgradeValueList[k + 1];
                }
            }
            // Every mode's entry is replaced with a fresh point whose x and y are both 0, so no
            // mode starts with stale counts.
            for (int i = 0; i < Enums.GameMode.gmCount.value; i++) {
                acquiredMetaUpgradePoints[i] = FixedPoint.FixedPointMake(new FixedPoint(), 0, 0);
            }
        }
        currentMetaUpgradeLevel = 0;

        return this;
    }

    /**
     * Frees the nested per-type arrays first and their outer arrays afterwards.
     */
    public void dealloc() {

        F.free(currentUpgradeLevels);
        F.free(maxUpgradeLevels);
        {
            for (int i = 0; i < Enums.UpgradeType.utCount.value; i++) {
                F.free(upgradeValues[i]);
                F.free(upgradeCosts[i]);
                F.free(derivedUpgradeValues[i]);
            }
            F.free(upgradeValues);
            F.free(upgradeCosts);
            F.free(derivedUpgradeValues);
            F.free(derivedUpgradeExtraValuesAtMaxLevel);
            F.free(highestAvailableUpgradeLevels);
        }
        F.free(tablets);
        F.free(acquiredMetaUpgradePoints);

    }

    /**
     * Draws an upgrade type that is not yet maxed. Each eligible type is weighted by the cost of
     * its next level, and the weights go through invertProbabilities before the draw. Maxed types
     * never get a weight set.
     */
    public Enums.UpgradeType randomLowestLevelUpgradeType() {
        int i;
        final RandomEventGenerator randomEventGenerator = new RandomEventGenerator<>().initWithEventCount(Enums.UpgradeType.utCount.value);

        for (i = 0; i < Enums.UpgradeType.utCount.value; i++) {
            int currentLevel = currentUpgradeLevels[i];
            // A type at its max level is skipped, which also keeps the cost lookup inside the
            // table, since level max is the last valid index.
            if (currentLevel < maxUpgradeLevels[i]) {
                randomEventGenerator.setProbability(upgradeCosts[i][currentLevel], i);
            }
        }

        randomEventGenerator.invertProbabilities();

        return Enums.UpgradeType.getItem(randomEventGenerator.randomEvent());
    }

    public int paddleTypeUpgradeCount() {
        int retVal = 0;

        // Paddle types are the enum values from utPaddleTypeFiery up to, but not including,
        // utBallTypeFiery; a type counts once it has at least one level.
        for (int i = Enums.UpgradeType.utPaddleTypeFiery.value; i < Enums.UpgradeType.utBallTypeFiery.value; i++) {
            if (currentUpgradeLevels[i] > 0) {
                retVal++;
            }
        }

        return retVal;
    }

    public int ballTypeUpgradeCount() {
        int retVal = 0;

        // Ball types run from utBallTypeFiery to the end of the enum, so this range and the paddle
        // range never overlap.
        for (int i = Enums.UpgradeType.utBallTypeFiery.value; i < Enums.UpgradeType.utCount.value; i++) {
            if (currentUpgradeLevels[i] > 0) {
                retVal++;
            }
        }

        return retVal;
    }

    /**
     * Recomputes the purchase totals and the affordable-upgrade flags from the current levels and
     * gold, then rebuilds the derived values for every level. When resetNew is true and no meta
     * points are spendable, the "new" flag is forced off at the end.
     */
    public void calculateSummariesAndResetNew(boolean resetNew) {
        int i, j;
        Profile profile = Profile.sharedProfile();
        int currentGold = profile.currentGoldAmount();
        int cost;
        int level;

        {
            // These totals are rebuilt from scratch on each call. anyAvailableUpgrades is also
            // cleared here, so with resetNew false only this pass or spendable meta points can set
            // it.
            purchasedUpgradeCount = 0;
            purchasedUpgradeCost = 0;
            availableUpgradeCount = 0;
            anyAvailableUpgrades = false;

            for (i = 0; i < Enums.UpgradeType.utCount.value; i++) {
                level = currentLevelOfUpgrade(Enums.UpgradeType.getItem(i));
                cost = nextCostOfUpgrade(Enums.UpgradeType.getItem(i));
                purchasedUpgradeCount += level;
                // Sums the undiscounted table costs of the levels already bought. Type 0 at level
                // 2, for example, adds 5000 + 25000 = 30000, even if the cost-reducing tablet is
                // held.
                for (j = 0; j < level; j++) {
                    purchasedUpgradeCost += upgradeCosts[i][j];
                }
                // Every max level stores a cost of 0, so a maxed type is never counted as
                // available, whatever the gold amount.
                if (cost != 0 && currentGold >= cost) {
                    availableUpgradeCount++;
                    // An affordable level above the highest one recorded marks the upgrade as new.
                    // After reset the record is -1, so even an affordable level-0 type counts as
                    // new.
                    if (level > highestAvailableUpgradeLevels[i]) {
                        highestAvailableUpgradeLevels[i] = level;
                        anyAvailableUpgrades = true;
                    }
                }
            }
        }

        // calculate derived data
        float multiplier;
        float increment;
        {
            // Derived values are recomputed for every level, not just the current one, so later
            // lookups at any level need no further math.
            for (i = 0; i < Enums.UpgradeType.utCount.value; i++) {
                for (j = 0; j <= maxUpgradeLevels[i]; j++) {
                    if (Core.percentageBasedUpgrades[i]) {
                        // A multiplier-style tablet, when held, adds 0.1 to the base multiplier of
                        // 1.0. ttCount in upgradeTablets means the type has no tablet.
                        multiplier = 1.0f + ((upgradeTablets[i] != Enums.TabletType.ttCount && upgradeTabletIsMultiplier[i] && tablets[upgradeTablets[i].value]) ? 0.1f : 0.0f);
                        // An additive-style tablet, when held, adds 0.1 to the result instead of
                        // scaling it.
                        increment = (upgradeTablets[i] != Enums.TabletType.ttCount && !upgradeTabletIsMultiplier[i] && tablets[upgradeTablets[i].value]) ? 0.1f : 0;
                        // Converts the stored percentage to a fraction and applies the tablet and
                        // meta terms. For example, a stored value 4 with the multiplier tablet
                        // held, meta scale 0.005 and meta level 10 gives 4 * 0.01 * (1.1 + 0.05) =
                        // 0.046. Values of 0 or below are copied unchanged, so they get no tablet
                        // or meta bonus.
                        derivedUpgradeValues[i][j] = (upgradeValues[i][j] > 0) ? (upgradeValues[i][j] * 0.01f * (multiplier + upgradeMetaMultipliers[i][0][0] * currentMetaUpgradeLevel) + increment + (upgradeMetaMultipliers[i][0][1] * currentMetaUpgradeLevel)) : upgradeValues[i][j];
                        // This field is overwritten on every j, so the value from the last pass, j
                        // == max, is the one that stays. It uses the second pair of meta factors,
                        // and yields 0 when the type has no extra value.
                        derivedUpgradeExtraValuesAtMaxLevel[i] = (upgradeExtraValuesAtMaxLevel[i] > 0 && j == maxUpgradeLevels[i]) ? (upgradeExtraValuesAtMaxLevel[i] * 0.01f * (multiplier + upgradeMetaMultipliers[i][1][0] * currentMetaUpgradeLevel) + increment + (upgradeMetaMultipliers[i][1][1] * currentMetaUpgradeLevel)) : 0;
                    } else {
                        // Types that are not percentage-based keep their raw table value and have
                        // no extra value.
                        derivedUpgradeValues[i][j] = upgradeValues[i][j];
                        derivedUpgradeExtraValuesAtMaxLevel[i] = 0;
                    }
                }
            }
        }

        // Spendable meta points always keep the flag on; otherwise resetNew true forces it off,
        // even if the loop above set it.
        if (spendableMetaUpgradePoints() > 0) {
            anyAvailableUpgrades = true;
        } else if (resetNew) {
            anyAvailableUpgrades = false;
        }

    }

    public int maxLevelOfUpgrade(Enums.UpgradeType type) {
        return maxUpgradeLevels[type.value];
    }

    public int currentLevelOfUpgrade(Enums.UpgradeType type) {
        return currentUpgradeLevels[type.value];
    }

    /**
     * Levels above the max return 0; a negative level still indexes the array directly.
     */
    public int valueOfUpgrade(Enums.UpgradeType type, int level) {
        if (level <= maxUpgradeLevels[type.value]) {
            return upgradeValues[type.value][level];
        }
        return 0;
    }

    public int extraValueAtMaxLevelOfUpgrade(Enums.UpgradeType type) {
        return upgradeExtraValuesAtMaxLevel[type.value];
    }

    public int currentValueOfUpgrade(Enums.UpgradeType type) {
        // Reads the raw table entry for the current level, which is 0 ... max, so the index is
        // always in range.
        return upgradeValues[type.value][currentUpgradeLevels[type.value]];
    }

    /**
     * Returns 0 once the type is maxed instead of reading past the table.
     */
    public int nextValueOfUpgrade(Enums.UpgradeType type) {
        return (currentUpgradeLevels[type.value] < maxUpgradeLevels[type.value]) ? (upgradeValues[type.value][currentUpgradeLevels[type.value] + 1]) : 0;
    }

    public int currentCostOfUpgrade(Enums.UpgradeType type) {
        // Returns the cost that was paid for the current level, i.e. the entry one below it, with
        // the tablet discount applied. Type 0 at level 1 gives 5000, or 4500 with the tablet;
        // level 0 gives 0.
        return (currentUpgradeLevels[type.value] > 0) ? ((int) (upgradeCosts[type.value][currentUpgradeLevels[type.value] - 1] * (tablets[Enums.TabletType.ttDecreasedUpgradeCost.value] ? 0.9f : 1.0f))) : 0;
    }

    public int nextCostOfUpgrade(Enums.UpgradeType type) {
        // The float product is truncated by the int cast. 5000 becomes 4500 with the tablet, and a
        // maxed type gives 0 because its last stored cost is 0.
        return (int) (upgradeCosts[type.value][currentUpgradeLevels[type.value]] * (tablets[Enums.TabletType.ttDecreasedUpgradeCost.value] ? 0.9f : 1.0f));
    }

    public float derivedIncrementOfUpgrade(Enums.UpgradeType type, int level) {
        float retVal = 0.0f;

        {
            if (Core.percentageBasedUpgrades[type.value] && level <= maxUpgradeLevels[type.value]) {
                // Gives the bonus in percentage points over the raw value. With raw 4 and derived
                // 0.046, that is 4.6 - 4 = 0.6. The scale by 1000 and back by 0.001 works at three
                // decimal places, and non-percentage types or levels above max give 0.
                retVal = M.roundf((derivedUpgradeValues[type.value][level] * 100.0f - upgradeValues[type.value][level]) * 1000.0f) * 0.001f;
            }
        }

        return retVal;
    }

    public float derivedExtraIncrementAtMaxLevelOfUpgrade(Enums.UpgradeType type) {
        float retVal = 0.0f;

        {
            if (Core.percentageBasedUpgrades[type.value]) {
                // Same percentage-point difference as derivedIncrementOfUpgrade, but for the extra
                // value applied at max level.
                retVal = M.roundf((derivedUpgradeExtraValuesAtMaxLevel[type.value] * 100.0f - upgradeExtraValuesAtMaxLevel[type.value]) * 1000.0f) * 0.001f;
            }
        }

        return retVal;
    }

    public float currentDerivedValueOfUpgrade(Enums.UpgradeType type) {
        return derivedUpgradeValues[type.value][currentUpgradeLevels[type.value]];
    }

    public float currentDerivedExtraValueOfUpgrade(Enums.UpgradeType type) {
        // The extra value only applies once the type sits exactly at its max level; otherwise 0 is
        // returned.
        return (currentUpgradeLevels[type.value] == maxUpgradeLevels[type.value]) ? derivedUpgradeExtraValuesAtMaxLevel[type.value] : 0;
    }

    public FixedPoint acquiredMetaUpgradePointsInGameMode(Enums.GameMode gameMode) {
        return acquiredMetaUpgradePoints[gameMode.value];
    }

    /**
     * Does nothing at max level. Otherwise it raises the level, records it as seen so it does not
     * count as new, recomputes the summaries and checks the all-upgrades achievement.
     */
    public void incrementLevelOfUpgrade(Enums.UpgradeType type) {
        if (currentUpgradeLevels[type.value] < maxUpgradeLevels[type.value]) {
            currentUpgradeLevels[type.value]++;
            // Setting the highest-seen level to the one just bought stops the summary pass from
            // flagging this same level as new.
            highestAvailableUpgradeLevels[type.value] = currentUpgradeLevels[type.value];

            int i;
            boolean achievable = true;
            // Runs with resetNew true, so the "new" flag clears unless meta points remain
            // spendable.
            calculateSummariesAndResetNew(true);

            // The achievement is reported only when no type is left below its max. Because maxed
            // calls return early, that happens on the purchase that maxes the last type.
            for (i = 0; i < Enums.UpgradeType.utCount.value; i++) {
                if (currentUpgradeLevels[i] < maxUpgradeLevels[i]) {
                    achievable = false;
                    break;
                }
            }

            if (achievable) {
                Profile.sharedProfile().reportAchievement(String.format(Locale.US, "%s_PurchaseAllUpgrades_1", "AncientBricks"), 1.0f);
            }
        }
    }

    public boolean isTabletAcquired(Enums.TabletType tabletType) {
        return tablets[tabletType.value];
    }

    /**
     * Counts the missing tablets and returns the one it adds. The first tablet is fixed, later
     * ones are picked among the missing ones, and ttCount is returned when none are left.
     */
    public Enums.TabletType acquireRandomTablet() {
        int i;
        int j;
        {
            i = 0;
            for (j = 0; j < Enums.TabletType.ttCount.value; j++) {
                // After this loop, i holds the number of tablets not yet acquired.
                i += (tablets[j] == false) ? 1 : 0;
            }
            if (i == Enums.TabletType.ttCount.value) {
                // the first tablet found is always the same one
                j = Enums.TabletType.ttIncreasedPositivePowerUpTime.value;
            } else if (i != 0) {
                // randomly select a tablet type
                if (i == 1) {
                    // Exactly one tablet is missing, so this call completes the set and the
                    // find-all achievement is reported before it is taken.
                    Profile.sharedProfile().reportAchievement(String.format(Locale.US, "%s_FindAllTablets_1", "AncientBricks"), 1.0f);
                }
                // i becomes a zero-based rank among the missing tablets.
                i = F.arc4random() % i;
                // Stops at the missing tablet of rank i. With flags [T,F,F,T,F] and i = 1, j
                // passes 0 (held), drops i to 0 at 1 and stops at 2, the second missing tablet.
                for (j = 0; i > 0 || tablets[j]; j++) {
                    if (tablets[j] == false) {
                        i--;
                    }
                }
            } else {
                // all tablets are already acquired
                return Enums.TabletType.ttCount;
            }
            // acquiredTabletCount is kept in step with the flags here, and is recounted on load.
            tablets[j] = true;
            acquiredTabletCount++;
            // Only this tablet changes costs, so only its acquisition recomputes the summaries.
            // resetNew is false, so the "new" flag comes from the recomputed pass.
            if (j == Enums.TabletType.ttDecreasedUpgradeCost.value) {
                calculateSummariesAndResetNew(false);
            }
            return Enums.TabletType.getItem(j);
        }
    }

    /**
     * Rebuilds every mode's point counts from the reward claims stored in Profile, then sums the
     * non-global modes into the global entry. Modes without a loop here stay at 0.
     */
    public void verifyAcquiredMetaUpgradePoints() {
        Profile profile = Profile.sharedProfile();
        // The global claimed count is kept from before the rebuild, so a rise can be detected
        // afterwards.
        int previousGlobalPoints = acquiredMetaUpgradePoints[Enums.GameMode.gmGlobal.value].x;
        int i;
        int j;

        for (i = 0; i < Enums.GameMode.gmCount.value; i++) {
            // Global is cleared too; otherwise the summing loop below would add onto old totals.
            acquiredMetaUpgradePoints[i].x = 0;
            acquiredMetaUpgradePoints[i].y = 0;
        }

        // x counts claimed points, y counts all obtainable points
        for (i = 0; i < 3; i++) {
            for (j = 0; j < profile.campaignPackCount; j++) {
                if (profile.campaignPackRewardsClaimed[i][j]) {
                    acquiredMetaUpgradePoints[Enums.GameMode.gmCampaign.value].x += Core.campaignPackRewards[i][j].metaUpgradePoints;
                }
                acquiredMetaUpgradePoints[Enums.GameMode.gmCampaign.value].y += Core.campaignPackRewards[i][j].metaUpgradePoints;
            }
        }
        // Mine rewards are claimed in depth order, so the first mineDepthRewardsClaimed of the 20
        // depths count as claimed.
        for (i = 0; i < 20; i++) {
            if (i < profile.mineDepthRewardsClaimed) {
                acquiredMetaUpgradePoints[Enums.GameMode.gmMine.value].x += Core.mineDepthRewards[i].metaUpgradePoints;
            }
            acquiredMetaUpgradePoints[Enums.GameMode.gmMine.value].y += Core.mineDepthRewards[i].metaUpgradePoints;
        }
        for (i = 0; i < profile.tombsPackCount; i++) {
            if (profile.tombsPackRewardsClaimed[i]) {
                acquiredMetaUpgradePoints[Enums.GameMode.gmTombs.value].x += Core.tombsPackRewards[i].metaUpgradePoints;
            }
            acquiredMetaUpgradePoints[Enums.GameMode.gmTombs.value].y += Core.tombsPackRewards[i].metaUpgradePoints;
        }
        // The global entry is the sum of x and of y over every other mode.
        for (i = 0; i < Enums.GameMode.gmCount.value; i++) {
            if (i != Enums.GameMode.gmGlobal.value) {
                acquiredMetaUpgradePoints[Enums.GameMode.gmGlobal.value].x += acquiredMetaUpgradePoints[i].x;
                acquiredMetaUpgradePoints[Enums.GameMode.gmGlobal.value].y += acquiredMetaUpgradePoints[i].y;
            }
        }

        // Only a rise in claimed points sets the flags; equal or fewer points leave them as they
        // were.
        if (acquiredMetaUpgradePoints[Enums.GameMode.gmGlobal.value].x > previousGlobalPoints) {
            anyAcquiredMetaUpgradePoints = true;
            anyAvailableUpgrades = true;
        }
    }

    public int spendableMetaUpgradePoints() {
        // Each meta level uses one point, so the spendable count is claimed global points minus
        // the current meta level. For example, 12 claimed at level 10 leaves 2.
        return acquiredMetaUpgradePoints[Enums.GameMode.gmGlobal.value].x - currentMetaUpgradeLevel;
    }

    public void acquireMetaUpgradePointInGameMode(Enums.GameMode gameMode) {
        // Only x rises, in both the given mode and the global total, and the obtainable count y is
        // untouched. Unlike other changes, this does not recompute the summaries.
        acquiredMetaUpgradePoints[gameMode.value].x++;
        acquiredMetaUpgradePoints[Enums.GameMode.gmGlobal.value].x++;
        anyAcquiredMetaUpgradePoints = true;
        anyAvailableUpgrades = true;
    }

    /**
     * Raises the meta level without checking spendable points, then rebuilds derived values with
     * resetNew false.
     */
    public void incrementMetaUpgradeLevel() {
        currentMetaUpgradeLevel++;
        calculateSummariesAndResetNew(false);

        // Reports progress toward each of the five thresholds as a ratio. At level 15 these are
        // 1.5, 0.75, 0.5, 0.375 and 0.3, and ratios above 1 are passed as they are.
        for (int i = 0; i < 5; i++) {
            Profile.sharedProfile().reportAchievement(String.format(Locale.US, "%s_ReachMetaUpgradeLevel_%d", "AncientBricks", i + 1),
                    (float) currentMetaUpgradeLevel / metaUpgradeLevels[i]);
        }
    }

    /**
     * Max level per upgrade type, in in-memory enum order.
     */
    static final int[] maxLevelList = F.fillIntArray(Enums.UpgradeType.utCount.value, true,
            new int[]{
            2, 3, 2, 3, 3, 2, 3, 3, 3, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4}
    );

    // value and cost pairs for every level of every upgrade
    static final int[] upgradeValueList = F.fillIntArray(172, true,
            new int[]{
            0, 5000, 1, 25000, 2, 0, 0, 1000, 20, 10000, 50, 30000, 100, 0, 100, 2500, 150, 15000, 200, 0,
            100, 3000, 133, 12000, 166, 30000, 200, 0, 100, 2500, 83, 10000, 66, 25000, 50, 0, 100, 4000, 130, 20000,
            160, 0, 1, 2000, 2, 8000, 3, 20000, 5, 0, 100, 2000, 150, 10000, 200, 30000, 250, 0, 100, 2000, 120, 8000,
            150, 20000, 200, 0, 1, 20000, 2, 100000, 3, 0, 100, 15000, 133, 60000, 166, 150000, 200, 0, 0, 6000, 100,
            24000, 150, 60000, 200, 0, 0, 9000, 100, 36000, 150, 90000, 200, 0, 0, 12000, 100, 48000, 150, 120000, 200,
            0, 0, 9000, 100, 36000, 150, 90000, 200, 0, 0, 2000, 2, 8000, 3, 20000, 4, 40000, 4, 0, 0, 3000, 3, 12000,
            4, 30000, 5, 60000, 5, 0, 0, 4000, 2, 16000, 3, 40000, 4, 80000, 4, 0, 0, 3000, 3, 12000, 4, 30000, 5,
            60000, 5, 0, 0, 4000, 2, 16000, 3, 40000, 4, 80000, 4, 0, 0, 5000, 30, 20000, 45, 50000, 60, 100000, 60, 0
        }
    );

    /**
     * Extra values granted at max level. Only the last six types have one.
     */
    public static final int[] upgradeExtraValueList = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        25, 25, 25, 25, 33, 33
    };

    /**
     * Tablet that boosts each upgrade type; ttCount means none.
     */
    static Enums.TabletType[] upgradeTablets = F.fillObjectArray(new Enums.TabletType[Enums.UpgradeType.utCount.value], true, new Enums.TabletType[]
        {
        Enums.TabletType.ttCount,
        Enums.TabletType.ttCount,
        Enums.TabletType.ttIncreasedCannonFireRate,
        Enums.TabletType.ttIncreasedPositivePowerUpTime,
        Enums.TabletType.ttCount,
        Enums.TabletType.ttIncreasedCollectableDropChance,
        Enums.TabletType.ttCount,
        Enums.TabletType.ttCount,
        Enums.TabletType.ttIncreasedLaunchBonusGold,
        Enums.TabletType.ttCount,
        Enums.TabletType.ttIncreasedInventoryItemTime,
        Enums.TabletType.ttCount,
        Enums.TabletType.ttCount,
        Enums.TabletType.ttCount,
        Enums.TabletType.ttCount,
        Enums.TabletType.ttIncreasedBallEffectChance,
        Enums.TabletType.ttIncreasedBallEffectChance,
        Enums.TabletType.ttIncreasedBallEffectChance,
        Enums.TabletType.ttIncreasedBallEffectChance,
        Enums.TabletType.ttIncreasedBallEffectChance,
        Enums.TabletType.ttIncreasedBallEffectChance
    }
    );

    /**
     * True means the tablet adds 0.1 to the multiplier, false means it adds 0.1 directly; it is
     * set for the last six types.
     */
    static boolean[] upgradeTabletIsMultiplier = F.fillBooleanArray(Enums.UpgradeType.utCount.value, true, new boolean[]
        {
        false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
        true, true, true, true, true, true
    }
    );

    /**
     * Indexed [type][0 for base value, 1 for extra value][0 scales the multiplier per meta level,
     * 1 is added per meta level]. Type 4's negative additive term lowers its derived value as the
     * meta level rises.
     */
    static float[][][] upgradeMetaMultipliers = F.fillFloatArray3D(Enums.UpgradeType.utCount.value, 2, 2, true, new float[][][]
        {
        {{0.0f, 0.0f}, {0.0f, 0.0f}},
        {{0.0f, 0.005f}, {0.0f, 0.0f}},
        {{0.0f, 0.005f}, {0.0f, 0.0f}},
        {{0.0f, 0.005f}, {0.0f, 0.0f}},
        {{0.0f, -0.005f}, {0.0f, 0.0f}},
        {{0.0f, 0.005f}, {0.0f, 0.0f}},
        {{0.0f, 0.0f}, {0.0f, 0.0f}},
        {{0.0f, 0.0f}, {0.0f, 0.0f}},
        {{0.0f, 0.0f}, {0.0f, 0.0f}},
        {{0.0f, 0.0f}, {0.0f, 0.0f}},
        {{0.0f, 0.005f}, {0.0f, 0.0f}},
        {{0.0f, 0.005f}, {0.0f, 0.0f}},
        {{0.0f, 0.005f}, {0.0f, 0.0f}},
        {{0.0f, 0.005f}, {0.0f, 0.0f}},
        {{0.0f, 0.005f}, {0.0f, 0.0f}},
        {{0.005f, 0.0f}, {0.0f, 0.0f}},
        {{0.005f, 0.0f}, {0.0f, 0.0f}},
        {{0.005f, 0.0f}, {0.0f, 0.0f}},
        {{0.005f, 0.0f}, {0.0f, 0.0f}},
        {{0.005f, 0.0f}, {0.0f, 0.0f}},
        {{0.0f, 0.0f}, {0.005f, 0.0f}}
    }
    );

    /**
     * Meta-level targets for the five meta-level achievements.
     */
    static final int[] metaUpgradeLevels = {10, 20, 30, 40, 50};

    /**
     * Maps an upgrade index read from saved data to the in-memory type index. It is the inverse of
     * upgradeDataIndices2: slot 15 is saved as 6, and entry 6 here maps it back to 15.
     */
    static final int[] upgradeDataIndices = F.fillIntArray(Enums.UpgradeType.utCount.value, true,
            new int[]{
            0, 1, 2,
            3, 4, 5,
            15, 16,
            17, 18, 19, 20,
            7, 6,
            11, 12, 13, 14,
            9, 10, 8,
        }
    );

    /**
     * Tablet indices map to themselves on load.
     */
    static final int[] tabletDataIndices = F.fillIntArray(Enums.TabletType.ttCount.value, true,
            new int[]{
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
        }
    );

    /**
     * Maps each in-memory type index to the index written on save. It must stay the exact inverse
     * of upgradeDataIndices, or loaded levels land on the wrong types.
     */
    private static final int[] upgradeDataIndices2 = F.fillIntArray(Enums.UpgradeType.utCount.value, true,
            new int[]{
            0, 1, 2,
            3, 4, 5,
            13, 12,
            20, 18, 19,
            14, 15, 16, 17,
            6, 7, 8, 9, 10, 11,
        }
    );

    /**
     * Tablet indices are saved unchanged, matching tabletDataIndices.
     */
    private static final int[] tabletDataIndices2 = F.fillIntArray(Enums.TabletType.ttCount.value, true,
            new int[]{
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19
        }
    );

    /**
     * Bought level per type, from 0 to the type's max level.
     */
    public int[] currentUpgradeLevels;
    public int[] maxUpgradeLevels;
    public int[][] upgradeValues;
    public int[] upgradeExtraValuesAtMaxLevel;
    public int[][] upgradeCosts;
    public float[][] derivedUpgradeValues;
    public float[] derivedUpgradeExtraValuesAtMaxLevel;
    /**
     * Highest level seen affordable per type; reset sets it to -1 so that any affordable level
     * counts as new.
     */
    public int[] highestAvailableUpgradeLevels;
    /**
     * Acquired flag per tablet type.
     */
    public boolean[] tablets;
    /**
     * Number of true entries in tablets, kept by acquireRandomTablet and recounted on load.
     */
    public int acquiredTabletCount;
    /**
     * Per game mode: x counts claimed points and y counts obtainable points; the gmGlobal entry
     * holds the sums.
     */
    public FixedPoint[] acquiredMetaUpgradePoints;
    /**
     * Set when meta points are gained; nothing shown here ever clears it.
     */
    public boolean anyAcquiredMetaUpgradePoints;
    /**
     * Meta upgrade level; each level uses one claimed global point.
     */
    public int currentMetaUpgradeLevel;
    public int purchasedUpgradeCount;
    public int purchasedUpgradeCost;
    public int availableUpgradeCount;
    /**
     * Drives the "new upgrades" indication and is rebuilt by calculateSummariesAndResetNew.
     */
    public boolean anyAvailableUpgrades;

    /**
     * Merges another instance by keeping the higher value of each item. The result is a bit mask:
     * 1 if any local value was raised from the other, and 2 if any local value was higher. A
     * result of 3 means both sides had something the other lacked.
     */
    public int updateWithKVStoreUpgrades(Upgrades upgrades) {
        int retVal = 0;
        int i;

        // update local values with what's in the kv store if they're higher.
        for (i = 0; i < Enums.UpgradeType.utCount.value; i++) {
            if (upgrades.currentLevelOfUpgrade(Enums.UpgradeType.getItem(i)) > currentUpgradeLevels[i]) {
                currentUpgradeLevels[i] = upgrades.currentLevelOfUpgrade(Enums.UpgradeType.getItem(i));
                retVal |= 1;
            } else if (upgrades.currentLevelOfUpgrade(Enums.UpgradeType.getItem(i)) < currentUpgradeLevels[i]) {
                retVal |= 2;
            }
        }
        for (i = 0; i < Enums.TabletType.ttCount.value; i++) {
            // Flags are compared as 0 or 1, so a tablet is only ever gained in the merge, never
            // lost.
            if (A.BtoI(upgrades.isTabletAcquired(Enums.TabletType.getItem(i))) > A.BtoI(tablets[i])) {
                tablets[i] = upgrades.isTabletAcquired(Enums.TabletType.getItem(i));
                retVal |= 1;
            } else if (A.BtoI(upgrades.isTabletAcquired(Enums.TabletType.getItem(i))) < A.BtoI(tablets[i])) {
                retVal |= 2;
            }
        }
        for (i = 0; i < Enums.GameMode.gmCount.value; i++) {
            if (upgrades.acquiredMetaUpgradePointsInGameMode(Enums.GameMode.getItem(i)).x > acquiredMetaUpgradePoints[i].x) {
                // The other instance's FixedPoint object itself is stored, so both instances then
                // refer to the same point for this mode.
                acquiredMetaUpgradePoints[i] = upgrades.acquiredMetaUpgradePointsInGameMode(Enums.GameMode.getItem(i));
                retVal |= 1;
            } else if (upgrades.acquiredMetaUpgradePointsInGameMode(Enums.GameMode.getItem(i)).x < acquiredMetaUpgradePoints[i].x) {
                retVal |= 2;
            }
        }
        if (upgrades.currentMetaUpgradeLevel > currentMetaUpgradeLevel) {
            currentMetaUpgradeLevel = upgrades.currentMetaUpgradeLevel;
            retVal |= 1;
        } else if (upgrades.currentMetaUpgradeLevel < currentMetaUpgradeLevel) {
            retVal |= 2;
        }

        // Recomputes summaries and derived values from the merged levels, tablets and meta level.
        calculateSummariesAndResetNew(true);
        return retVal;
    }

    /**
     * Returns to a fresh-game state and recomputes the summaries. Only the claimed counts x of
     * meta points are cleared, while the obtainable counts y are left as they were.
     */
    public void reset() {

        int i;

        for (i = 0; i < Enums.UpgradeType.utCount.value; i++) {
            currentUpgradeLevels[i] = 0;
            // -1, not 0, so the next summary pass flags affordable level-0 upgrades as new.
            highestAvailableUpgradeLevels[i] = -1;
        }

        for (i = 0; i < Enums.TabletType.ttCount.value; i++) {
            tablets[i] = false;
        }

        acquiredTabletCount = 0;

        for (i = 0; i < Enums.GameMode.gmCount.value; i++) {
            acquiredMetaUpgradePoints[i].x = 0;
        }

        currentMetaUpgradeLevel = 0;

        calculateSummariesAndResetNew(true);

    }

    /**
     * Reads the format saveToData writes, in the same order. Each per-type and per-tablet record
     * is read through its size prefix, and every stored index is passed through the load mapping
     * tables.
     */
    public void loadFromData(NSData data, final IntRef dataFrom, final IntRef dataTo) {
        int n;
        int i;
        final IntRef j = new IntRef();

        int pointsCount;

        // Number of upgrade records that follow, taken from the data rather than from utCount.
        n = data.getIntAtIndex(dataFrom, dataTo);

        for (; n-- != 0;) // stored indices are mapped to the current upgrade order
        {
            // The stored index goes through upgradeDataIndices, so records saved by saveToData
            // return to their in-memory slots.
            i = upgradeDataIndices[data.getIntAtIndex(dataFrom, dataTo)];
            D.identRight();
            j.value = data.getIntAtIndex(dataFrom, dataTo);
            // The record's size prefix moves from dataTo's budget into j, and the record's two
            // ints are then read with j as their bound.
            dataTo.value -= j.value;
            currentUpgradeLevels[i] = data.getIntAtIndex(dataFrom, j);
            highestAvailableUpgradeLevels[i] = data.getIntAtIndex(dataFrom, j);
            D.identLeft();
        }

        // The count is rebuilt from the loaded flags rather than stored.
        acquiredTabletCount = 0;
        n = data.getIntAtIndex(dataFrom, dataTo);
        for (; n-- > 0;) // stored indices are mapped to the current tablet order
        {
            i = tabletDataIndices[data.getIntAtIndex(dataFrom, dataTo)];
            j.value = data.getIntAtIndex(dataFrom, dataTo);
            dataTo.value -= j.value;
            // Only a stored 1 counts as acquired.
            tablets[i] = data.getIntAtIndex(dataFrom, j) == 1;
            if (tablets[i]) {
                acquiredTabletCount++;
            }
        }

        pointsCount = data.getIntAtIndex(dataFrom, dataTo);
        // Points are copied as raw bytes, pointsCount FixedPoint sizes long, followed by the meta
        // level.
        acquiredMetaUpgradePoints = data.getBytes(acquiredMetaUpgradePoints, dataFrom, pointsCount * F.sizeof(FixedPoint.class), dataTo);
        currentMetaUpgradeLevel = data.getBytes(currentMetaUpgradeLevel, dataFrom, F.sizeof(currentMetaUpgradeLevel), dataTo);

        // Recomputed with resetNew true, since derived values are not stored.
        calculateSummariesAndResetNew(true);

    }

    /**
     * Writes the count of upgrade types, then one record per type: its remapped index and a
     * size-prefixed block holding the level and highest-seen level. The same layout follows for
     * tablets, then the raw meta points and the meta level.
     */
    public void saveToData(final NSMutableData data) {
        int t;

        data.appendInt(Enums.UpgradeType.utCount.value);

        {
            for (t = 0; t < Enums.UpgradeType.utCount.value; t++) {
                final int i = t;
                // The saved index comes from upgradeDataIndices2 so that upgradeDataIndices maps
                // it back on load.
                data.appendInt(upgradeDataIndices2[t]);
                // The callback appends the record body, so the prefix covers exactly the ints
                // written inside it.
                data.appendBytesWithSizePrefix(new Callback() {
                    @Override
                    public void run() {
                        data.appendInt(currentUpgradeLevels[Enums.UpgradeType.getItem(i).value]);
                        data.appendInt(highestAvailableUpgradeLevels[Enums.UpgradeType.getItem(i).value]);
                    }
                });
            }
        }

        data.appendInt(Enums.TabletType.ttCount.value);
        {
            for (t = 0; t < Enums.TabletType.ttCount.value; t++) {
                final int i = t;
                data.appendInt(tabletDataIndices2[t]);
                data.appendBytesWithSizePrefix(new Callback() {
                    @Override
                    public void run() {
                        // Tablets are stored as int 1 or 0, and loadFromData treats only 1 as
                        // acquired.
                        data.appendInt(tablets[Enums.TabletType.getItem(i).value] ? 1 : 0);
                    }
                });
            }
        }

        // The mode count is written first so the loader knows how many FixedPoint entries follow.
        data.appendInt(Enums.GameMode.gmCount.value);
        data.appendBytes(acquiredMetaUpgradePoints, Enums.GameMode.gmCount.value * F.sizeof(FixedPoint.class));
        data.appendBytes(currentMetaUpgradeLevel, F.sizeof(currentMetaUpgradeLevel));
    }
}
