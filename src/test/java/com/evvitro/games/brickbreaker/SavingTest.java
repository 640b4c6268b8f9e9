package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.GameObject;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.LevelInstContainer;
import com.evvitro.games.brickbreaker.game.core.brick.BreakableBrick;
import com.evvitro.games.brickbreaker.game.core.collectable.Collectable;
import com.evvitro.games.brickbreaker.game.core.collectable.GoldCollectable;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.lib.interop.NSUbiquitousKeyValueStore;
import com.evvitro.games.lib.util.FloatPoint;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SavingTest {

	/**
	 * A level left mid-play by the OS comes back at the next start, paused, with its bricks, the
	 * pieces they dropped, its ball and its paddle's fading slow effect where they were, plays on
	 * to its end, and the gold it handed out stays in the profile across the next restart; then the profile goes to the cloud and to another install.
	 * One launch (the game keeps state in statics), restarted as a device would.
	 */
	@Test
	public void levelResumedProfileKeptAndMergedThroughTheCloud() throws Exception {
		GameDriver driver = new GameDriver().start();
		driver.enterFirstCampaignLevel();
		driver.frames(100);
		LevelInst level = driver.game().levelInst;
		// Release the ball and play until the first brick breaks; a gold piece drops as from a brick
		driver.tap(540, 1000);
		assertTrue(driver.framesUntil(() -> level.bricksDestroyed >= 1, 600));
		// The piece goes through createdGameObjects, so frames must pass before it counts among
		// gameObjects.
		driver.onGLThread(() -> level.createdGameObjects.addObject(new GoldCollectable().initOnTheFlyAt(new FloatPoint(540, 300), level.scenes.objectTemplates.get("Collectable-Gold"), level, "")));
		driver.frames(5);
		assertTrue(droppedPieces(level) >= 1);
		// The paddle's slow effect is fading out
		driver.onGLThread(() -> level.paddle.applySlowForTime(0.1f));
		// Slow time is over but intensity is still above 0, so the saved value is one caught
		// mid-fade.
		assertTrue(driver.framesUntil(() -> level.paddle.slowTimeLeft == 0 && level.paddle.slowIntensity > 0, 100));
		float slow = level.paddle.slowIntensity;
		int bricks = level.bricksDestroyed;
		int left = activeBricks(level);
		int pieces = droppedPieces(level);
		FloatPoint ball = level.balls().get(0).position(new FloatPoint());
		assertTrue(left > 0);

		// Pausing writes the level into profile.savedLevelInst.
		driver.controller.pause();
		assertEquals(Enums.GameSubState.gssLevelPaused, driver.game().currentState.subState);
		LevelInstContainer saved = driver.game().profile.savedLevelInst;
		assertNotNull(saved);
		int savedLength = saved.levelData.length();

		driver.restart();
		Game game = driver.game();
		assertEquals("gsInGame/gssLevelPaused", driver.state().split(" ")[0]);
		LevelInst resumed = game.levelInst;
		// The restart rebuilds the level from the saved data as a new instance.
		assertNotSame(level, resumed);
		assertEquals(bricks, resumed.bricksDestroyed);
		assertEquals(left, activeBricks(resumed));
		assertEquals(pieces, droppedPieces(resumed));
		assertEquals(1, resumed.balls().count());
		// Positions may differ by up to 0.5 px; the slow intensity below must match exactly.
		assertEquals(ball.x, resumed.balls().get(0).position(new FloatPoint()).x, 0.5f);
		assertEquals(ball.y, resumed.balls().get(0).position(new FloatPoint()).y, 0.5f);
		assertEquals(slow, resumed.paddle.slowIntensity, 0);
		// Loading uses up the saved copy.
		assertNull(game.profile.savedLevelInst);
		// Saving the loaded level writes as many bytes as it read
		assertEquals(savedLength, new LevelInstContainer().initFromLevelInst(resumed).levelData.length());

		// It plays on from there to its end
		driver.tapControl(Enums.ControlName.cnLevelPausedResume);
		// 1000 frames is 20 s to clear the rest of the bricks.
		assertTrue(driver.framesUntil(() -> game.currentState.subState == Enums.GameSubState.gssLevelFinished, 1000));
		assertEquals(0, activeBricks(resumed));
		assertTrue(game.profile.currentGoldAmount() > 0);
		int gold = game.profile.currentGoldAmount();
		int played = game.profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, -1, -1).timesPlayed;

		// A finished level is not kept; the profile is
		driver.restart();
		assertEquals(Enums.GameMainState.gsMainMenu, driver.game().currentState.mainState);
		assertNull(driver.game().levelInst);
		assertEquals(gold, driver.game().profile.currentGoldAmount());
		assertEquals(played, driver.game().profile.levelStatisticsOfGameMode(Enums.GameMode.gmCampaign, -1, -1).timesPlayed);
		// The resumed level counts as one play, not two.
		assertEquals(1, played);

		cloudProfileIsOfferedToAndMergedIntoAnotherInstall(driver);
	}

	/**
	 * One install keeps its profile in the Play Games saved game; another install of the same
	 * player is offered it when signing in and, taking it, gets both profiles merged as Profile's
	 * cloud rules decide (each counter at the higher of the two), which then goes back up.
	 */
	private static void cloudProfileIsOfferedToAndMergedIntoAnotherInstall(GameDriver driver) throws Exception {
		Game game = driver.game();
		String installA = STMainActivity.appInstanceId;
		// A is given values B will not reach: 5000 earned and upgrade level 2. The merge then
		// shows which side each value came from.
		game.profile.goldEarned(5000, Enums.CurrencySource.csLaunchBonus);
		game.profile.upgrades.currentUpgradeLevels[Enums.UpgradeType.utGeneralLaunchBonusGold.value] = 2;
		game.profile.saveToKVStoreAsWell(false);
		int earnedA = game.profile.goldEarned;
		int spentA = game.profile.goldSpent;

		// Signed in by itself at the start, the cloud save waits for the person's word
		assertTrue(STMainActivity.instance.isSignedIn());
		// -1 means the person has not yet chosen whether to use the cloud save.
		assertEquals(-1, STUserDataManager.useCloudSave.value);
		driver.tapControl(Enums.ControlName.cnMainMenuSettings);
		driver.tapControl(Enums.ControlName.cnSettingsGCLog);
		driver.frames(2);
		assertEquals(Enums.GameSubState.gssConfirmation, game.currentState.subState);
		driver.tapControl(Enums.ControlName.cnConfirmationOk);
		assertEquals(Enums.GameSubState.gssSettings, game.currentState.subState);
		// Waits until the sync has finished and the saved game can be read.
		assertTrue(syncs(driver, () -> !NSUbiquitousKeyValueStore.syncing && cloudDescription(driver) != null));
		// The saved game's description names the install that wrote it, followed by ":true".
		assertEquals(installA + ":true", cloudDescription(driver));
		// The same button signs out, and in again without asking a second time
		driver.tapControl(Enums.ControlName.cnSettingsGCLog);
		driver.frames(2);
		assertFalse(STMainActivity.instance.isSignedIn());
		// The icon frame is 1 while signed out and 0 while signed in.
		assertEquals(1, game.controls.get(Enums.ControlName.cnSettingsGCLog.value).iconFrameOffset);
		driver.tapControl(Enums.ControlName.cnSettingsGCLog);
		driver.frames(2);
		assertTrue(STMainActivity.instance.isSignedIn());
		assertEquals(Enums.GameSubState.gssSettings, game.currentState.subState);
		assertEquals(0, game.controls.get(Enums.ControlName.cnSettingsGCLog.value).iconFrameOffset);

		// Another install of the same player: nothing of A's on the device but the saved game
		driver.controller.pause().stop().destroy();
		STUserDataManager.resetAll();
		NSUbiquitousKeyValueStore.defaultStore().reset();
		NSUbiquitousKeyValueStore.lastResolvedCloudDesc = "";
		driver.activity.getSharedPreferences("AppInstance", 0).edit().putString("appInstanceId", "installB").commit();
		driver.start();
		game = driver.game();
		assertEquals("installB", STMainActivity.appInstanceId);
		assertEquals(0, game.profile.upgrades.currentUpgradeLevels[Enums.UpgradeType.utGeneralLaunchBonusGold.value]);
		// B earns less than A but spends more: 300 earned, 100 spent.
		game.profile.goldEarned(300, Enums.CurrencySource.csLaunchBonus);
		game.profile.goldSpent(100, Enums.CurrencyTarget.ctUpgrade);
		game.profile.saveToKVStoreAsWell(false);

		driver.tapControl(Enums.ControlName.cnMainMenuSettings);
		driver.tapControl(Enums.ControlName.cnSettingsGCLog);
		driver.frames(2);
		assertEquals(Enums.GameSubState.gssConfirmation, game.currentState.subState);
		driver.tapControl(Enums.ControlName.cnConfirmationOk);
		final Game gameB = game;
		assertTrue(syncs(driver, () -> gameB.profile.goldEarned > 300 && !NSUbiquitousKeyValueStore.syncing));
		// Earned from A (higher), spent from B (higher); A's upgrade level
		assertTrue(earnedA > 300 && spentA < 100);
		assertEquals(earnedA, game.profile.goldEarned);
		assertEquals(100, game.profile.goldSpent);
		// 5000+ earned minus the 100 spent.
		assertEquals(earnedA - 100, game.profile.currentGoldAmount());
		assertEquals(2, game.profile.upgrades.currentUpgradeLevels[Enums.UpgradeType.utGeneralLaunchBonusGold.value]);
		// B was ahead in what it spent, so the merged profile goes back up as B's
		assertTrue(syncs(driver, () -> ("installB:true").equals(cloudDescription(driver))));
	}

	/**
	 * Runs frames until the condition holds: the sync works on a background thread and writes the
	 * preferences to disk, so this waits in real time too (at most a minute).
	 */
	private static boolean syncs(GameDriver driver, java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The deadline is in real time, and the 20 ms sleeps let the background sync move on
		// between frames.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			driver.frames(1);
			Thread.sleep(20);
		}
		return true;
	}

	private static String cloudDescription(GameDriver driver) {
		try {
			// The saved game is opened without being created, so a missing one, like any failure,
			// gives null and the wait keeps polling.
			Snapshot snapshot = Tasks.await(Games.getSnapshotsClient(driver.activity, STMainActivity.instance.googleSignInAccount).open("ancient_bricks_main_save", false)).getData();
			return snapshot.getMetadata().getDescription();
		} catch (Exception e) {
			return null;
		}
	}

	private static int activeBricks(LevelInst level) {
		int count = 0;
		for (GameObject object : level.gameObjects) {
			// Only breakable bricks still reactive count as left.
			if (object instanceof BreakableBrick && object.isReactive()) {
				count++;
			}
		}
		return count;
	}

	/** The pieces dropped during play (saved with the class and template they are made again from). */
	private static int droppedPieces(LevelInst level) {
		int count = 0;
		for (GameObject object : level.gameObjects) {
			// Dropped pieces are the collectables saved as dynamic objects.
			if (object instanceof Collectable && object.saveType() == Enums.SaveType.stDynamic) {
				count++;
			}
		}
		return count;
	}

}
