/*
 * Links the engine's GL surface to this game: createRenderer hands it a new BrickBreakerRenderer,
 * which in turn builds the Application.
 */
package com.evvitro.games.brickbreaker;

import android.content.Context;

import com.evvitro.games.engine.app.STApplicationRenderer;
import com.evvitro.games.engine.app.STApplicationSurface;

/**
 * The game's GL surface, rendered by a BrickBreakerRenderer.
 */
public class BrickBreakerSurface extends STApplicationSurface {

	public BrickBreakerSurface(Context context) {
		super(context);
	}

	@Override
	public STApplicationRenderer createRenderer() {
		return new BrickBreakerRenderer();
	}
}
