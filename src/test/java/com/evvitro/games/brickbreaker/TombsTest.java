package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.LevelGroupProgress;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.core.TombsMenuChamber;
import com.evvitro.games.brickbreaker.game.core.TombsMenuPage;
import com.evvitro.games.brickbreaker.game.core.level.TombsLevelInst;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The tombs from the main menu: the map, the first level with its challenge (no ball may be lost)
 * failed by losing one ball, not revived, and then won, its chamber marked finished, and the next pack, opened
 * by that, refused for too few keys and bought; the progress survives the one-time chamber fix
 * of an older profile.
 */
@RunWith(RobolectricTestRunner.class)
public class TombsTest {

	@Test
	public void challengeLevelFailedAndWonAndPackBoughtWithKeys() {
		final GameDriver driver = new GameDriver().start();
		final Game game = driver.game();
		final Profile profile = game.profile;

		// Locked, the tombs only say how they unlock
		driver.tapControl(Enums.ControlName.cnMainMenuPlayTombs);
		assertEquals(Enums.GameMainState.gsMainMenu, game.currentState.mainState);
		assertEquals(Enums.GameSubState.gssPopupMessage, game.currentState.subState);
		driver.tapControl(Enums.ControlName.cnPopupMessageContinue);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);

		// A profile as saved after playing on: the tombs unlocked, the energy droplet's tutorial
		// seen in the campaign, and the first pack's normal levels played but its first one
		final TombsMenuPage firstPack = game.gameData.tombsMenuPages.get(1);
		// The profile changes run on the GL thread, where the game reads the profile.
		driver.onGLThread(new Runnable() {
			public void run() {
				profile.gameModeUnlocked[Enums.GameMode.gmTombs.value] = true;
				profile.goldEarned = 5000;
				Util.isOneTimeFlagEnabled("Tutorial_EnergyDroplet", true, false);
				for (TombsMenuChamber chamber : firstPack.chambers) {
					// Chamber 0 and the special chambers are left unplayed. Finishing chamber 0
					// later leaves no normal chamber unfinished.
					if (!chamber.isSpecial && chamber.chamberIndex() > 0) {
						profile.levelStatisticsOfGameMode(Enums.GameMode.gmTombs, 0, chamber.chamberIndex()).timesPlayed = 1;
					}
				}
			}
		});

		// The map of packs, the first pack (bought from the start), its first level
		driver.tapControl(Enums.ControlName.cnMainMenuPlayTombs);
		assertEquals(Enums.GameMainState.gsTombsMenu, game.currentState.mainState);
		// The second pack is locked while the first pack is unfinished.
		assertFalse(game.gameData.tombsMenuPages.get(0).chambers.get(1).isUnlocked);
		tapChamber(driver, 0, 1);
		assertEquals(Enums.GameMainState.gsTombsSubMenu, game.currentState.mainState);
		TombsLevelInst level = openLevel(driver, 0);
		assertEquals(Enums.LevelChallengeType.chDoNotLooseAnyBalls, level.challengeType);
		assertSame(game, level.delegate);

		// A tap on the challenge's icon tells its rule
		waitForBallOnPaddle(driver, level);
		// The challenge's icon sits at 540, 1320 in layout units (tapped again during the
		// tutorial).
		driver.tap(540.0f * driver.layoutToScreen(), 1320.0f * driver.layoutToScreen());
		assertEquals(Enums.GameSubState.gssPopupMessage, game.currentState.subState);
		assertEquals("No balls can fall down before the level is finished.", game.messages.get(0).text);
		driver.tapControl(Enums.ControlName.cnPopupMessageContinue);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
		assertEquals(0, game.messages.count());

		// One ball lost of three fails it, with no revive offered though one could be paid for
		int balls = level.ballsLeft;
		// More than one ball, so losing one does not end the level by running out of balls: the
		// failure comes from the challenge.
		assertTrue(balls > 1);
		assertTrue(profile.isRevivePossible());
		loseBall(driver, level);
		assertEquals(-1, level.challengeResult);
		// Waits for either state, so an offered revive fails the next assert rather than timing
		// out.
		assertTrue(driver.framesUntil(() -> game.currentState.subState == Enums.GameSubState.gssLevelFailed || game.currentState.subState == Enums.GameSubState.gssLevelRevive, 300));
		assertEquals(Enums.GameSubState.gssLevelFailed, game.currentState.subState);
		assertEquals(-1, level.levelResult());
		LevelGroupProgress group = profile.levelGroupProgressOfGameModeWithIndex(Enums.GameMode.gmTombs, 0, 0);
		assertEquals(0, group.levelIndex);
		// The failure resets the group: its level index stays 0, timesReset counts 1, and the
		// level does not count as played.
		assertEquals(1, group.timesReset);
		assertEquals(0, profile.levelStatisticsOfGameMode(Enums.GameMode.gmTombs, 0, 0).timesPlayed);

