package com.evvitro.games.brickbreaker.game.core.mission;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.ExtendedRunnable;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSDate;
import com.evvitro.games.lib.interop.NSMutableArray;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.interop.NSPredicate;
import com.evvitro.games.lib.interop.PredicateFilter;
import com.evvitro.games.lib.util.Util;

/**
 * Keeps the player's missions: up to Core.maxDailyMissionCount daily and maxWeeklyMissionCount
 * weekly missions, and one ad-hoc mission that is offered before a level and, once accepted, sets
 * the restriction the next level is played with. The progress hooks are called by Profile and the
 * levels; a met objective is handed to Profile.missionCompleted and its reward is paid out. Gold
 * multiplier rewards stay in rewardsActive until their levels or play time are used up.
 */
public class MissionManager {
	public Profile profile;

	public NSMutableArray<Mission> missionsActive;
	public NSMutableArray<MissionReward> rewardsActive;
	public Mission adHocMission;		// the offered ad-hoc mission; in missionsActive once accepted
	/**
	 * Item 0 is the value used while no ad-hoc mission is accepted; reset, endAdHocMission and
	 * loadFromData all put it back.
	 */
	public Enums.MissionObjectiveType levelRestriction = Enums.MissionObjectiveType.getItem(0);


	/**
	 * One entry per objective a mission can be given for. Periodic missions are built from
	 * periodicObjectives, ad-hoc ones from adHocObjectives. The amount grows by amountStep for
	 * every 10 missions completed, up to 3 steps.
	 */
	private static class ObjectiveParams {
		final Enums.MissionObjectiveType type;
		final Enums.GameMode requiredGameMode;	// gmGlobal => any
		final Enums.UpgradeType requiredUpgrade;	// null => none
		final int dailyAmount;
		final int weeklyAmount;
		final int amountStep;
		final int detail;

		ObjectiveParams(Enums.MissionObjectiveType aType, Enums.GameMode aRequiredGameMode, Enums.UpgradeType aRequiredUpgrade, int aDailyAmount, int aWeeklyAmount, int anAmountStep, int aDetail) {
			type = aType;
			requiredGameMode = aRequiredGameMode;
			requiredUpgrade = aRequiredUpgrade;
			dailyAmount = aDailyAmount;
			weeklyAmount = aWeeklyAmount;
			amountStep = anAmountStep;
			detail = aDetail;
		}
	}

	private static final ObjectiveParams[] periodicObjectives = new ObjectiveParams[] {
		new ObjectiveParams(Enums.MissionObjectiveType.motFinishLevels,				Enums.GameMode.gmGlobal,	null,								3,		15,		1,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motFinishSpecialLevels,		Enums.GameMode.gmCampaign,	null,								1,		5,		0,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motReachMineDepth,			Enums.GameMode.gmMine,		null,								100,	250,	50,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motAccumulateMineDepth,		Enums.GameMode.gmMine,		null,								200,	1000,	100,	0),
		new ObjectiveParams(Enums.MissionObjectiveType.motAccumulateGold,			Enums.GameMode.gmGlobal,	null,								1000,	5000,	500,	0),
		new ObjectiveParams(Enums.MissionObjectiveType.motAccumulateKeys,			Enums.GameMode.gmGlobal,	null,								2,		8,		1,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motSaveBalls,				Enums.GameMode.gmGlobal,	null,								5,		20,		2,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motDestroyMineWagons,		Enums.GameMode.gmMine,		null,								10,		40,		5,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motStreakLength,				Enums.GameMode.gmGlobal,	null,								15,		30,		5,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motStopMineGrinder,			Enums.GameMode.gmMine,		null,								5,		20,		2,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motFinishLevelWithSingleBall,	Enums.GameMode.gmGlobal,	null,								2,		8,		1,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motDestroyBricksWithFire,		Enums.GameMode.gmGlobal,	Enums.UpgradeType.utBallTypeFiery,		50,		250,	25,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motDestroyBricksWithIce,		Enums.GameMode.gmGlobal,	Enums.UpgradeType.utBallTypeIcy,		50,		250,	25,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motDestroyBricksWithLightning,	Enums.GameMode.gmGlobal,	Enums.UpgradeType.utBallTypeLightning,	50,		250,	25,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motDestroyBricksWithEnergy,	Enums.GameMode.gmGlobal,	Enums.UpgradeType.utBallTypeOverload,	50,		250,	25,		0),
		new ObjectiveParams(Enums.MissionObjectiveType.motAccumulateEnergyDroplets,	Enums.GameMode.gmTombs,		null,								3,		12,		1,		0),
	};

