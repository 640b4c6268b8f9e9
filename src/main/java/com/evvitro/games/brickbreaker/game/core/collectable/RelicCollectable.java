/*
 * A collectable that carries a particle emitter (emitter 1 of its template), drawn in the pickup's
 * own translated, scaled but unrotated frame before the sprite. Its gold value rises by 10 once
 * the increased-relic-value tablet is acquired. When picked up, it adds its current frame to the
 * level's relicsPickedUp, and destroy removes its emitter before releasing the body.
 */
package com.evvitro.games.brickbreaker.game.core.collectable;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.particles.EmitterInst;
import com.evvitro.games.lib.util.Util;

public class RelicCollectable extends Collectable {
	public EmitterInst emitterInst;
	
	@Override
	public RelicCollectable initFromData(NSData data, IntRef position, LevelInst level) {
		super.initFromData(data, position, level);
		
		// The emitter sits at the origin because drawWithMatrix draws it with the pickup's own
		// matrix.
		emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(1), 0, Util.FloatPointZeroNew(), true, true);
		return this;
	}
	
	@Override
	public void postLoad() {
		super.postLoad();
		emitterInst = levelInst().particleSystem.addEmitterInstWithEmitter(objectTemplate.emitterBundle.emitters.get(1), 0, Util.FloatPointZeroNew(), true, true);
	}
	
	@Override
	public void destroy() {
		levelInst().particleSystem.removeEmitterInst(emitterInst);
		super.destroy();
	}
	
	@Override
    public int getGoldValue() {
        // For example, a base value of 5 becomes 15 with the tablet. paddleCollision's ×5
        // multiplier then applies on top, giving 75.
        return super.getGoldValue() + ((levelInst().profile.upgrades.isTabletAcquired(Enums.TabletType.ttIncreasedRelicValue)) ? 10 : 0);
    }

	@Override
	public boolean iterateByDelta(float delta) {
		if(state == Enums.CollectableState.csPickedUp) {
			levelInst().relicsPickedUp.addObject(frameGroupInst.currentFrame);
		}
		return super.iterateByDelta(delta);
	}
	
	public static GLKMatrix4 tmpM = new GLKMatrix4();
	
	@Override
	public void drawWithMatrix(GLKMatrix4 matrix) {
		tmpM.set(matrix);
		
		// Applies the matrix without rotation, so the emitter does not spin with the body.
		super.applyMatrix(tmpM, false);
		
		this.emitterInst.drawUsingAddWithMatrix(tmpM, levelInst().globalTint);
		levelInst().glUtil.bindFloatColor(levelInst().globalTint);
		// The superclass applies its own matrix, with rotation, from the untouched input matrix.
		super.drawWithMatrix(matrix);
	}
	
	@Override
	public String getPickUpSound() { return "RelicCollectable-Collect"; }
	
}
