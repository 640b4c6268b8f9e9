/*
 * A one-hit-point gold brick whose only behaviour of its own is taking its pickables from the
 * level's "Gold" factory. Every other override here passes straight to Simple1HPBrick.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.PickableObjectFactory;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

public class GoldBrick extends Simple1HPBrick {
    public void postLoad() {
        super.postLoad();
    }

    public void destroy() {
        super.destroy();
    }

    public PickableObjectFactory pickableObjectFactory() {
        // A null result is possible if the level defines no "Gold" entry.
        return levelInst().pickableObjectFactories.objectForKey("Gold");
    }

    public boolean applyDamage(Damage aDamage, Object sender, Object objectCallback) {
        if (this.hitPoints == 1 && aDamage.points>0) {

        }
        return super.applyDamage(aDamage, sender, objectCallback);
    }
    public void loadFromData(NSData aData, IntRef ptr) {
        super.loadFromData(aData, ptr);
    }

}
