package com.evvitro.games.brickbreaker;

import android.app.AlertDialog;
import android.widget.TextView;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.user.STUserDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

	/**
	 * Mine gold collected from the main menu reports the gold accumulated to Play Games, and the
	 * achievements button lists it: complete ones unlocked, the rest in steps of 100. Signed out,
	 * reports are dropped, and the button signs in before showing the list.
	 */
	@Test
	public void goldCollectedIsListedOnAchievementsScreen() {
		final GameDriver driver = new GameDriver().start();
		final Game game = driver.game();
		assertTrue(driver.activity.isSignedIn());
		// Missions count as done but are unpaid, so no mission reward changes the gold counted
		// below.
		driver.missionsDoneUnpaid();
		// As after campaign level 10, with 49,900 gold earned so far; the mine's wagon is full (100 gold)
		driver.onGLThread(new Runnable() {
			public void run() {
				game.profile.gameModeUnlocked[Enums.GameMode.gmMine.value] = true;
				// With 49,900 earned, collecting the wagon's 100 brings the total to exactly
				// 50,000.
				game.profile.goldEarned = 49900;
			}
		});
		driver.frames(2);
		assertEquals(100, game.profile.currentMineGoldAmount());

		driver.tapControl(Enums.ControlName.cnMainMenuCollectMineGold);
		assertEquals(50000, game.profile.goldEarned);
		driver.tapControl(Enums.ControlName.cnMainMenuAchievements);
		String listed = "AncientBricks_AccumulateGold_1: unlocked\nAncientBricks_AccumulateGold_2: 50 steps\n"
				+ "AncientBricks_AccumulateGold_3: 20 steps\nAncientBricks_AccumulateGold_4: 10 steps";
		assertEquals(listed, shownMessage());

		// Signed out: 200,000 more gold is not reported; the button signs in again and lists the same
		driver.activity.googleSignInAccount = null;
		// Auto sign-in is off, so signing in again can only come from the achievements button.
		STUserDataManager.autoSignIn.set(false, true);
		driver.onGLThread(new Runnable() {
			public void run() {
				game.profile.goldEarned(200000, Enums.CurrencySource.csMission);
			}
		});
		driver.frames(2);
		driver.tapControl(Enums.ControlName.cnMainMenuAchievements);
		assertTrue(driver.activity.isSignedIn());
		assertTrue(STUserDataManager.autoSignIn.value);
		// The list is unchanged because the 200,000 earned while signed out was never reported.
		assertEquals(listed, shownMessage());

	}

	private static String shownMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}
}
