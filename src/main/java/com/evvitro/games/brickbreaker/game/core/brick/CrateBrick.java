/*
 * A one-hit-point crate that carries an emitter, index 5, linked to itself as source object while
 * it is intact. When a positive hit lands at 1 hit point, that emitter is swapped for emitter
 * index 4, spawned at the brick's position. Its pickables come from the level's "Crate" factory,
 * with a two-digit relic suffix. loadFromData re-syncs the attached emitter with the restored hit
 * points.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.PickableObjectFactory;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class CrateBrick extends Simple1HPBrick {
    static final NSArray<String> breakSounds = new NSArray<String>(new String[]{"CrateBrick-Destroy"});
    public EmitterInst emitterInst;

    public void postLoad() {
        super.postLoad();
        emitterInst = this.levelInst().particleSystem.addEmitterInstWithEmitter(
            objectTemplate.emitterBundle.emitters.get(5),
            0,
            Util._FloatPointZero,
            true,
            true);
        // The emitter is given a zero position and linked to the brick as its source object.
        emitterInst.sourceObject = this;

    }

    public void destroy() {
        this.levelInst().particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;
        super.destroy();
    }

    public  PickableObjectFactory pickableObjectFactory() {
        return levelInst().pickableObjectFactories.objectForKey("Crate");
    }

    public  String pickableObjectSuffix() {
        // Adds 1 to the level's relic frame index and pads it to two digits: 0 becomes "01", 11
        // becomes "12". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d",this.levelInst().generateRelicFrameIndex()+1);
    }

    public NSArray<String> getBreakSounds() {
        return breakSounds;
    }

    public boolean applyDamage(Damage aDamage, Object sender, Object objectCallback) {
        // Only a positive hit at 1 hit point swaps emitters. Zero-point hits leave the attached
        // emitter in place.
        if (hitPoints == 1 && aDamage.points>0) {
            this.levelInst().particleSystem.removeEmitterInst(emitterInst);
            emitterInst = null;
            // The break emitter is not stored, so this brick never removes it.
            this.levelInst().particleSystem.addEmitterInstWithEmitter(
                objectTemplate.emitterBundle.emitters.get(4),
                0,
                position(P.FP.next()),
                true,
                true);
        }
        return super.applyDamage(aDamage, sender, objectCallback);
    }

    public void loadFromData(NSData aData, IntRef aCurrentByte) {
        super.loadFromData(aData, aCurrentByte);
        // After loading, an emitter exists only at 1 hit point: one is created if missing, and
        // otherwise any existing one is removed.
        if(hitPoints==1) {
            if (emitterInst == null){
                emitterInst = this.levelInst().particleSystem.addEmitterInstWithEmitter(
                    objectTemplate.emitterBundle.emitters.get(5),
                    0,
                    Util._FloatPointZero,
                    true,
                    true);
                emitterInst.sourceObject = this;
            }
        } else {
            if(emitterInst!=null) {
                this.levelInst().particleSystem.removeEmitterInst(emitterInst);
                emitterInst = null;
            }
        }
    }

}
