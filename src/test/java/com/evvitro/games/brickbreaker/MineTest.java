package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.LevelInstContainer;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.core.VirtualGameObject;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.brickbreaker.game.core.mine.MineTrain;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.core.M;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MineTest {

	/**
	 * The mine is locked until the profile unlocks it. A run opens with the grinder going down
	 * 13 m, which banks a grinder stop; a sideways paddle drag leaves it, an upward swipe stops
	 * the grinder. The run ends with its last ball lost and records its depth; a later run, with
	 * gold for it, is revived once and ends when the next revive costs too much. In the main menu
	 * the depth reward is not claimable short of 100 m, and the mine gold is collected, full at
	 * first and again once time has passed. A run left with a train on its rails comes back with
	 * it at the next start.
	 */
	@Test
	public void mineRunGrinderStopAndMineGold() {
		final GameDriver driver = new GameDriver().start();
		final Game game = driver.game();
		final Profile profile = game.profile;

		// Before the unlock, the mine only shows a popup and starts no level.
		driver.tapControl(Enums.ControlName.cnMainMenuPlayMine);
		assertEquals(Enums.GameSubState.gssPopupMessage, game.currentState.subState);
		assertNull(game.levelInst);
		driver.tapControl(Enums.ControlName.cnPopupMessageContinue);

		// As a saved profile has it after campaign level 10
		driver.onGLThread(new Runnable() {
			public void run() {
				profile.gameModeUnlocked[Enums.GameMode.gmMine.value] = true;
			}
		});
		MineLevelInst mine = playMine(driver);
		// A mine run has difficulty -1 and level index 0, the keys its statistics are read under
		// below.
		assertEquals(-1, mine.difficulty);
		assertEquals(0, mine.levelIndex);
		assertEquals(0, mine.depth());

		// The grinder's first run goes down and banks a stop, and the tutorial asks for a swipe
		final MineLevelInst firstRun = mine;
		// Both must hold: the stop is banked and the level is back in progress. 600 frames is 12 s
		// at 20 ms a frame.
		assertTrue(driver.framesUntil(() -> firstRun.grinderStopCount == 1 && firstRun.levelState() == Enums.LevelState.lsInProgress, 600));
		assertEquals(13, mine.depth());
		assertEquals(Enums.LevelTutorialStep.tsMineGrinderStop, mine.tutorialStep);

		// A sideways drag only moves the paddle; it must neither spend the banked stop nor stop
		// the grinder.
		driver.drag(200, 1500, 900, 1500, 5);
		assertEquals(1, mine.grinderStopCount);
		assertEquals(Enums.MineLevelState.mlsInProgress, mine.levelSubState);

		// An upward swipe spends the banked stop, so the count goes back to 0 and the times
		// stopped goes to 1.
		driver.drag(540, 1500, 540, 800, 5);
		assertEquals(0, mine.grinderStopCount);
		assertEquals(Enums.MineLevelState.mlsLevelIsStopped, mine.levelSubState);
		assertEquals(Enums.LevelTutorialStep.tsNone, mine.tutorialStep);
		assertEquals(1, mine.grinderStopTimes);

		// The ball is released and lost: the run ends with its depth on the profile
		driver.tap(540, 1000);
		// 6000 frames (two minutes) lets the ball be lost in play; any sub state other than none
		// ends the wait, and the next line requires it to be the finish.
		assertTrue(driver.framesUntil(() -> game.currentState.subState != Enums.GameSubState.gssNone, 6000));
		assertEquals(Enums.GameSubState.gssLevelFinished, game.currentState.subState);
		assertTrue(mine.depth() >= 13);
		// Best depth and grinder stops are read under (-1, -1); times played is read under (-1,
		// 0).
		assertEquals(mine.depth(), profile.levelStatisticsOfGameMode(Enums.GameMode.gmMine, -1, -1).bestMineDepth);
		assertEquals(1, profile.levelStatisticsOfGameMode(Enums.GameMode.gmMine, -1, -1).mineGrinderStopTimes);
		assertEquals(1, profile.levelStatisticsOfGameMode(Enums.GameMode.gmMine, -1, 0).timesPlayed);
		final int firstDepth = mine.depth();
		// Skip, then Continue, is the way back to the main menu.
		driver.tapControl(Enums.ControlName.cnLevelFinishedSkip);
		driver.tapControl(Enums.ControlName.cnLevelFinishedContinue);
		assertEquals(Enums.GameMainState.gsMainMenu, game.currentState.mainState);
		assertNull(game.levelInst);

		// A second run, with 3000 gold earned: its lost ball is revived for 2500, the next
		// revive would cost 5000
		driver.onGLThread(new Runnable() {
			public void run() {
				// 3000 pays the first revive at 2500 and leaves 500, short of the 5000 the second
				// would cost.
				profile.goldEarned(3000, Enums.CurrencySource.csMission);
			}
		});
		mine = playMine(driver);
		// The first loss offers a revive, which is bought. The second is too dear and ends the
		// run, as checked after the loop.
		for (int revives = 0; revives < 2; revives++) {
			final MineLevelInst run = mine;
			assertTrue(driver.framesUntil(() -> run.levelState() == Enums.LevelState.lsInProgress, 600));
			driver.tap(540, 1000);
			loseBall(driver, mine);
			assertTrue(driver.framesUntil(() -> game.currentState.subState != Enums.GameSubState.gssNone, 600));
			if (revives == 0) {
				assertEquals(Enums.GameSubState.gssLevelRevive, game.currentState.subState);
				driver.tapControl(Enums.ControlName.cnLevelReviveBuy);
				assertEquals(2500, profile.goldSpentByTarget[Enums.CurrencyTarget.ctLevelRevive.value].x);
				assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
			}
		}
		assertEquals(Enums.GameSubState.gssLevelFinished, game.currentState.subState);
		// The best depth is the higher of the two runs, whichever came first.
		assertEquals(M.MAX(mine.depth(), firstDepth), profile.levelStatisticsOfGameMode(Enums.GameMode.gmMine, -1, -1).bestMineDepth);
		assertEquals(2, profile.levelStatisticsOfGameMode(Enums.GameMode.gmMine, -1, 0).timesPlayed);
		driver.tapControl(Enums.ControlName.cnLevelFinishedSkip);
		driver.tapControl(Enums.ControlName.cnLevelFinishedContinue);

		// The first depth reward needs 100 m
		driver.tapControl(Enums.ControlName.cnMainMenuMineDepthReward);
		assertEquals(Enums.GameSubState.gssGameModeRewardInfo, game.currentState.subState);
		// Neither run needs to reach 100 m, so Claim all stays disabled and nothing is claimed.
		assertFalse(game.controls.get(Enums.ControlName.cnGameModeRewardInfoClaimAll.value).enabled());
		driver.tapControl(Enums.ControlName.cnGameModeRewardInfoBack);
		assertEquals(0, profile.mineDepthRewardsClaimed);

		// The wagon starts full; once collected it fills again over 12 hours
		assertEquals(100, profile.currentMineGoldAmount());
		int gold = GameDriver.goldBesidesMissions(profile);
		driver.tapControl(Enums.ControlName.cnMainMenuCollectMineGold);
		assertEquals(gold + 100, GameDriver.goldBesidesMissions(profile));
		assertEquals(0, profile.currentMineGoldAmount());
		driver.onGLThread(new Runnable() {
			public void run() {
				// Moving the last collect back 3 hours is a quarter of the 12 hours to fill: 100 /
				// 4 = 25.
				profile.lastMineGoldCollect -= 3 * 3600.0;
			}
		});
		assertEquals(25, profile.currentMineGoldAmount());
		driver.tapControl(Enums.ControlName.cnMainMenuCollectMineGold);
		assertEquals(gold + 125, GameDriver.goldBesidesMissions(profile));
		// Both collects are counted under the mine gold source: 100 + 25 = 125.
		assertEquals(125, profile.goldEarnedBySource[Enums.CurrencySource.csMineGold.value].x);
		assertEquals(0, profile.currentMineGoldAmount());

		// A run left by the OS with a train on its rails comes back paused, train and all
		final MineLevelInst trainRun = playMine(driver);
		driver.onGLThread(new Runnable() {
			public void run() {
				// With no distance left to the next rail stripe, the wait below can find a train
				// within 600 frames.
				trainRun.nextRailStripeDistance = 0;
			}
		});
		assertTrue(driver.framesUntil(() -> train(trainRun) != null, 600));
		MineTrain train = train(trainRun);
		// Pausing writes the run into profile.savedLevelInst; its length is read before the
		// restart replaces the game.
		driver.controller.pause();
		int savedLength = game.profile.savedLevelInst.levelData.length();
		driver.restart();
		// The first word of the state is main state/sub state.
		assertEquals("gsInGame/gssLevelPaused", driver.state().split(" ")[0]);
		MineLevelInst resumed = (MineLevelInst) driver.game().levelInst;
		assertEquals(train.direction, train(resumed).direction);
		assertEquals(train.wagons.count(), train(resumed).wagons.count());
		// Saving the resumed run must write as many characters as were saved before it.
		assertEquals(savedLength, new LevelInstContainer().initFromLevelInst(resumed).levelData.length());
	}

	/**
	 * Returns the first train among the run's virtual objects, or null while there is none.
	 */
	private static MineTrain train(MineLevelInst mine) {
		for (VirtualGameObject object : mine.virtualGameObjects) {
			if (object instanceof MineTrain) {
				return (MineTrain) object;
			}
		}
		return null;
	}

	/** The released ball is lost, as when it falls past the paddle. */
	private static void loseBall(GameDriver driver, final MineLevelInst mine) {
		assertEquals(1, mine.balls().count());
		driver.onGLThread(new Runnable() {
			public void run() {
				// Runs on the GL thread so the ball ends between frames, not in the middle of one.
				mine.balls().get(0).detonate();
			}
		});
	}

	/** Taps the mine in the main menu, declining a mission it may offer first. */
	private static MineLevelInst playMine(GameDriver driver) {
		driver.tapControl(Enums.ControlName.cnMainMenuPlayMine);
		driver.declineAdHocMission();
		assertEquals(Enums.GameMainState.gsInGame, driver.game().currentState.mainState);
		assertEquals(Enums.GameMode.gmMine, driver.game().levelInst.gameMode);
		return (MineLevelInst) driver.game().levelInst;
	}
}
