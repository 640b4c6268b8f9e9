/*
 * A one-hit-point glass brick that takes 1000 damage points from any contact with a
 * DamagingObject, using that object's damage source, type and chain index.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.evvitro.games.brickbreaker.game.core.CollidingObject;
import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.DamagingObject;
import com.evvitro.games.lib.interop.NSArray;

public class GlassBrick extends Simple1HPBrick {
    static final NSArray<String> breakSounds = NSArray.fromArray(new String[]{"GlassBrick-Destroy"});

    public NSArray<String> getBreakSounds() {
        return breakSounds;
    }

    public boolean collision(CollidingObject aCollidingObject, Contact collision) {
        if (aCollidingObject instanceof DamagingObject) {
            DamagingObject damagingObject = (DamagingObject)aCollidingObject;
            // 1000 points are applied whatever damage the object itself would deal.
            this.applyDamage(Damage.newWithPoints(1000, damagingObject.damageSource(), damagingObject.damageType(), damagingObject.damageChainIndex(), null, Vector2.Zero), aCollidingObject, null);
            // Returns false after a damaging contact and true for any other contact.
            return false;
        }
        return true;
    }

}