		// Back on the pack's page its chamber shows the failure
		driver.tapControl(Enums.ControlName.cnLevelFailedSkip);
		driver.tapControl(Enums.ControlName.cnLevelFailedExit);
		assertEquals(Enums.GameMainState.gsTombsSubMenu, game.currentState.mainState);
		TombsMenuPage page = game.gameData.tombsMenuPages.get(1);
		assertEquals(1, page.chambers.get(0).justFailed);
		assertTrue(page.chambers.get(0).isHighlighted);

		// Played again, the challenge's tutorial points at its icon; without losing a ball, the
		// level is won
		level = openLevel(driver, 0);
		waitForBallOnPaddle(driver, level);
		assertEquals(Enums.LevelTutorialStep.tsChallenge, level.tutorialStep);
		// During the challenge tutorial this tap leaves the ball on the paddle.
		driver.tap(540.0f * driver.layoutToScreen(), 1000.0f * driver.layoutToScreen());
		assertSame(level.paddle, level.balls().get(0).stickedObject);
		driver.tap(540.0f * driver.layoutToScreen(), 1320.0f * driver.layoutToScreen());
		assertEquals(Enums.GameSubState.gssPopupMessage, game.currentState.subState);
		driver.tapControl(Enums.ControlName.cnPopupMessageContinue);
		assertNotEquals(Enums.LevelTutorialStep.tsChallenge, level.tutorialStep);
		// Steers for at most 3000 passes, stopping as soon as any screen replaces play.
		for (int i = 0; i < 3000 && game.currentState.subState == Enums.GameSubState.gssNone; i++) {
			driver.steerPaddle(level);
		}
		assertEquals(Enums.GameSubState.gssLevelFinished, game.currentState.subState);
		assertEquals(1, level.challengeResult);
		assertEquals(1, level.levelResult());
		assertEquals(1, profile.levelStatisticsOfGameMode(Enums.GameMode.gmTombs, 0, 0).timesPlayed);
		assertEquals(1, group.levelIndex);
		assertTrue(profile.inventoryUnlocked);

		// Back on the pack's page its chamber is marked finished and the next one is to play; the
		// pack's normal chambers are all done, so the next pack opens on the map
		driver.tapControl(Enums.ControlName.cnLevelFinishedSkip);
		driver.tapControl(Enums.ControlName.cnLevelFinishedContinue);
		assertEquals(Enums.GameMainState.gsTombsSubMenu, game.currentState.mainState);
		page = game.gameData.tombsMenuPages.get(1);
		TombsMenuChamber chamber = page.chambers.get(0);
		assertEquals(2, chamber.justFinished);
		assertFalse(chamber.isHighlighted);
		assertSame(chamber.frameGroup.frames.get(22), chamber.statusFrame);
		assertTrue(page.chambers.get(1).isHighlighted);
		// Chamber 0 was the only normal chamber left unplayed, so the page counts as finished.
		assertEquals(0, page.unfinishedNormalChamberCount);
		assertEquals(1, page.isFinished());
		// The inventory the level unlocked has its button here at once; Upgrades opens its menu,
		// which comes back here
		assertTrue(game.controls.get(Enums.ControlName.cnTombsSubMenuInventory.value).visible);
		driver.tapControl(Enums.ControlName.cnTombsSubMenuUpgrades);
		assertEquals(Enums.GameMainState.gsUpgradeMenu, game.currentState.mainState);
		driver.tapControl(Enums.ControlName.cnUpgradeMenuBack);
		assertEquals(Enums.GameMainState.gsTombsSubMenu, game.currentState.mainState);

		TombsMenuPage packs = game.gameData.tombsMenuPages.get(0);
		TombsMenuChamber secondPack = packs.chambers.get(1);
		// Finishing the first pack unlocks the second one on the map but does not buy it.
		assertTrue(secondPack.isUnlocked);
		assertFalse(secondPack.isPurchased);
		driver.tapControl(Enums.ControlName.cnTombsSubMenuBack);
		assertEquals(Enums.GameMainState.gsTombsMenu, game.currentState.mainState);

		// The second pack costs 5 keys: with 4 it is refused (no random mission pays one on the way)
		driver.missionsDoneUnpaid();
		// Page 2 is the second pack's page, which holds its key price.
		final int price = game.gameData.tombsMenuPages.get(2).keyCount;
		assertEquals(5, price);
		// Brings the count to one short of the price whatever it was before; with 0 keys, 4 are
		// earned.
		final int keysToEarn = price - 1 - profile.currentKeyCount();
		driver.onGLThread(new Runnable() {
			public void run() {
				profile.keysEarned(keysToEarn, Enums.CurrencySource.csPurchase);
			}
		});
		assertEquals(price - 1, profile.currentKeyCount());
		tapChamber(driver, 0, 2);
		assertEquals(Enums.GameSubState.gssTombsPackPurchase, game.currentState.subState);
		// The buy button only looks disabled; the tap below still reaches it and must change
		// nothing.
		assertTrue(game.controls.get(Enums.ControlName.cnTombsPackPurchaseBuy.value).visuallyDisabled());
		driver.tapControl(Enums.ControlName.cnTombsPackPurchaseBuy);
		assertEquals(Enums.GameSubState.gssTombsPackPurchase, game.currentState.subState);
		assertEquals(price - 1, profile.currentKeyCount());
		// tombsPacksPurchased is indexed by page index - 1: entry 1 is page 2.
		assertFalse(profile.tombsPacksPurchased[1]);
		assertFalse(game.gameData.tombsMenuPages.get(2).isPurchased);

