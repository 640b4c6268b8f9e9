/*
 * Counts a crystal on the level when an iteration begins in csPickedUp, and names its own pick-up
 * sound.
 */
package com.evvitro.games.brickbreaker.game.core.collectable;

import com.evvitro.games.Enums;

public class CrystalCollectable extends Collectable {
	
	@Override
	public boolean iterateByDelta(float delta) {
		if(state == Enums.CollectableState.csPickedUp) {
			levelInst().crystalsPickedUp++;
		}
		return super.iterateByDelta(delta);
	}

	@Override
	public String getPickUpSound() { return "CrystalCollectable-Collect"; }
	
}
