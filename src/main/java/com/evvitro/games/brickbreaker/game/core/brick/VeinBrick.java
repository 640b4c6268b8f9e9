/*
 * A single-hit-point brick that keeps a particle emitter (emitter 4 of its template) at its
 * position while it has exactly one hit point. It removes the emitter when positive damage lands
 * on that last point or when the brick is destroyed. The emitter is kept in a field so that every
 * path adding or removing it sees the current instance, and loading saved data brings the emitter
 * back in line with the restored hit points.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.brickbreaker.game.core.PickableObjectFactory;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterInst;

public class VeinBrick extends Simple1HPBrick {
    public static final NSArray<String> breakSounds = new NSArray<String>(new String[]{
            "VeinBrick-Destroy",
    });

    public EmitterInst emitterInst;

	@Override
	public void postLoad() {
        super.postLoad();
        emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, position( P.FP.next() ), true, true);
    }
    
    @Override
    public void destroy() {
        levelInst().particleSystem.removeEmitterInst(emitterInst);
        emitterInst = null;
        super.destroy();
    }

	@Override
	public PickableObjectFactory pickableObjectFactory() {
		return levelInst().pickableObjectFactories.objectForKey("Vein");
	}
    
    @Override
    public NSArray<String> getBreakSounds(){
    	return breakSounds;
    }
    
    @Override
    public boolean applyDamage(Damage damage, Object payload, Object context) {
    	// The emitter goes before the superclass applies the hit, which is the only time hitPoints
    	// still shows 1. Zero-point damage leaves the emitter in place.
    	if(this.hitPoints == 1 && damage.points > 0) {
    		levelInst().particleSystem.removeEmitterInst(emitterInst);
    		emitterInst = null;
    	}
    	return super.applyDamage(damage, payload, context);
    }
    
	@Override 
	public void loadFromData(NSData data, IntRef position){
		super.loadFromData(data, position);
		// The restored hit points decide the emitter's presence. One is added only if none exists,
		// and it is removed when HP is not 1. Loading onto a live brick therefore never stacks a
		// second emitter.
		if(this.hitPoints == 1 && emitterInst == null) {
			emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(4), 0, position( P.FP.next() ), true, true);
		} else if(this.hitPoints != 1 && emitterInst != null) {
			levelInst().particleSystem.removeEmitterInst(emitterInst);
			emitterInst = null;
		}
	}
}
