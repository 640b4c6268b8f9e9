/*
 * Holds an icon index and a text whose width is measured once, with the base font at scale 1.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.brickbreaker.game.core.GameData;
import com.evvitro.games.engine.core.P;

public class Message {
	public int iconIndex;
	public String text;
	public float textWidth;
	public Message() {
		
	}
	
	public Message initWithIconIndex(int _iconIndex, String _text) {
		iconIndex = _iconIndex;
		text = _text;
		
		return this;
	}
	
	public void update() {
		// Zero means the text has not been measured yet.
		if (textWidth == 0.0f) {
			textWidth = GameData.sharedGameData().baseFont.textExtents(P.FP.next(), text, 1.0f, 0.0f).x;
		}
	}
}