		// With one key more it is bought for all five, and opens
		driver.onGLThread(new Runnable() {
			public void run() {
				profile.keysEarned(1, Enums.CurrencySource.csPurchase);
			}
		});
		// One frame, so the buy control picks up the new key count.
		driver.frames(1);
		assertFalse(game.controls.get(Enums.ControlName.cnTombsPackPurchaseBuy.value).visuallyDisabled());
		driver.tapControl(Enums.ControlName.cnTombsPackPurchaseBuy);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
		// All five keys are spent: 5 - 5 = 0.
		assertEquals(0, profile.currentKeyCount());
		assertEquals(price, profile.keysSpentByTarget[Enums.CurrencyTarget.ctTombsPack.value].x);
		assertTrue(profile.tombsPacksPurchased[1]);
		assertTrue(game.gameData.tombsMenuPages.get(2).isPurchased);
		// The map's chamber shows the purchase only after some frames.
		driver.frames(30);
		assertTrue(secondPack.isPurchased);
		assertTrue(secondPack.isHighlighted);
		tapChamber(driver, 0, 2);
		assertEquals(Enums.GameMainState.gsTombsSubMenu, game.currentState.mainState);
		assertTrue(game.gameData.tombsMenuPages.get(2).chambers.get(0).isPlayable);

		// A profile saved before the one-time chamber fix keeps its tombs progress through it
		STUserDataManager.chamberGroupResetOneTimeFixedApplied.set(false, true);
		driver.restart();
		assertTrue(STUserDataManager.chamberGroupResetOneTimeFixedApplied.value);
		assertEquals(1, driver.game().profile.levelGroupProgressOfGameModeWithIndex(Enums.GameMode.gmTombs, 0, 0).levelIndex);
	}

	/** A chamber of the pack's page, its level (any ad-hoc mission declined). */
	private static TombsLevelInst openLevel(GameDriver driver, int levelIndex) {
		Game game = driver.game();
		// The page is looked up from the level index, and the chamber is tapped on that page.
		tapChamber(driver, game.gameData.tombsPageOfChamberIndex(levelIndex), levelIndex);
		driver.declineAdHocMission();
		assertEquals(Enums.GameMainState.gsInGame, game.currentState.mainState);
		assertEquals(Enums.GameMode.gmTombs, game.levelInst.gameMode);
		assertEquals(levelIndex, game.levelInst.levelIndex);
		return (TombsLevelInst) game.levelInst;
	}

	/**
	 * A tap on a chamber of a tombs page where the game shows it: the page is drawn from the
	 * game's start position, its middle in the view's middle at 0.
	 */
	private static void tapChamber(GameDriver driver, int pageIndex, int chamberIndex) {
		Game game = driver.game();
		TombsMenuPage page = game.gameData.tombsMenuPages.get(pageIndex);
		// chamberIndex counts across pages, so subtracting the page's first gives the position in
		// its list.
		FloatPoint position = page.chambers.get(chamberIndex - page.chambers.get(0).chamberIndex()).position;
		// Offsets from the start position, centred in the view, divided by drawScale to get layout
		// units.
		float x = (position.x - game.tombsStartPosition.x + (page.viewSize.width - page.size.x) * 0.5f) / page.drawScale;
		float y = (position.y - game.tombsStartPosition.y + (page.viewSize.height - page.size.y) * 0.5f) / page.drawScale;
		driver.tap(x * driver.layoutToScreen(), y * driver.layoutToScreen());
	}

	private static void waitForBallOnPaddle(GameDriver driver, LevelInst level) {
		// Ready only when one ball rests on the paddle of a level in progress.
		assertTrue(driver.framesUntil(() -> level.levelState() == Enums.LevelState.lsInProgress && level.balls().count() == 1 && level.balls().get(0).stickedObject == level.paddle && level.tutorialIteration >= 0.0f, 200));
	}

	/** Releases the ball and drags the paddle away from it until it is lost. */
	private static void loseBall(GameDriver driver, LevelInst level) {
		waitForBallOnPaddle(driver, level);
		driver.tap(540.0f * driver.layoutToScreen(), 1000.0f * driver.layoutToScreen());
		assertNull(level.balls().get(0).stickedObject);
		// The drag goes 350 units toward the farther side of the middle, so the paddle leaves the
		// released ball.
		float away = (level.paddle.position(new FloatPoint()).x < 540.0f ? 350.0f : -350.0f);
		driver.drag(540.0f * driver.layoutToScreen(), 1700.0f * driver.layoutToScreen(), (540.0f + away) * driver.layoutToScreen(), 1700.0f * driver.layoutToScreen(), 3);
		// Stops as soon as the ball is gone or the level or the challenge is decided.
		assertTrue(driver.framesUntil(() -> level.balls().count() == 0 || level.levelResult() != 0 || ((TombsLevelInst) level).challengeResult != 0, 400));
	}

}
