/*
 * A floating message that keeps the base fade-and-rise animation but redraws its text in the bonus
 * font at scale 0.875.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.brickbreaker.game.core.GameData;
import com.evvitro.games.lib.util.FloatPoint;

public class BonusIndicator extends FloatingMessage {
	@Override
	public BonusIndicator initAt(FloatPoint _position, String _text, float delay) {
		super.initAt(_position, _text, delay);
		setFont(GameData.sharedGameData().bonusFont, 0.875f);
		return this;
	}
}
