/*
 * Gives the engine renderer this game's Application, named by Core.itcPrefix and built on the
 * shared STApplication.context, and a startup benchmark of 60 frames aiming at 60 FPS with a 20
 * FPS floor.
 */
package com.evvitro.games.brickbreaker;

import com.evvitro.games.brickbreaker.game.core.Core;
import com.evvitro.games.engine.app.STApplication;
import com.evvitro.games.engine.app.STApplicationRenderer;

/**
 * The game's GL renderer: creates the Application on the first surface.
 */
public class BrickBreakerRenderer extends STApplicationRenderer {

	@Override
	public STApplication CreateAppliaction() {
		return new Application(Core.itcPrefix, STApplication.context);
	}

	@Override
	public PerformanceAnalyzer getPerformanceAnanalyzer() {
		return new PerformanceAnalyzer(60, 60.0f, 20.0f);
	}

	@Override
	public void onSurfaceCreatedPost() {
	}

	@Override
	public void onSurfaceCreatedFinal() {
	}
}
