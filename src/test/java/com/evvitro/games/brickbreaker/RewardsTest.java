/*
 * Drives the game through GameDriver and checks three reward paths on one profile: the timed gift,
 * the mine's first depth reward and the daily launch bonus. Time is moved forward by shifting
 * profile timestamps and counters through onGLThread. Frames then run so the menu sees the change
 * before controls are tapped. Gold and keys are compared through GameDriver's counts that leave
 * out mission payouts. The launch bonus needs a restart, so it comes last and reads the new game's
 * profile.
 */
package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.brickbreaker.game.core.Gift;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

	/**
	 * Reads the sub state of whichever Game the driver holds now, so it stays right after a
	 * restart replaces the game.
	 */
	private static Enums.GameSubState subState(GameDriver driver) {
		return driver.game().currentState.subState;
	}

	/**
	 * The gift before and after its 4 hours (and the active gift it leaves), a mine depth reward
	 * claimed once and not twice, and the launch bonus on a new day, claimed through its control
	 * and not offered again that day.
	 */
	@Test
	public void giftGameModeRewardAndLaunchBonus() {
		GameDriver driver = new GameDriver().start();
		final Game game = driver.game();
		final Profile profile = game.profile;
		// A new profile is on its first day: no launch bonus
		assertEquals(Enums.GameSubState.gssNone, subState(driver));

		// The first gift of a new profile comes 15 minutes after its start
		assertTrue(profile.giftTimeLeft() > 14 * 60);
		assertTrue(game.controls.get(Enums.ControlName.cnMainMenuGift.value).visuallyDisabled());
		int gold = GameDriver.goldBesidesMissions(profile);
		// The gift control looks disabled but still takes the tap: the game answers with a popup
		// message and pays nothing, as the next checks show.
		driver.tapControl(Enums.ControlName.cnMainMenuGift);
		assertEquals(Enums.GameSubState.gssPopupMessage, subState(driver));
		assertEquals(0, profile.giftsCollectedInTotal);
		assertEquals(gold, GameDriver.goldBesidesMissions(profile));
		driver.tapControl(Enums.ControlName.cnPopupMessageContinue);
		assertEquals(Enums.GameSubState.gssNone, subState(driver));

		// Moving lastGiftCollect back 15 minutes makes the first gift's wait look over without
		// real time passing.
		driver.onGLThread(new Runnable() {
			public void run() {
				profile.lastGiftCollect -= 15 * 60;
			}
		});
		// One frame lets the menu refresh the gift control before its disabled look is checked.
		driver.frames(1);
		assertFalse(game.controls.get(Enums.ControlName.cnMainMenuGift.value).visuallyDisabled());
		driver.tapControl(Enums.ControlName.cnMainMenuGift);
		assertEquals(Enums.GameSubState.gssUpgradeGift, subState(driver));
		assertEquals(1, profile.giftsCollectedInTotal);
		// After the collect the next gift is 4 hours away; the 5 s margin allows for time that
		// passed during the frames.
		assertEquals(4 * 3600.0, profile.giftTimeLeft(), 5.0);
		// The first gift is a starter: a lasting one
		assertEquals(1, profile.giftManager.giftsActive.count());
		// Kept to compare with the active gifts screen, whose single line is the gift's leftText,
		// two spaces, then its remaining duration.
		Gift gift = profile.giftManager.giftsActive.get(0);
		driver.tapControl(Enums.ControlName.cnUpgradeGiftBack);
		assertEquals(Enums.GameSubState.gssNone, subState(driver));

		assertTrue(game.controls.get(Enums.ControlName.cnMainMenuActiveGifts.value).visible);
		driver.tapControl(Enums.ControlName.cnMainMenuActiveGifts);
		assertEquals(Enums.GameSubState.gssActiveRewardInfo, subState(driver));
		assertEquals(1, game.activeRewardInfoLines.count());
		assertEquals(gift.leftText + "  " + gift.fullTextOfDurationLeft(), game.activeRewardInfoLines.get(0));
		driver.tapControl(Enums.ControlName.cnActiveRewardInfoBack);
		assertEquals(Enums.GameSubState.gssNone, subState(driver));

		// Not again before the next 4 hours
		driver.tapControl(Enums.ControlName.cnMainMenuGift);
		assertEquals(Enums.GameSubState.gssPopupMessage, subState(driver));
		assertEquals(1, profile.giftsCollectedInTotal);
		driver.tapControl(Enums.ControlName.cnPopupMessageContinue);

		// The mine's first depth reward once the best depth passed 100
		driver.onGLThread(new Runnable() {
			public void run() {
				profile.gameModeUnlocked[Enums.GameMode.gmMine.value] = true;
				profile.levelStatisticsOfGameMode(Enums.GameMode.gmMine, -1, -1).bestMineDepth = 150;
			}
		});
		// The frame lets the main menu see the unlocked mine and the 150 m best depth before the
		// depth reward is tapped.
		driver.frames(1);
		// Baselines for the claim: gold, keys, storm powerups and the mine's meta upgrade points.
		gold = GameDriver.goldBesidesMissions(profile);
		int keys = GameDriver.keysBesidesMissions(profile);
		int storms = profile.inventoryItemsAcquired[Enums.InventoryPowerupType.ipLevelStorm.value];
		int points = profile.upgrades.acquiredMetaUpgradePoints[Enums.GameMode.gmMine.value].x;
		driver.tapControl(Enums.ControlName.cnMainMenuMineDepthReward);
		assertEquals(Enums.GameSubState.gssGameModeRewardInfo, subState(driver));
		// The first depth reward has no key part, so its key claim control is hidden.
		assertFalse(game.controls.get(Enums.ControlName.cnGameModeRewardInfoClaimKeyAmount.value).visible);

		driver.tapControl(Enums.ControlName.cnGameModeRewardInfoClaimGoldAmount);
		assertEquals(gold + Core.mineDepthRewards[0].goldAmount, GameDriver.goldBesidesMissions(profile));
		assertEquals(1, profile.mineDepthRewardsClaimed);
		// A second tap on the already claimed gold pays nothing more.
		driver.tapControl(Enums.ControlName.cnGameModeRewardInfoClaimGoldAmount);
		assertEquals(gold + Core.mineDepthRewards[0].goldAmount, GameDriver.goldBesidesMissions(profile));

		// Claim all then adds only what was not taken yet: one storm and one meta point, with gold
		// and keys unchanged and the claimed count still 1.
		driver.tapControl(Enums.ControlName.cnGameModeRewardInfoClaimAll);
		assertEquals(gold + Core.mineDepthRewards[0].goldAmount, GameDriver.goldBesidesMissions(profile));
		assertEquals(keys, GameDriver.keysBesidesMissions(profile));
		assertEquals(storms + 1, profile.inventoryItemsAcquired[Enums.InventoryPowerupType.ipLevelStorm.value]);
		assertEquals(points + 1, profile.upgrades.acquiredMetaUpgradePoints[Enums.GameMode.gmMine.value].x);
		assertEquals(1, profile.mineDepthRewardsClaimed);
		driver.tapControl(Enums.ControlName.cnGameModeRewardInfoBack);
		assertEquals(Enums.GameSubState.gssNone, subState(driver));

		// The next depth reward shows but cannot be claimed before depth 200
		driver.tapControl(Enums.ControlName.cnMainMenuMineDepthReward);
		assertEquals(Enums.GameSubState.gssGameModeRewardInfo, subState(driver));
		// The best depth of 150 falls short of the second reward's 200, so claim all is disabled
		// and the tap after it changes nothing.
		assertFalse(game.controls.get(Enums.ControlName.cnGameModeRewardInfoClaimAll.value).enabled());
		driver.tapControl(Enums.ControlName.cnGameModeRewardInfoClaimAll);
		driver.tapControl(Enums.ControlName.cnGameModeRewardInfoBack);
		assertEquals(Enums.GameSubState.gssNone, subState(driver));
		assertEquals(gold + Core.mineDepthRewards[0].goldAmount, GameDriver.goldBesidesMissions(profile));
		assertEquals(1, profile.mineDepthRewardsClaimed);

		// A day later the next launch offers the launch bonus, day 1 of the cycle
		driver.onGLThread(new Runnable() {
			public void run() {
				// Moving the last launch back a full day (86400 s) makes the restart count as a
				// launch on a new day.
				profile.lastLaunchTime -= 86400.0;
			}
		});
		driver.restart();
		Profile launched = driver.game().profile;
		assertEquals(1, launched.mineDepthRewardsClaimed);
		assertEquals(Enums.GameSubState.gssLaunchBonus, subState(driver));
		assertEquals(0, launched.launchDay);
		gold = GameDriver.goldBesidesMissions(launched);
		// Expected bonus: day 0's base amount times the derived value of the launch bonus gold
		// upgrade, rounded to whole gold.
		int bonus = Math.round(Core.launchRewardAmounts[0][0] * launched.upgrades.currentDerivedValueOfUpgrade(Enums.UpgradeType.utGeneralLaunchBonusGold));
		driver.tapControl(Enums.ControlName.cnLaunchBonusDays);
		assertEquals(Enums.GameSubState.gssNone, subState(driver));
		assertEquals(gold + bonus, GameDriver.goldBesidesMissions(launched));
		assertEquals(0, launched.consecutiveLaunchCount);

		// Not twice on the same day: coming back to the app offers nothing
		driver.controller.pause();
		// Pausing and resuming stands for leaving and returning to the app on the same day; two
		// frames give the game time to react.
		driver.controller.resume();
		driver.frames(2);
		assertEquals(Enums.GameSubState.gssNone, subState(driver));
		// appLaunched() returns -1 on this same-day return, and no bonus is offered or paid.
		assertEquals(-1, launched.appLaunched());
		assertEquals(gold + bonus, GameDriver.goldBesidesMissions(launched));
	}
}
