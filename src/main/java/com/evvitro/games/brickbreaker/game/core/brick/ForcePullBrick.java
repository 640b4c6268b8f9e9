/*
 * Force brick whose vector is the brick's world position minus the ball's position, so the force
 * points from the ball toward the brick.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.brickbreaker.game.core.ball.Ball;
import com.evvitro.games.engine.core.P;

public class ForcePullBrick extends ForceBrick {
	@Override
	public Vector2 getForceVectorForBrick(Ball ball) {
		return worldPosition(P.V2.next()).sub(ball.body.getPosition());
	}
}
