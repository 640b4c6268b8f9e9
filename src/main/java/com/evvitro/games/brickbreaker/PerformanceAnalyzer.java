package com.evvitro.games.brickbreaker;

import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.engine.core.STSystem;
import com.evvitro.games.engine.user.STUserDataManager;
import com.evvitro.games.engine.utils.STPerformanceAnalyser;

/**
 * Startup benchmark: draws the renderer's performance test a fixed number of frames, then stores
 * the result and loads the application's resources.
 */
public class PerformanceAnalyzer extends STPerformanceAnalyser {

	public PerformanceAnalyzer(int pMaxCount, float pTargetFPS, float pMinFPS) {
		super(pMaxCount, pTargetFPS, pMinFPS);
	}

	@Override
	public void initTest() {
	}

	@Override
	public boolean preDraw() {
		// Always true, so the test is drawn on every frame of the benchmark.
		return true;
	}

	@Override
	public void drawTest() {
		STApplicationRenderer.performanceTest.run();
	}

	@Override
	public void onFinish() {
		// Both the raw and the clamped result are kept; only the clamped one is stored in user
		// data.
		STSystem.performanceTestResultClamp = resultClamp;
		STSystem.performanceTestResultRaw = resultRaw;
		STUserDataManager.PerformanceValue.set(resultClamp, false);
		STUserDataManager.IsPerformanceTested.set(true, true);

		// Resources load only here, after the result has been stored.
		STApplication.instance.__loadResources();
	}
}
