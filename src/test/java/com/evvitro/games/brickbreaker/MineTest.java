package com.evvitro.games.brickbreaker;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.Profile;
import com.evvitro.games.brickbreaker.game.core.mine.MineLevelInst;
import com.evvitro.games.brickbreaker.game.game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MineTest {
	@Test
	public void explore() {
		final GameDriver driver = new GameDriver().start();
		final Game game = driver.game();
		final Profile profile = game.profile;
		driver.onGLThread(new Runnable() {
			public void run() {
				profile.gameModeUnlocked[Enums.GameMode.gmMine.value] = true;
			}
		});
		driver.frames(2);
		driver.tapControl(Enums.ControlName.cnMainMenuPlayMine);
		System.out.println("HK state " + driver.state() + " adhoc " + profile.missionManager.adHocMission);
		if (game.currentState.subState == Enums.GameSubState.gssAdHocMission) driver.tapControl(Enums.ControlName.cnAdHocMissionReject);
		System.out.println("HK state " + driver.state());
		MineLevelInst mine = (MineLevelInst) game.levelInst;
		System.out.println("HK view same " + (mine.viewController.view == com.evvitro.games.brickbreaker.interop.GameViewController.getGameViewController().view) + " tut " + mine.tutorialStep);
		for (int i = 0; i < 10; i++) {
			driver.frames(50);
			System.out.println("HK f" + (i * 50) + " " + driver.state() + " off " + mine.levelOffset + " depth " + mine.depth() + " sub " + mine.levelSubState + " speed " + mine.levelMovementSpeed() + " coef " + mine.levelMovementSpeedCoefficient() + " balls " + mine.balls().count() + " stops " + mine.grinderStopCount + " area " + mine.targetBrickAreaBelowTopChain + "/" + mine.grinderStopBrickArea);
			if (i == 2) driver.tap(540, 1000);
		}
		long t = System.currentTimeMillis();
		int n = 0;
		while (game.levelInst != null && game.currentState.subState == Enums.GameSubState.gssNone && n < 6000) {
			driver.frames(100); n += 100;
			System.out.println("HK f" + n + " " + driver.state() + " depth " + mine.depth() + " sub " + mine.levelSubState + " balls " + mine.balls().count() + " stops " + mine.grinderStopCount + " area " + mine.targetBrickAreaBelowTopChain);
		}
		System.out.println("HK ms " + (System.currentTimeMillis() - t) + " " + driver.state() + " best " + profile.levelStatisticsOfGameMode(Enums.GameMode.gmMine, -1, -1).bestMineDepth);
	}
}
