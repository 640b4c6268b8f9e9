package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.engine.app.STApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The app starts into the main menu, keeps the profile it saved, and pauses and resumes through the activity. */
	@Test
	public void startsPausesResumesAndRestoresProfile() {
		GameDriver driver = new GameDriver().start();
		Game game = driver.game();
		assertNotNull(game);
		assertEquals(Enums.GameMainState.gsMainMenu, game.currentState.mainState);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
		driver.frames(10);

		// Pausing the activity marks both the application and the profile paused.
		driver.controller.pause();
		assertTrue(STApplication.instance.paused);
		assertTrue(game.profile.paused);
		driver.controller.resume();
		// The profile's flag is checked only after two frames of the resumed loop.
		driver.frames(2);
		assertFalse(game.profile.paused);

		// Earned gold may complete a mission that pays more: what counts is what the profile holds
		game.profile.goldEarned(1234, Enums.CurrencySource.csLaunchBonus);
		// Read after the grant, because a mission it completes may add more than 1234.
		int gold = game.profile.currentGoldAmount();
		assertTrue(gold >= 1234);
		driver.restart();
		// The restart builds a new Game, whose profile must be loaded from what was saved.
		assertNotSame(game, driver.game());
		assertEquals(Enums.GameMainState.gsMainMenu, driver.game().currentState.mainState);
		assertEquals(gold, driver.game().profile.currentGoldAmount());
	}
}