	private static final ObjectiveParams[] adHocObjectives = new ObjectiveParams[] {
		new ObjectiveParams(Enums.MissionObjectiveType.motFinishLevelWithoutPowerUps,		Enums.GameMode.gmGlobal,	null,	1,	1,	0,	0),
		new ObjectiveParams(Enums.MissionObjectiveType.motFinishLevelWithNegativePowerUps,	Enums.GameMode.gmGlobal,	null,	1,	1,	0,	0),
		new ObjectiveParams(Enums.MissionObjectiveType.motFinishLevelWithSpeedBall,			Enums.GameMode.gmGlobal,	null,	1,	1,	0,	0),
		new ObjectiveParams(Enums.MissionObjectiveType.motFinishLevelWithSmallPaddle,		Enums.GameMode.gmGlobal,	null,	1,	1,	0,	0),
		new ObjectiveParams(Enums.MissionObjectiveType.motFinishLevelWithInversePaddle,		Enums.GameMode.gmGlobal,	null,	1,	1,	0,	0),
		new ObjectiveParams(Enums.MissionObjectiveType.motFinishLevelWithFasterGrinder,		Enums.GameMode.gmMine,		null,	1,	1,	0,	25),
		new ObjectiveParams(Enums.MissionObjectiveType.motFinishLevelWithSideCannon,		Enums.GameMode.gmMine,		null,	1,	1,	0,	0),
	};

	// Rewards: gold amounts grow by the step for every 10 missions completed, like the objectives.
	private static final int dailyRewardGold = 500;
	private static final int dailyRewardGoldStep = 250;
	private static final int dailyRewardKeys = 1;
	private static final int weeklyRewardGold = 2500;
	private static final int weeklyRewardGoldStep = 1000;
	private static final int weeklyRewardKeys = 3;
	private static final int weeklyRewardGoldMultiplier = 2;
	private static final int weeklyRewardGoldMultiplierTime = 1800;	// seconds of play
	private static final int adHocRewardGoldMultiplier = 2;
	private static final int adHocRewardGoldMultiplierLevels = 3;


	public MissionManager init() {
		profile = Profile.sharedProfile();
		// One slot per daily and weekly mission, plus one for an accepted ad-hoc mission.
		missionsActive = new NSMutableArray<Mission>().initWithCapacity(Core.maxDailyMissionCount + Core.maxWeeklyMissionCount + 1);
		rewardsActive = new NSMutableArray<MissionReward>().initWithCapacity(1);
		return this;
	}

	public void reset() {
		missionsActive.removeAllObjects();
		rewardsActive.removeAllObjects();
		adHocMission = null;
		levelRestriction = Enums.MissionObjectiveType.getItem(0);
	}


	/**
	 * Local time in seconds, the way Profile counts its days.
	 */
	static double currentTime() {
		return NSDate.timeIntervalSinceReferenceDate() + Profile.sharedProfile().timeZoneOffset;
	}

	/**
	 * Index of the current day; a day starts at Core.dayResetOffset (4:00).
	 */
	static int currentDay() {
		return Util.timeDifferenceFromReference(0, currentTime(), 86400.0, Core.dayResetOffset);
	}


	private int amountStepCount() {
		// One step per 10 missions completed, at most 3: 25 completed gives 2, and 30 or more give
		// 3.
		return M.MIN(profile.missionsCompletedInTotal / 10, 3);
	}

	private boolean isObjectiveAvailable(ObjectiveParams params, Enums.GameMode gameMode) {
		if (params.requiredGameMode != Enums.GameMode.gmGlobal) {
			// With a game mode given, the objective must be for exactly that mode; without one,
			// the mode it needs must be unlocked. gmGlobal objectives pass either way.
			if (gameMode != null ? params.requiredGameMode != gameMode : !profile.gameModeUnlocked[params.requiredGameMode.value]) {
				return false;
			}
		}
		// An upgrade-bound objective needs at least level 1 of that upgrade.
		return params.requiredUpgrade == null || profile.upgrades.currentLevelOfUpgrade(params.requiredUpgrade) > 0;
	}

