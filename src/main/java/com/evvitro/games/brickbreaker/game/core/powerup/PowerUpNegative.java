/*
 * Base for negative power-ups that steer sideways toward the paddle while falling, whenever the
 * level's force coefficient is positive. The base iteration runs first, so steering applies only
 * to an object still in csFalling after it.
 */
package com.evvitro.games.brickbreaker.game.core.powerup;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.Enums;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

public class PowerUpNegative  extends PowerUp
{
    static FloatPoint tmpFP1 = new FloatPoint();
    @Override
    public boolean iterateByDelta(float delta) 
    {
        boolean result = super.iterateByDelta(delta);

        if (this.state == Enums.CollectableState.csFalling && this.levelInst().powerUpForceEffectCoefficient > 0)
        {
            Vector2 pos = this.worldPosition(P.V2.next()).scl(200f);
            // Steering works only while the pixel y is below the level offset plus 1610.
            if (pos.y < this.levelInst().levelOffset + 1530f + 80f)
            {
                float dx = this.levelInst().paddle.position(PowerUpNegative.tmpFP1).x - pos.x;
                float currentSpeed = this.body().getLinearVelocity().x/0.005f;
                // The target speed in pixels per second is the paddle offset divided by
                // extensionRange, clamped to -1..1, times 202.5 × coefficient. With coefficient 1,
                // range 100 and a 50 px offset, the target is 101.25, and one 1/60 s step can
                // change speed by up to 13.5. Vertical speed stays 675 px/s.
                float absMx = 202.50002f*this.levelInst().getPowerUpForceEffectCoefficient();
                float newSpeed = Util.ensureRange(dx/this.levelInst().paddle.extensionRange, -1f, 1f) * absMx;

                if (newSpeed != currentSpeed)
                {
                    newSpeed = Util.approach(currentSpeed, newSpeed, 4f*absMx*this.levelInst().getPowerUpForceEffectCoefficient()*delta);
                    this.body().setLinearVelocity(P.V2.next(newSpeed*0.005f, 3.375f));
                    this.emitterInst.velocity.set(newSpeed*0.125f, 84.375f);
                }
            }
        }
        return result;
    }
}
