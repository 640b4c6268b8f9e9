package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.core.mission.Mission;
import com.evvitro.games.brickbreaker.game.core.mission.MissionManager;
import com.evvitro.games.brickbreaker.game.core.mission.MissionReward;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.app.STApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MissionsScreenTest {

	/**
	 * The missions screen lists the generated missions; a daily mission is completed by finishing a
	 * level started from the map and pays its reward, and its progress fills in on the finished
	 * level's missions screen; a rejected ad-hoc mission is gone and leaves the level unrestricted;
	 * an accepted one restricts the next level and, finished, leaves its gold multiplier, which
	 * doubles the following level's gold.
	 */
	@Test
	public void missionsAdHocMissionsAndRewards() {
		final GameDriver driver = new GameDriver().start();
		final Game game = driver.game();
		final Profile profile = game.profile;
		final MissionManager missions = profile.missionManager;
		// A level played without an ad-hoc mission carries motFinishLevels as its restriction.
		final Enums.MissionObjectiveType noRestriction = Enums.MissionObjectiveType.motFinishLevels;

		// The main menu fills the two daily slots and the weekly one
		driver.tapControl(Enums.ControlName.cnMainMenuMissions);
		assertEquals(Enums.GameSubState.gssMissions, game.currentState.subState);
		// Two daily slots and one weekly slot make 3.
		assertEquals(3, missions.missionsActive.count());
		driver.tapControl(Enums.ControlName.cnMissionsBack);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);

		driver.tapControl(Enums.ControlName.cnMainMenuPlayCampaign);
		assertEquals(Enums.GameMainState.gsCampaignMenu, game.currentState.mainState);
		// Page 0, chamber 1 opens the campaign sub menu.
		tapChamber(driver, 0, 1);
		assertEquals(Enums.GameMainState.gsCampaignSubMenu, game.currentState.mainState);
		driver.tapControl(Enums.ControlName.cnCampaignSubMenuMissions);
		assertEquals(Enums.GameSubState.gssMissions, game.currentState.subState);
		driver.tapControl(Enums.ControlName.cnMissionsBack);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);

		// One daily mission left, finishing one level for 500 gold (the menu no longer refills)
		final Mission daily = missions.missionsActive.get(0);
		assertEquals(Enums.MissionType.mtDaily, daily.type);
		driver.onGLThread(new Runnable() {
			public void run() {
				// The list is rebuilt on the GL thread with only this mission. The next finish
				// completes it, and the count of 1 after the rejection relies on it being alone.
				missions.missionsActive.removeAllObjects();
				daily.objectiveType = Enums.MissionObjectiveType.motFinishLevels;
				daily.objectiveAmount = 1;
				daily.reward = new MissionReward().initWithType(Enums.MissionRewardType.mrtGoldAmount, 500, -1);
				missions.missionsActive.addObject(daily);
			}
		});

		// The level's chamber offers an ad-hoc mission; rejected, it is gone and the level is free
		tapChamber(driver, 1, 0);
		assertEquals(Enums.GameSubState.gssAdHocMission, game.currentState.subState);
		// Page 1's chambers map to level indexes here: chamber 1 starts level 1, and chamber 2
		// starts level 2.
		assertNotNull(missions.adHocMission);
		driver.tapControl(Enums.ControlName.cnAdHocMissionReject);
		assertNull(missions.adHocMission);
		assertEquals(1, missions.missionsActive.count());
		assertEquals(Enums.GameMainState.gsInGame, game.currentState.mainState);
		// Rejected, the mission is gone and the level is free.
		assertEquals(noRestriction, game.levelInst.levelRestriction);

		finishLevel(driver);
		assertTrue(daily.isCompleted());
		assertEquals(1, profile.missionsCompletedInTotal);
		assertEquals(1, profile.missionsCompletedByMissionType[Enums.MissionType.mtDaily.value]);
		// The reward is counted under the mission source: 500.
		assertEquals(500, profile.goldEarnedBySource[Enums.CurrencySource.csMission.value].x);
		// Not seen yet: the finished level's missions screen fills it in
		assertEquals(0, daily.prevObjectiveAmountDone);
		driver.tapControl(Enums.ControlName.cnLevelFinishedSkip);
		driver.tapControl(Enums.ControlName.cnLevelFinishedMissions);
		assertEquals(Enums.GameSubState.gssMissions, game.currentState.subState);
		// It fills in over 0.7 s; a tap on the list shows it at once
		assertEquals(0, daily.prevObjectiveAmountDone);
		driver.tapControl(Enums.ControlName.cnMissionsMissions);
		assertEquals(1, daily.prevObjectiveAmountDone);
		driver.tapControl(Enums.ControlName.cnMissionsBack);
		assertEquals(Enums.GameSubState.gssLevelFinished, game.currentState.subState);
		driver.tapControl(Enums.ControlName.cnLevelFinishedContinue);
		assertEquals(Enums.GameMainState.gsCampaignSubMenu, game.currentState.mainState);

		// Accepted, the next level is played under its restriction; finished, it pays a multiplier
		tapChamber(driver, 1, 1);
		assertEquals(Enums.GameSubState.gssAdHocMission, game.currentState.subState);
		Mission adHoc = missions.adHocMission;
		assertEquals(Enums.MissionType.mtAdHoc, adHoc.type);
		assertNotEquals(noRestriction, adHoc.objectiveType);
		driver.tapControl(Enums.ControlName.cnAdHocMissionAccept);
		assertEquals(Enums.GameMainState.gsInGame, game.currentState.mainState);
		assertEquals(1, game.levelInst.levelIndex);
		assertEquals(adHoc.objectiveType, game.levelInst.levelRestriction);
		assertTrue(missions.missionsActive.containsObject(adHoc));

		finishLevel(driver);
		assertTrue(adHoc.isCompleted());
		// A completed ad-hoc mission leaves the active list, and the manager's restriction returns
		// to none.
		assertFalse(missions.missionsActive.containsObject(adHoc));
		assertEquals(noRestriction, missions.levelRestriction);
		assertEquals(1, missions.rewardsActive.count());
		MissionReward reward = missions.rewardsActive.get(0);
		assertEquals(Enums.MissionRewardType.mrtGoldMultiplierLevelBased, reward.type);
		// Not yet used: all of its levels are left.
		assertEquals(reward.duration, reward.durationLeft);
		assertEquals(2, profile.missionsCompletedInTotal);

		// The next level's gold is doubled (the instant finish counts 100 picked up) and the
		// multiplier has a level less
		driver.tapControl(Enums.ControlName.cnLevelFinishedSkip);
		driver.tapControl(Enums.ControlName.cnLevelFinishedContinue);
		tapChamber(driver, 1, 2);
		driver.tapControl(Enums.ControlName.cnAdHocMissionReject);
		assertEquals(2, game.levelInst.levelIndex);
		finishLevel(driver);
		// Level 2's 100 picked-up gold, doubled, is 200.
		assertEquals(200, profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, 0, 2).totalGold);
		// Each level played uses one of the multiplier's levels.
		assertEquals(reward.duration - 1, reward.durationLeft);
	}

	/**
	 * Ends the running level as finished through the program's own instant-finish switch.
	 */
	private static void finishLevel(GameDriver driver) {
		final Game game = driver.game();
		// Dev mode runs frames only once the app says it is ready; the game is already made
		STApplication.devModeIsReady = true;
		STAppConfig.DEV_MODE = true;
		STAppConfig.INSTANT_LEVEL_FINISH = true;
		STAppConfig.INSTANT_LEVEL_NEED_ONE_BRICK = false;
		try {
			// 100 frames (2 s) are enough for an instant finish.
			assertTrue(driver.framesUntil(() -> game.currentState.subState == Enums.GameSubState.gssLevelFinished, 100));
		} finally {
			STAppConfig.DEV_MODE = false;
			STApplication.devModeIsReady = false;
			STAppConfig.INSTANT_LEVEL_FINISH = false;
			STAppConfig.INSTANT_LEVEL_NEED_ONE_BRICK = true;
		}
	}

	/** Taps a chamber of a campaign page where the game scrolled it. */
	private static void tapChamber(GameDriver driver, int pageIndex, int chamberIndex) {
		// The driver finds the chamber where the game scrolled the page.
		driver.tapChamber(driver.game().gameData.campaignMenuPages.get(pageIndex), chamberIndex);
	}
}