	private boolean isObjectiveActive(Enums.MissionType type, Enums.MissionObjectiveType objectiveType, int currentDay) {
		for (Mission m : missionsActive) {
			// Expired missions free their objective; a completed one still holds it until it
			// expires.
			if (m.type == type && m.objectiveType == objectiveType && !m.isExpiredOnDay(currentDay)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A random available objective that no unexpired mission of the same type has yet. Returns
	 * null when there is none. gameMode null means any unlocked mode.
	 */
	private ObjectiveParams randomObjective(ObjectiveParams[] objectives, Enums.MissionType type, Enums.GameMode gameMode, int currentDay) {
		NSMutableArray<ObjectiveParams> candidates = new NSMutableArray<ObjectiveParams>().initWithCapacity(objectives.length);
		for (ObjectiveParams params : objectives) {
			if (isObjectiveAvailable(params, gameMode) && !isObjectiveActive(type, params.type, currentDay)) {
				candidates.addObject(params);
			}
		}
		// The pick is among the fitting candidates only; an empty list yields null, which the
		// callers take as nothing to give.
		return candidates.count() > 0 ? candidates.get(F.arc4random() % candidates.count()) : null;
	}

	private MissionReward rewardForMissionType(Enums.MissionType type) {
		int steps = amountStepCount();
		if (type == Enums.MissionType.mtDaily) {
			// One in four daily missions pays keys, the others gold.
			if (F.arc4random() % 4 == 0) {
				return new MissionReward().initWithType(Enums.MissionRewardType.mrtKeys, dailyRewardKeys, -1);
			}
			// At 2 steps a daily gold reward is 500 + 2 * 250 = 1000.
			return new MissionReward().initWithType(Enums.MissionRewardType.mrtGoldAmount, dailyRewardGold + steps * dailyRewardGoldStep, -1);
		} else if (type == Enums.MissionType.mtWeekly) {
			// Keys, a 2x multiplier for 1800 s of play, and gold each come up for one in three
			// weekly missions.
			switch (F.arc4random() % 3) {
				case 0:
					return new MissionReward().initWithType(Enums.MissionRewardType.mrtKeys, weeklyRewardKeys, -1);
				case 1:
					return new MissionReward().initWithType(Enums.MissionRewardType.mrtGoldMultiplierTimeBased, weeklyRewardGoldMultiplier, weeklyRewardGoldMultiplierTime);
				default:
					// At 3 steps: 2500 + 3 * 1000 = 5500 gold.
					return new MissionReward().initWithType(Enums.MissionRewardType.mrtGoldAmount, weeklyRewardGold + steps * weeklyRewardGoldStep, -1);
			}
		} else {
			// Ad-hoc missions always pay 2x gold for the next 3 levels.
			return new MissionReward().initWithType(Enums.MissionRewardType.mrtGoldMultiplierLevelBased, adHocRewardGoldMultiplier, adHocRewardGoldMultiplierLevels);
		}
	}

	private Mission generatePeriodicMission(Enums.MissionType type, int currentDay) {
		ObjectiveParams params = randomObjective(periodicObjectives, type, null, currentDay);
		if (params == null) {
			return null;
		}
		boolean isDaily = (type == Enums.MissionType.mtDaily);
		// The amount grows by the step too: daily motAccumulateGold at 2 steps asks 1000 + 2 * 500
		// = 2000, weekly 5000 + 2 * 500 = 6000. motFinishSpecialLevels has step 0 and stays at 1
		// or 5.
		int amount = (isDaily ? params.dailyAmount : params.weeklyAmount) + amountStepCount() * params.amountStep;
		// Daily missions last 1 day from currentDay, weekly ones 7.
		return new Mission().initWithType(type, params.type, params.detail, amount, rewardForMissionType(type), currentDay, isDaily ? 1 : 7);
	}

	/**
	 * Fills the daily and weekly slots that no unexpired mission holds. A completed mission holds
	 * its slot until the day boundary after its completion.
	 */
	public void tryToGeneratePeriodicMissions() {
		int currentDay = currentDay();
		int dailyCount = 0;
		int weeklyCount = 0;
		for (Mission m : missionsActive) {
			if (!m.isExpiredOnDay(currentDay)) {
				if (m.type == Enums.MissionType.mtDaily) {
					dailyCount++;
				} else if (m.type == Enums.MissionType.mtWeekly) {
					weeklyCount++;
				}
			}
		}
		// A null mission means no objective is left to give, so fewer than the maximum may be
		// active. Each added mission is in missionsActive before the next pick, so no two
		// unexpired missions of a type share an objective.
		for (; dailyCount < Core.maxDailyMissionCount; dailyCount++) {
			Mission m = generatePeriodicMission(Enums.MissionType.mtDaily, currentDay);
			if (m == null) {
				break;
			}
			missionsActive.addObject(m);
		}
		for (; weeklyCount < Core.maxWeeklyMissionCount; weeklyCount++) {
			Mission m = generatePeriodicMission(Enums.MissionType.mtWeekly, currentDay);
			if (m == null) {
				break;
			}
			missionsActive.addObject(m);
		}
	}

	private static final NSPredicate<Mission> isNotExpiredPredicate = NSPredicate.predicateWithFormat(new PredicateFilter<Mission>() {
		@Override public boolean check(Mission itemToTest, Object bindings) {
			// The day is read again for each mission tested.
			return !itemToTest.isExpiredOnDay(currentDay());
		}
	});

	/**
	 * Drops the daily and weekly missions whose time is over. Profile calls it only when no level
	 * is saved, since a saved level may still rely on an active mission.
	 */
	public void removeExpiredMissions() {
		missionsActive.filterUsingPredicate(isNotExpiredPredicate);
	}


	/**
	 * Offers an ad-hoc mission for the next level of the given mode: a restriction to finish it
	 * with, rewarded with a gold multiplier. Returns null when none fits.
	 */
	public Mission generateAdHocMissionForGameMode(Enums.GameMode gameMode) {
		int currentDay = currentDay();
		ObjectiveParams params = randomObjective(adHocObjectives, Enums.MissionType.mtAdHoc, gameMode, currentDay);
		// The offer uses dailyAmount (1 for every ad-hoc objective) and lasts the current day. It
		// stays out of missionsActive, and so gets no progress, until accepted.
		adHocMission = (params != null ? new Mission().initWithType(Enums.MissionType.mtAdHoc, params.type, params.detail, params.dailyAmount, rewardForMissionType(Enums.MissionType.mtAdHoc), currentDay, 1) : null);
		return adHocMission;
	}

	/**
	 * The next level is played with the ad-hoc mission's restriction.
	 */
	public void acceptAdHocMission() {
		// endAdHocMission also clears adHocMission, so the offer is held here and set back once
		// any earlier accepted ad-hoc mission is gone. An offer must be pending: with adHocMission
		// null, reading its objectiveType throws a NullPointerException.
		Mission mission = adHocMission;
		endAdHocMission();
		adHocMission = mission;
		missionsActive.addObject(mission);
		levelRestriction = mission.objectiveType;
	}

	public void rejectAdHocMission() {
		// Only an offer: nothing was added to missionsActive.
		adHocMission = null;
	}

	/**
	 * Removes an accepted ad-hoc mission and lifts its restriction.
	 */
	private void endAdHocMission() {
		for (Mission m : missionsActive) {
			if (m.type == Enums.MissionType.mtAdHoc) {
				// At most one ad-hoc mission is active, so the walk stops at the first; breaking
				// right after the removal keeps the loop from going on over the changed list.
				missionsActive.removeObject(m);
				break;
			}
		}
		adHocMission = null;
		levelRestriction = Enums.MissionObjectiveType.getItem(0);
	}


	/**
	 * Pays the reward and hands the mission to Profile. Called after the loop that found the
	 * missions, because paying gold runs the progress hooks again.
	 */
	private void missionsCompleted(NSMutableArray<Mission> completedMissions) {
		for (Mission m : completedMissions) {
			// The mission is handed to Profile before its reward is paid. A multiplier reward
			// added below is the same object the mission holds, so counting down its durationLeft
			// also changes mission.reward.
			profile.missionCompleted(m);
			switch (m.reward.type) {
				case mrtGoldAmount: {
					int amount = m.reward.amount;
					if (profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedMissionGold)) {
						// The tablet adds a tenth, rounded down: 1000 becomes 1100, 505 becomes
						// 555.
						amount += amount / 10;
					}
					profile.goldEarned(amount, Enums.CurrencySource.csMission);
					break;
				}
				case mrtKeys:
					profile.keysEarned(m.reward.amount, Enums.CurrencySource.csMission);
					break;
				default:
					// Gold multipliers stay here until levelFinished counts them down to 0.
					rewardsActive.addObject(m.reward);
					break;
			}
			if (m.type == Enums.MissionType.mtAdHoc) {
				// A completed ad-hoc mission lifts its restriction at once, not at the end of the
				// level.
				endAdHocMission();
			}
		}
	}

	private void objectiveProgressed(Enums.MissionObjectiveType objectiveType, int amount) {
		// Left null until something completes, so the frequent per-brick and per-gold calls
		// allocate nothing.
		NSMutableArray<Mission> completedMissions = null;
		for (Mission m : missionsActive) {
			if (m.objectiveType == objectiveType && m.addObjectiveAmount(amount)) {
				if (completedMissions == null) {
					completedMissions = new NSMutableArray<Mission>().initWithCapacity(1);
				}
				completedMissions.addObject(m);
			}
		}
		if (completedMissions != null) {
			missionsCompleted(completedMissions);
		}
	}

	private void objectiveReached(Enums.MissionObjectiveType objectiveType, int amount) {
		NSMutableArray<Mission> completedMissions = null;
		for (Mission m : missionsActive) {
			// objectiveReached is for objectives judged by a single value reached, such as a depth
			// or a streak length, which are not summed like the others.
			if (m.objectiveType == objectiveType && m.reachObjectiveAmount(amount)) {
				if (completedMissions == null) {
					completedMissions = new NSMutableArray<Mission>().initWithCapacity(1);
				}
				completedMissions.addObject(m);
			}
		}
		if (completedMissions != null) {
			missionsCompleted(completedMissions);
		}
	}

	public void goldEarned(int amount) {
		objectiveProgressed(Enums.MissionObjectiveType.motAccumulateGold, amount);
	}

	public void keysEarned(int amount) {
		objectiveProgressed(Enums.MissionObjectiveType.motAccumulateKeys, amount);
	}

	public void energyDropletsEarned(int amount) {
		objectiveProgressed(Enums.MissionObjectiveType.motAccumulateEnergyDroplets, amount);
	}

	public void brickDestroyedWithFire() {
		objectiveProgressed(Enums.MissionObjectiveType.motDestroyBricksWithFire, 1);
	}

	public void brickDestroyedWithIce() {
		objectiveProgressed(Enums.MissionObjectiveType.motDestroyBricksWithIce, 1);
	}

	public void brickDestroyedWithLightning() {
		objectiveProgressed(Enums.MissionObjectiveType.motDestroyBricksWithLightning, 1);
	}

	public void brickDestroyedWithEnergy() {
		objectiveProgressed(Enums.MissionObjectiveType.motDestroyBricksWithEnergy, 1);
	}

	public void mineDepthReached(int depth) {
		objectiveReached(Enums.MissionObjectiveType.motReachMineDepth, depth);
	}

	public void mineDepthAccumulated(int depth) {
		objectiveProgressed(Enums.MissionObjectiveType.motAccumulateMineDepth, depth);
	}

	public void mineGrinderStopped() {
		objectiveProgressed(Enums.MissionObjectiveType.motStopMineGrinder, 1);
	}

	public void mineWagonDestroyed() {
		objectiveProgressed(Enums.MissionObjectiveType.motDestroyMineWagons, 1);
	}

	public void streakLengthAcquired(int streakLength) {
		objectiveReached(Enums.MissionObjectiveType.motStreakLength, streakLength);
	}

	private boolean isRestrictionObjective(Enums.MissionObjectiveType objectiveType) {
		for (ObjectiveParams params : adHocObjectives) {
			if (params.type == objectiveType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether finishing the level counts for the mission: the finish-level objectives, and a
	 * restriction objective when the level is played with it.
	 */
	private boolean isLevelBasedMission(Mission m, boolean isSpecial, Enums.MissionObjectiveType restriction) {
		switch (m.objectiveType) {
			case motFinishLevels:
			case motSaveBalls:
			case motFinishLevelWithSingleBall:
				return true;
			case motFinishSpecialLevels:
				return isSpecial;
			default:
				// The other objectives (gold, keys, mine, bricks, streak) progress through their
				// own hooks, never through a finished level.
				return isRestrictionObjective(m.objectiveType) && m.objectiveType == restriction;
		}
	}

	/**
	 * The mine has no end of its own; with a level-based mission active it is finished at
	 * factor * MineLevelInst.defaultFinishDepthBase(). 0 means no target.
	 */
	public float anyLevelBasedActiveMissionsForSpecialLevel(boolean isSpecial) {
		for (Mission m : missionsActive) {
			// Completed missions no longer set a target.
			if (!m.isCompleted() && isLevelBasedMission(m, isSpecial, levelRestriction)) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Called when the current level ends, after its gold was paid with the active multipliers.
	 * Level-based rewards lose one level and time-based ones the level's play time; a won level
	 * counts for the level-based missions. An accepted ad-hoc mission lasts for this one level.
	 */
	public void levelFinished(boolean success) {
		LevelInst levelInst = profile.levelInst;

		// Gathered apart and removed after the walk, so rewardsActive does not change while it is
		// iterated.
		NSMutableArray<MissionReward> exhaustedRewards = new NSMutableArray<MissionReward>().initWithCapacity(1);
		for (MissionReward reward : rewardsActive) {
			if (reward.type == Enums.MissionRewardType.mrtGoldMultiplierLevelBased) {
				// One level per ended level: 3 goes 3, 2, 1, 0 over three levels, each of them
				// already paid at the reward's factor.
				reward.durationLeft = M.MAX(reward.durationLeft - 1, 0);
			} else if (reward.type == Enums.MissionRewardType.mrtGoldMultiplierTimeBased) {
				// The level's time is cut to whole seconds: 1800 left and a 612.7 s level leave
				// 1188; a level longer than what is left ends the reward at 0.
				reward.durationLeft = M.MAX(reward.durationLeft - (int)levelInst.elapsedTime(), 0);
			}
			if (reward.durationLeft <= 0) {
				exhaustedRewards.addObject(reward);
			}
		}
		rewardsActive.removeObjectsInArray(exhaustedRewards);

		if (success) {
			NSMutableArray<Mission> completedMissions = new NSMutableArray<Mission>().initWithCapacity(1);
			for (Mission m : missionsActive) {
				// The restriction is the one the level was started with
				// (levelInst.levelRestriction), not the manager's current one.
				if (m.isCompleted() || !isLevelBasedMission(m, levelInst.isSpecial(), levelInst.levelRestriction)) {
					continue;
				}
				boolean completed;
				switch (m.objectiveType) {
					case motSaveBalls:
						// The balls still left are added: a level ended with 3 left brings a
						// 20-ball mission 3 closer.
						completed = m.addObjectiveAmount(levelInst.ballsLeft);
						break;
					// With ballCount 3, ballsLeft 2 means only the first ball was used. The &&
					// skips addObjectiveAmount once a ball was lost.
					case motFinishLevelWithSingleBall:
						// No ball lost: only the first ball was taken.
						completed = (levelInst.ballsLeft >= levelInst.ballCount - 1) && m.addObjectiveAmount(1);
						break;
					default:
						completed = m.addObjectiveAmount(1);
						break;
				}
				if (completed) {
					completedMissions.addObject(m);
				}
			}
			missionsCompleted(completedMissions);
		}

		// Runs on success and failure alike, so an accepted ad-hoc mission lasts one level
		// whatever its outcome. For one already completed above, this only clears the restriction
		// again.
		endAdHocMission();
	}


	public void loadFromData(final NSData data, IntRef ptr, boolean fromKVStore) {
		// The saved list replaces the current one; its entries are read in the order saveToData
		// wrote them.
		missionsActive = new NSMutableArray<Mission>().initFromData(data, ptr,
			new ExtendedRunnable<Mission>() {
				@Override
				public Mission callback(IntRef ptr) {
					return new Mission().initFromData(data, ptr);
				}
			}
		);
		// The key-value store copy has no active rewards; they stay with the device.
		if (!fromKVStore) {
			rewardsActive = new NSMutableArray<MissionReward>().initFromData(data, ptr,
				new ExtendedRunnable<MissionReward>() {
					@Override
					public MissionReward callback(IntRef ptr) {
						return new MissionReward().initFromData(data, ptr);
					}
				}
			);
		}
		// The restriction is not saved; it follows from an accepted ad-hoc mission.
		adHocMission = null;
		levelRestriction = Enums.MissionObjectiveType.getItem(0);
		// Only an accepted ad-hoc mission is ever put into missionsActive, so finding one restores
		// its restriction; with several, the last one wins.
		for (Mission m : missionsActive) {
			if (m.type == Enums.MissionType.mtAdHoc) {
				adHocMission = m;
				levelRestriction = m.objectiveType;
			}
		}
	}

	public void saveToData(final NSMutableData data, boolean forKVStore) {
		// The write order (missions, then rewards unless for the key-value store) is the read
		// order of loadFromData with the matching flag.
		missionsActive.saveToData(data,
			new ExtendedRunnable<Mission>() {
				@Override
				public void callback(Mission object) {
					object.saveToData(data);
				}
			}
		);
		if (!forKVStore) {
			rewardsActive.saveToData(data,
				new ExtendedRunnable<MissionReward>() {
					@Override
					public void callback(MissionReward object) {
						object.saveToData(data);
					}
				}
			);
		}
	}

	/**
	 * Merges the cloud copy. Periodic missions are matched by type, objective and start day, and
	 * the larger progress wins. A cloud mission with no local match is taken while its slot is
	 * free. Ad-hoc missions stay with the device. Status bits as in LevelStatistics: 1 = cloud data
	 * taken, 2 = local data ahead.
	 */
	public int updateWithKVStoreMissionManager(MissionManager kvsMissionManager) {
		int result = 0;
		int currentDay = currentDay();

		NSMutableArray<Mission> matchedMissions = new NSMutableArray<Mission>().initWithCapacity(missionsActive.count());
		NSMutableArray<Mission> newMissions = new NSMutableArray<Mission>().initWithCapacity(1);
		for (Mission kvsMission : kvsMissionManager.missionsActive) {
			if (kvsMission.type == Enums.MissionType.mtAdHoc) {
				continue;
			}
			Mission localMission = null;
			for (Mission m : missionsActive) {
				// A periodic mission counts as the same on both sides when type, objective and
				// start day match.
				if (m.type == kvsMission.type && m.objectiveType == kvsMission.objectiveType && m.startDay == kvsMission.startDay) {
					localMission = m;
					break;
				}
			}
			if (localMission != null) {
				matchedMissions.addObject(localMission);
				if (kvsMission.objectiveAmountDone > localMission.objectiveAmountDone) {
					// The reward was paid on the device that completed it.
					localMission.objectiveAmountDone = M.MIN(kvsMission.objectiveAmountDone, localMission.objectiveAmount);
					// objectiveAmountDone was capped at the local target just above, so it never
					// shows more than asked; the mission keeps the shorter of the two day counts.
					localMission.dayCount = M.MIN(localMission.dayCount, kvsMission.dayCount);
					result |= 1;
				} else if (kvsMission.objectiveAmountDone < localMission.objectiveAmountDone) {
					result |= 2;
				}
			} else if (!kvsMission.isExpiredOnDay(currentDay)) {
				newMissions.addObject(kvsMission);
			}
		}

		for (Mission m : missionsActive) {
			// An unexpired local mission the cloud copy lacks means the local data is ahead.
			if (m.type != Enums.MissionType.mtAdHoc && !m.isExpiredOnDay(currentDay) && !matchedMissions.containsObject(m)) {
				result |= 2;
			}
		}

		for (Mission kvsMission : newMissions) {
			// Counted anew for each cloud mission, so those added before it take up slots as well.
			int count = 0;
			for (Mission m : missionsActive) {
				if (m.type == kvsMission.type && !m.isExpiredOnDay(currentDay)) {
					count++;
				}
			}
			// A cloud mission that would go past the maximum for its type is dropped.
			if (count < (kvsMission.type == Enums.MissionType.mtDaily ? Core.maxDailyMissionCount : Core.maxWeeklyMissionCount)) {
				missionsActive.addObject(kvsMission);
				result |= 1;
			}
		}
		return result;
	}
}
