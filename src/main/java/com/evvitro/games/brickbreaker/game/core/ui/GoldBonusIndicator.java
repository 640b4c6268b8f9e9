/*
 * Floating "+N" text that rises from a point and fades, finishing once 2.5 seconds have
 * accumulated. initAt stores y with levelOffset subtracted, and drawing adds the current
 * levelOffset back, so the text follows level scrolling. Elapsed time and the text are serialized,
 * but randomSpeed is not.
 */
package com.evvitro.games.brickbreaker.game.core.ui;

import com.evvitro.games.brickbreaker.game.core.LevelInst;
import com.evvitro.games.brickbreaker.game.core.VirtualGameObject;
import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.NSData;
import com.evvitro.games.lib.interop.NSMutableData;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.Util;

import java.util.Locale;

public class GoldBonusIndicator extends VirtualGameObject {
	float randomSpeed;
	String valueText;
	float iteration;
	public GoldBonusIndicator() {
		super();
		// randomFloat times 20 is added to a base of 40 to give each indicator its own rise speed.
		this.randomSpeed = Util.randomFloat()*20f;
	}
    public GoldBonusIndicator initAt(FloatPoint position, int value, LevelInst levelInst) {
        super.initAt(Util.FloatPointMakePool(position.x, position.y-levelInst.levelOffset), levelInst);
        this.valueText = String.format(Locale.US, "+%d", value);
        return this;
    }

	@Override
	public boolean iterateByDelta(float delta) {
		// Accumulates elapsed time and returns true once the total reaches 2.5.
		return (iteration+=delta)>=2.5f;
	}
	
	/**
	 * Alpha is sin(t/0.375·π/2) up to 0.375 s, then 1 up to 1.5 s, then cos((t-1.5)·π/2), which
	 * reaches 0 at 2.5 s; at t = 2.0 it is cos(π/4) ≈ 0.71.
	 */
	@Override
	public void drawWithMatrix(GLKMatrix4 matrix) {
            // fade in, hold, then fade out (quarter-wave sine / cosine)
            levelInst.glUtil.bindFloatColor(levelInst.globalTint, iteration<0.375f ? M.sinf(iteration/0.375f*1.5707964f) : (iteration>1.5f ? M.cosf((iteration-1.5f)*1.5707964f) : 1f));
            levelInst.gameData.bonusFont.drawText(valueText, Util.FloatPointMakePool(position.x, position.y+levelInst.levelOffset-iteration*(randomSpeed+40f)), 0.875f, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0f, matrix);		
	}

	@Override
	public void loadFromData(NSData data, IntRef position) {
		// Fields are read in the same order saveToData writes them: the base data, then the text,
		// then the elapsed time.
		super.loadFromData(data, position);
		this.valueText = data.getStringAtIndex(position);
		this.iteration = data.getBytes(iteration, position);
	}
	
	@Override
	public void saveToData(NSMutableData data) {
		super.saveToData(data);
		data.appendString(valueText);
		data.appendBytes(iteration);
	}	
	
}
