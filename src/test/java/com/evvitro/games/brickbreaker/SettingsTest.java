package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.game.Control;
import com.evvitro.games.brickbreaker.game.game.Game;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.sound.AL;
import com.evvitro.games.lib.sound.ALSource;
import com.evvitro.games.lib.sound.AVSoundController;
import com.evvitro.games.lib.sound.Sound;
import com.evvitro.games.lib.sound.SoundController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * The music volume (a slider dragged past its end) and paddle speed set on the settings sliders reach the music player and the
	 * level's paddle; a level plays its sounds until sound is turned off in its pause menu, then
	 * none; after a restart the settings are still set and the next level is silent and has the
	 * paddle speed.
	 */
	@Test
	public void soundOffSilencesLevelAndSettingsSurviveRestart() {
		// Sound starts on; the test later shows that turning it off persists across a restart.
		GameDriver driver = new GameDriver().start();
		Game game = driver.game();
		assertTrue(game.soundToggle);

		driver.tapControl(Enums.ControlName.cnMainMenuSettings);
		assertEquals(Enums.GameSubState.gssSettings, game.currentState.subState);
		// Dragged past its left end, the music slider holds 0
		slide(driver, Enums.ControlName.cnSettingsMusicVolume, -0.3f);
		slide(driver, Enums.ControlName.cnSettingsPaddleSpeed, 0.8f);
		assertEquals(0.0f, AVSoundController.sharedSoundController().musicVolume, 0.0f);
		driver.tapControl(Enums.ControlName.cnSettingsBack);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);

		// With sound on, releasing the ball plays a sound
		driver.enterFirstCampaignLevel();
		driver.frames(60);
		// Each sound's last play time. A change in any entry means some sound started after this
		// snapshot.
		double[] before = lastPlayTimes(game);
		driver.tap(540, 1000);
		assertTrue(driver.framesUntil(() -> !Arrays.equals(before, lastPlayTimes(driver.game())), 100));

		// Sound off in the pause menu: the running level stays silent
		driver.tapControl(Enums.ControlName.cnInGamePause);
		assertEquals(Enums.GameSubState.gssLevelPaused, game.currentState.subState);
		driver.tapControl(Enums.ControlName.cnLevelPausedSoundToggle);
		assertFalse(game.soundToggle);
		assertFalse(SoundController.sharedSoundController().isSoundOn);
		// The settings menu's toggle shows the off frame (1), though sound was turned off from the
		// pause menu.
		assertEquals(1, game.controls.get(Enums.ControlName.cnSettingsSoundToggle.value).iconFrameOffset);
		driver.tapControl(Enums.ControlName.cnLevelPausedResume);
		assertEquals(Enums.GameSubState.gssNone, game.currentState.subState);
		assertSilentFor(driver, 100);
		// The level is still running with balls, so the silence is not because play has stopped.
		assertTrue(game.levelInst.balls().count() > 0);

		driver.tapControl(Enums.ControlName.cnInGamePause);
		driver.tapControl(Enums.ControlName.cnLevelPausedExit);
		assertEquals(Enums.GameMainState.gsCampaignSubMenu, game.currentState.mainState);

		driver.restart();
		// The restart builds a new Game, so the local must be re-read or the asserts would check
		// the old one.
		game = driver.game();
		assertFalse(game.soundToggle);
		assertFalse(SoundController.sharedSoundController().isSoundOn);
		assertEquals(0.0f, AVSoundController.sharedSoundController().musicVolume, 0.0f);
		assertEquals(1, game.controls.get(Enums.ControlName.cnSettingsSoundToggle.value).iconFrameOffset);

		// 100 px of drag at speed 0.8 moves the paddle 100 * (1 + 0.6 * 0.8) * 0.005 units
		driver.enterFirstCampaignLevel();
		driver.frames(60);
		float paddleStart = game.levelInst.paddle.translatedPosition;
		driver.drag(540, 1500, 640, 1500, 5);
		// 100 * 1.48 * 0.005 = 0.74 units, within 0.01.
		assertEquals(100.0f * 1.48f * 0.005f, game.levelInst.paddle.translatedPosition - paddleStart, 0.01f);
		driver.tap(540, 1000);
		assertSilentFor(driver, 100);
	}

	/** Drags across a slider control from its middle to the given fraction of its width (outside it below 0 or above 1). */
	private static void slide(GameDriver driver, Enums.ControlName name, float value) {
		Control control = driver.game().controls.get(name.value);
		CGRect rect = control.rect();
		float s = driver.layoutToScreen();
		float y = (rect.origin.y + rect.size.height * 0.5f) * s;
		// Both ends are in layout units, scaled to screen pixels. The drag starts at the slider's
		// middle and ends at origin + value * width.
		driver.drag((rect.origin.x + rect.size.width * 0.5f) * s, y, (rect.origin.x + rect.size.width * value) * s, y, 4);
	}

	private static double[] lastPlayTimes(Game game) {
		// Entries follow the iteration order, so two snapshots compare sound by sound.
		double[] times = new double[game.gameData.sounds.sounds.count()];
		int i = 0;
		for (Sound sound : game.gameData.sounds.sounds) {
			times[i++] = sound.lastPlayTime;
		}
		return times;
	}

	/** Frame by frame, no sound starts and no source plays. */
	private static void assertSilentFor(GameDriver driver, int frames) {
		double[] before = lastPlayTimes(driver.game());
		for (int i = 0; i < frames; i++) {
			driver.frames(1);
			// Checked on every frame, not only at the end, so a sound that starts and ends inside
			// the window still fails the test.
			assertEquals(0, SoundController.sharedSoundController().playingSourceCount());
			for (ALSource source : AL.sources) {
				assertTrue(source == null || source.getState() != AL.ALenum.AL_LOOPING);
			}
		}
		// An exact comparison: any new play time, however close to the old one, counts.
		assertArrayEquals(before, lastPlayTimes(driver.game()), 0.0);
	}
}
