/*
 * Force brick whose vector is the ball's position minus the brick's world position, so the force
 * points away from the brick toward the ball.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.P;

public class ForcePushBrick extends ForceBrick {
	@Override
	public Vector2 getForceVectorForBrick(Ball ball) {
		return P.V2.next(ball.body.getPosition()).sub(worldPosition(P.V2.next()));
	}
}
