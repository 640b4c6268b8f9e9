/*
 * A one-hit-point brick that, on a positive hit while still at 1 hit point, calls brickWasHit on
 * every linked BrickLink before the normal damage is applied.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.brickbreaker.game.core.Damage;
import com.evvitro.games.lib.scene.SceneObjectLink;

public class ChainBrick extends Simple1HPBrick {

	@Override
	public boolean applyDamage(Damage d, Object sender, Object arg) {
		if (hitPoints == 1 && d.points > 0) {
			for (SceneObjectLink sol : objectLinks()) {
				// Each object link is cast to BrickLink, so any other link type raises a
				// ClassCastException.
				BrickLink link = (BrickLink)sol;
				link.brickWasHit();
			}
		}
		return super.applyDamage(d, sender, arg);
	}
	
}
