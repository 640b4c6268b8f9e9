package com.evvitro.games.brickbreaker.game.core.mission;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.GameDriver;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MissionTest {

	/**
	 * Counts active missions of one type, so each check can confirm every daily and weekly slot is
	 * filled.
	 */
	private static int count(MissionManager mm, Enums.MissionType type) {
		int n = 0;
		for (Mission m : mm.missionsActive) {
			if (m.type == type) n++;
		}
		return n;
	}

	/**
	 * One line per active mission with its objective, progress and days, so a save and load can be
	 * compared as one string and a failing check shows the whole list.
	 */
	private static String describe(MissionManager mm) {
		List<String> s = new ArrayList<>();
		for (Mission m : mm.missionsActive) {
			s.add(m.type + " " + m.objectiveType + " " + m.objectiveAmountDone + "/" + m.objectiveAmount + " day " + m.startDay + "+" + m.dayCount);
		}
		return s.toString();
	}

	/**
	 * The main menu gives the periodic missions; a gold or key mission is completed by the profile's
	 * own earning hooks and pays its reward; the missions are saved and loaded with the profile; and
	 * yesterday's daily mission gives way to a new one at the day boundary.
	 */
	@Test
	public void missionsGeneratedCompletedSavedAndExpired() {
		GameDriver driver = new GameDriver().start();
		Profile profile = driver.game().profile;
		MissionManager mm = profile.missionManager;
		// Read once, because every mission given later is expected to start on this day; the test
		// assumes it does not run across a day boundary.
		int today = MissionManager.currentDay();

		assertEquals(Core.maxDailyMissionCount, count(mm, Enums.MissionType.mtDaily));
		assertEquals(Core.maxWeeklyMissionCount, count(mm, Enums.MissionType.mtWeekly));
		for (Mission m : mm.missionsActive) {
			assertEquals(today, m.startDay);
			assertEquals(m.type == Enums.MissionType.mtDaily ? 1 : 7, m.dayCount);
			assertEquals(0, m.objectiveAmountDone);
		}

		// The objectives are random: let the menu give new ones until one is paid by earning gold or keys
		Mission mission = null;
		// Bounded at 100 tries, so a menu that never offers a gold or key objective fails at
		// assertNotNull rather than looping forever.
		for (int i = 0; i < 100 && mission == null; i++) {
			for (Mission m : mm.missionsActive) {
				if (m.objectiveType == Enums.MissionObjectiveType.motAccumulateGold || m.objectiveType == Enums.MissionObjectiveType.motAccumulateKeys) {
					mission = m;
				}
			}
			if (mission == null) {
				// Emptying the list lets the next menu frame give a fresh set.
				mm.missionsActive.removeAllObjects();
				driver.frames(1);
			}
		}
		assertNotNull(mission);
		// Only this mission is active, so no other one takes the same earnings
		mm.missionsActive.removeAllObjects();
		mm.missionsActive.addObject(mission);

		boolean isGold = (mission.objectiveType == Enums.MissionObjectiveType.motAccumulateGold);
		int gold = profile.currentGoldAmount();
		int keys = profile.currentKeyCount();
		int amount = mission.objectiveAmount;
		if (isGold) {
			// One short of the objective: progress is counted, but the mission must not complete
			// yet.
			profile.goldEarned(amount - 1, Enums.CurrencySource.csCampaignLevel);
		} else {
			profile.keysEarned(amount - 1, Enums.CurrencySource.csCampaignLevel);
		}
		assertEquals(amount - 1, mission.objectiveAmountDone);
		assertEquals(0, profile.missionsCompletedInTotal);
		if (isGold) {
			// 5 more overshoots by 4, and objectiveAmountDone stays capped at objectiveAmount.
			profile.goldEarned(5, Enums.CurrencySource.csCampaignLevel);
		} else {
			profile.keysEarned(5, Enums.CurrencySource.csCampaignLevel);
		}
		assertTrue(mission.isCompleted());
		assertEquals(amount, mission.objectiveAmountDone);
		assertEquals(1, profile.missionsCompletedInTotal);
		assertEquals(1, profile.missionsCompletedByObjectiveType[mission.objectiveType.value]);
		assertEquals(1, profile.missionsCompletedByRewardType[mission.reward.type.value]);

		// The reward is on the profile
		MissionReward reward = mission.reward;
		// The test itself earned (amount - 1) + 5 = amount + 4 of the currency, e.g. 20 gives 24,
		// before any reward.
		int earnedGold = (isGold ? amount + 4 : 0);
		int earnedKeys = (isGold ? 0 : amount + 4);
		switch (reward.type) {
			case mrtGoldAmount:
				assertTrue(reward.amount > 0);
				earnedGold += reward.amount;
				break;
			case mrtKeys:
				assertTrue(reward.amount > 0);
				earnedKeys += reward.amount;
				break;
			// Other reward types add no currency; they are kept in rewardsActive with time left.
			default:
				assertTrue(mm.rewardsActive.containsObject(reward));
				assertTrue(reward.durationLeft > 0);
				break;
		}
		assertEquals(gold + earnedGold, profile.currentGoldAmount());
		assertEquals(keys + earnedKeys, profile.currentKeyCount());

		// The completed mission keeps its slot for the rest of the day; the menu fills the others
		driver.frames(2);
		assertTrue(mm.missionsActive.containsObject(mission));
		assertEquals(Core.maxDailyMissionCount, count(mm, Enums.MissionType.mtDaily));
		assertEquals(Core.maxWeeklyMissionCount, count(mm, Enums.MissionType.mtWeekly));
		String before = describe(mm);

		// Saved with the profile when the app goes away, loaded when it starts again
		driver.restart();
		profile = driver.game().profile;
		mm = profile.missionManager;
		assertEquals(before, describe(mm));
		assertEquals(1, profile.missionsCompletedInTotal);
		assertEquals(gold + earnedGold, profile.currentGoldAmount());

		// Make one daily mission yesterday's: at the day boundary it is removed and a new one given
		Mission daily = null;
		Mission weekly = null;
		for (Mission m : mm.missionsActive) {
			if (m.type == Enums.MissionType.mtDaily && daily == null) daily = m;
			if (m.type == Enums.MissionType.mtWeekly) weekly = m;
		}
		// Moving the weekly mission back one day keeps it only if its dayCount is over 1.
		daily.startDay = today - 1;
		weekly.startDay = today - 1;
		driver.frames(1);
		assertFalse(describe(mm), mm.missionsActive.containsObject(daily));
		assertTrue(mm.missionsActive.containsObject(weekly) == (weekly.dayCount > 1));
		assertEquals(Core.maxDailyMissionCount, count(mm, Enums.MissionType.mtDaily));
		assertEquals(Core.maxWeeklyMissionCount, count(mm, Enums.MissionType.mtWeekly));
		for (Mission m : mm.missionsActive) {
			if (m.type == Enums.MissionType.mtDaily) {
				assertEquals(today, m.startDay);
			}
		}
	}
}
