/*
 * A one-hit-point brick that drops pickups from the level's "Inventory" factory and carries a
 * particle emitter (emitter 4 of its template) at its position. The emitter is removed on a
 * damaging hit at one hit point, on destroy, and after loading any state where hitPoints is not 1.
 * Loading with hitPoints 1 re-creates the emitter if it is missing.
 */
package com.evvitro.games.brickbreaker.game.core;

import com.evvitro.games.brickbreaker.game.core.brick.Simple1HPBrick;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.FloatPoint;

public class InventoryBrick extends Simple1HPBrick {

    static NSArray<String> breakSounds = new NSArray<String>("CrateBrick-Destroy");

    public EmitterInst emitterInst;

    @Override
    public void postLoad() {
        super.postLoad();
        emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, position(new FloatPoint()), true, true);
    }


    @Override
    public void destroy() {
        levelInst().particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;
        super.destroy();
    }

    @Override
    public PickableObjectFactory pickableObjectFactory() {
        return levelInst().pickableObjectFactories.objectForKey("Inventory");
    }

    @Override
    public NSArray<String> getBreakSounds() {
        return breakSounds;
    }

    @Override
    public boolean applyDamage(Damage damage, Object ob1, Object ob2) {
        // Any positive damage at one hit point drops the emitter before the base class applies the
        // damage.
        if( hitPoints == 1 && damage.points > 0 ) {
            levelInst().particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
        }
        return super.applyDamage(damage, ob1, ob2);
    }

    @Override
    public void loadFromData(final NSData data, final IntRef offset) {
        super.loadFromData(data, offset);
        // Keeps the emitter in step with the restored hit points.
        if( hitPoints == 1 ) {
            if( emitterInst == null ) {
                emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, position(new FloatPoint()), true, true);
            }
        } else {
            if( emitterInst != null ) {
                levelInst().particleSystem.removeEmitterInst(emitterInst);
                emitterInst = null;
            }
        }
    }
}
