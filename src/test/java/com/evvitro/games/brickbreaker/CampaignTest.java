package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.brickbreaker.game.core.LevelGroupProgress;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.mission.MissionReward;
import com.evvitro.games.brickbreaker.game.core.ui.CampaignMenuPage;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.lib.util.FloatPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/**
 * The campaign from the main menu through the map to its first level, played through the level's
 * own touch path: won, and lost, revived for gold, paused, restarted and left.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

	/**
	 * One launch: the first level is won (its ball with the lightning effect), the second lost, revived for gold, lost again and
	 * failed, then restarted, paused, resumed, restarted from the pause menu and left.
	 */
	@Test
	public void campaignLevelsWonLostRevivedPausedRestartedAndLeft() {
		GameDriver driver = new GameDriver().start();
		Game game = driver.game();
		// Gold is counted without mission payouts, since a random daily mission may complete
		// during play.
		int gold = GameDriver.goldBesidesMissions(game.profile);
		LevelGroupProgress group = game.profile.levelGroupProgressOfGameModeWithIndex(Enums.GameMode.gmCampaign, 0, 0);

		// Main menu, the first pack's chamber on the map, its first level
		driver.tapControl(Enums.ControlName.cnMainMenuPlayCampaign);
		assertEquals(Enums.GameMainState.gsCampaignMenu, game.currentState.mainState);
		driver.tapChamber(game.gameData.campaignMenuPages.get(0), 1);
		assertEquals(Enums.GameMainState.gsCampaignSubMenu, game.currentState.mainState);
		// Page 1 is the first pack's own page of levels, opened by its chamber on page 0.
		openLevel(driver, 0);
		LevelInst level = game.levelInst;
		assertSame(game, level.delegate);

		// The paddle follows the ball by drags and angles it at the bricks left; the ball has the
		// ball-lightning power-up's effect, whose hops end when no brick is left in range
		releaseBall(driver);
		assertTrue(level.isStarted);
		final Ball ball = level.balls().get(0);
		// The effect is applied on the GL thread, where the frames change the level.
		driver.onGLThread(() -> ball.applyDestructionEffect(Enums.BallDestructionEffectType.deLightning, 60.0f, false));
		boolean hopped = false;
		// Capped at 3000 frames, so a level that never ends fails the test instead of hanging it.
		for (int i = 0; i < 3000 && game.currentState.subState == Enums.GameSubState.gssNone; i++) {
			driver.steerPaddle(level);
			hopped |= level.lightnings.count() > 0;
		}
		assertTrue(hopped);
		assertEquals(Enums.GameSubState.gssLevelFinished, game.currentState.subState);
		assertEquals(1, level.levelResult());

		// The level's gold (times 1 on the first difficulty) and its one-level group's reward
		assertEquals(group.levelCount, group.levelIndex);
		// The group has one level, so its 75 gold is paid when that level is finished.
		assertEquals(75, group.rewardGoldAmount);
		assertEquals(gold + level.goldEarned + group.rewardGoldAmount, GameDriver.goldBesidesMissions(game.profile));
		assertEquals(1, game.profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, 0, 0).timesPlayed);
		assertTrue(game.profile.isLevelInstFinished);

		// A tap skips the count; Continue goes back to the map, where the next chamber opens
		assertFalse(game.controls.get(Enums.ControlName.cnLevelFinishedContinue.value).visible);
		driver.tapControl(Enums.ControlName.cnLevelFinishedSkip);
		assertTrue(game.controls.get(Enums.ControlName.cnLevelFinishedContinue.value).visible);
		driver.tapControl(Enums.ControlName.cnLevelFinishedContinue);
		assertEquals(Enums.GameMainState.gsCampaignSubMenu, game.currentState.mainState);
		assertNull(game.profile.levelInst);
		CampaignMenuPage page = game.gameData.campaignMenuPages.get(1);
		assertTrue(page.chambers.get(1).isPlayable);
		assertTrue(page.chambers.get(1).isHighlighted);
		assertFalse(page.chambers.get(0).isHighlighted);

		// The next level: its balls lost, it offers a revive for gold
		game.profile.goldEarned(5000, Enums.CurrencySource.csLaunchBonus);
		gold = GameDriver.goldBesidesMissions(game.profile);
		openLevel(driver, 1);
		level = game.levelInst;
		int balls = level.ballCount;
		// Every ball is lost, one after another, to reach the revive offer.
		for (int i = 0; i < balls; i++) {
			loseBall(driver, level);
		}
		assertTrue(driver.framesUntil(() -> driver.game().currentState.subState == Enums.GameSubState.gssLevelRevive, 300));
		assertEquals(-1, level.levelResult());

		// Its shop button opens the shop over it, which goes back to it
		driver.tapControl(Enums.ControlName.cnLevelReviveShop);
		assertEquals(Enums.GameSubState.gssShop, game.currentState.subState);
		driver.tapControl(Enums.ControlName.cnShopBack);
		assertEquals(Enums.GameSubState.gssLevelRevive, game.currentState.subState);

		// Revived for gold: the first revive costs (difficulty + 1) * 1000, the next one 1000 more
		assertEquals(1000, game.profile.costOfRevive());
		driver.tapControl(Enums.ControlName.cnLevelReviveBuy);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
		assertEquals(gold - 1000, GameDriver.goldBesidesMissions(game.profile));
		assertEquals(1, game.profile.revivesBoughtForGold);
		assertEquals(2000, game.profile.costOfRevive());
		// A result of 0 means the level is in play again.
		assertEquals(0, level.levelResult());

		// The revived ball is lost too; without a revive the level fails and its group starts again
		loseBall(driver, level);
		assertTrue(driver.framesUntil(() -> driver.game().currentState.subState == Enums.GameSubState.gssLevelRevive, 300));
		int goldBeforeFailing = GameDriver.goldBesidesMissions(game.profile);
		driver.tapControl(Enums.ControlName.cnLevelReviveCancel);
		assertEquals(Enums.GameSubState.gssLevelFailed, game.currentState.subState);
		// A failed level still pays the gold it earned before failing.
		assertEquals(goldBeforeFailing + level.goldEarned, GameDriver.goldBesidesMissions(game.profile));
		group = game.profile.levelGroupProgressOfGameModeWithIndex(Enums.GameMode.gmCampaign, 0, 1);
		assertEquals(0, group.levelIndex);
		assertEquals(1, group.timesReset);
		assertEquals(0, game.profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, 0, 1).timesPlayed);
		driver.tapControl(Enums.ControlName.cnLevelFailedSkip);
		driver.tapControl(Enums.ControlName.cnLevelFailedRestart);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
		// Restart reuses the same LevelInst with one ball fewer left and its gold reset to 0.
		assertSame(level, game.levelInst);
		assertEquals(balls - 1, level.ballsLeft);
		assertEquals(0, level.goldEarned);

		// Paused, the level stands still; resumed, it goes on
		releaseBall(driver);
		driver.frames(5);
		driver.tapControl(Enums.ControlName.cnInGamePause);
		assertEquals(Enums.GameSubState.gssLevelPaused, game.currentState.subState);
		float pausedY = level.balls().get(0).position(new FloatPoint()).y;
		driver.frames(10);
		assertEquals(pausedY, level.balls().get(0).position(new FloatPoint()).y, 0.001f);
		driver.tapControl(Enums.ControlName.cnLevelPausedResume);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
		driver.frames(5);
		// With a tolerance, the ball must have moved more than 0.001 while resumed.
		assertNotEquals(pausedY, level.balls().get(0).position(new FloatPoint()).y, 0.001f);

		// Restarted from the pause menu, the ball waits on the paddle again
		driver.tapControl(Enums.ControlName.cnInGamePause);
		driver.tapControl(Enums.ControlName.cnLevelPausedRestart);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
		assertFalse(level.isStarted);
		releaseBall(driver);

		// Left from the pause menu, a started level counts as failed
		driver.tapControl(Enums.ControlName.cnInGamePause);
		driver.tapControl(Enums.ControlName.cnLevelPausedExit);
		assertEquals(Enums.GameMainState.gsCampaignSubMenu, game.currentState.mainState);
		assertNull(game.profile.levelInst);
		// Reset twice: once for the failure above and once for leaving.
		assertEquals(2, group.timesReset);

		// From the main menu, a random replay of a played level: its gold counts a mission reward's
		// multiplier, the reward has one level less, and the finished group is left as it is
		driver.tapControl(Enums.ControlName.cnCampaignSubMenuBack);
		assertEquals(Enums.GameMainState.gsCampaignMenu, game.currentState.mainState);
		driver.tapControl(Enums.ControlName.cnCampaignMenuBack);
		assertEquals(Enums.GameMainState.gsMainMenu, game.currentState.mainState);
		assertTrue(game.controls.get(Enums.ControlName.cnMainMenuRandomNormalLevel.value).visible);
		// The test takes these arguments as a ×2 gold multiplier that lasts 3 levels, so one level
		// leaves durationLeft at 2.
		MissionReward reward = new MissionReward().initWithType(Enums.MissionRewardType.mrtGoldMultiplierLevelBased, 2, 3);
		game.profile.missionManager.rewardsActive.addObject(reward);
		gold = GameDriver.goldBesidesMissions(game.profile);
		driver.tapControl(Enums.ControlName.cnMainMenuRandomNormalLevel);
		level = game.levelInst;
		// The random replay picks level 0, the only level finished so far.
		assertEquals(0, level.levelIndex);
		assertTrue(level.randomStarted);
		releaseBall(driver);
		for (int i = 0; i < 3000 && game.currentState.subState == Enums.GameSubState.gssNone; i++) {
			driver.steerPaddle(level);
		}
		assertEquals(Enums.GameSubState.gssLevelFinished, game.currentState.subState);
		// Only the level's own gold is doubled; the group was already finished, so no group reward
		// is paid.
		assertEquals(gold + level.goldEarned * 2, GameDriver.goldBesidesMissions(game.profile));
		assertEquals(2, reward.durationLeft);
		assertEquals(2, game.profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, 0, 0).timesPlayed);
		group = game.profile.levelGroupProgressOfGameModeWithIndex(Enums.GameMode.gmCampaign, 0, 0);
		assertEquals(group.levelCount, group.levelIndex);
		assertEquals(0, group.timesReset);
		driver.tapControl(Enums.ControlName.cnLevelFinishedSkip);
		driver.tapControl(Enums.ControlName.cnLevelFinishedContinue);
		assertEquals(Enums.GameMainState.gsMainMenu, game.currentState.mainState);
		driver.frames(5);
	}

	/** A chamber of the first pack's page, its level (any ad-hoc mission declined). */
	private static void openLevel(GameDriver driver, int levelIndex) {
		Game game = driver.game();
		driver.tapChamber(game.gameData.campaignMenuPages.get(1), levelIndex);
		driver.declineAdHocMission();
		assertEquals(Enums.GameMainState.gsInGame, game.currentState.mainState);
		assertEquals(levelIndex, game.levelInst.levelIndex);
	}

	/** Once the ball waits on the paddle, a tap on the level releases it. */
	private static void releaseBall(GameDriver driver) {
		LevelInst level = driver.game().levelInst;
		// The level gets up to 200 frames to put a single ball on the paddle.
		assertTrue(driver.framesUntil(() -> level.levelState() == Enums.LevelState.lsInProgress && level.balls().count() == 1 && level.balls().get(0).stickedObject == level.paddle, 200));
		// Layout (540, 1000) scaled to screen pixels is mid-width on the 1080-wide layout.
		driver.tap(540.0f * driver.layoutToScreen(), 1000.0f * driver.layoutToScreen());
		assertNull(level.balls().get(0).stickedObject);
	}

	/** Releases the ball and drags the paddle away from it until it is lost. */
	private static void loseBall(GameDriver driver, LevelInst level) {
		int ballsLeft = level.ballsLeft;
		releaseBall(driver);
		// The paddle is moved 350 toward the middle side, away from where it was, so it misses the
		// ball.
		float away = (level.paddle.position(new FloatPoint()).x < 540.0f ? 350.0f : -350.0f);
		driver.drag(540.0f * driver.layoutToScreen(), 1700.0f * driver.layoutToScreen(), (540.0f + away) * driver.layoutToScreen(), 1700.0f * driver.layoutToScreen(), 3);
		// The ball counts as lost on any of three signs: no ball left, ballsLeft dropped, or a
		// result set.
		assertTrue(driver.framesUntil(() -> level.balls().count() == 0 || level.ballsLeft < ballsLeft || level.levelResult() != 0, 400));
	}


}
