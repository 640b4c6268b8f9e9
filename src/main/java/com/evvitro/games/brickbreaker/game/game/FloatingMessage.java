/*
 * Draws text that fades in, drifts upward at 40 units per second and fades out over 3.5 seconds
 * after an optional delay. initAt stores the position and the text, then measures them with the
 * base font. setFont can be called again to change font and scale; it recomputes the offset that
 * keeps the text on screen, so the text must already be set.
 */
package com.evvitro.games.brickbreaker.game.game;

import com.evvitro.games.brickbreaker.game.core.GameData;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.texture.TextureFont;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.UsageTracker;
import com.evvitro.games.lib.util.Util;

public class FloatingMessage implements OverlayAnimation {
	public String text;
	public FloatPoint position;
	public FloatPoint offset;
	public TextureFont font;
	public float scale;
	float iteration;
	
	//TMP variables
	static FloatColor tmp1FC = new FloatColor();
	
	/**
	 * Counts instances only when usage collection is on, and is created on the first construction.
	 */
	static UsageTracker usageTracker;
	public FloatingMessage() {
		super();
		position = P.floatPointPWP.next();
		offset = P.floatPointPWP.next();
		if (STAppConfig.COLLECT_USAGE) {
			if (usageTracker == null) {
				usageTracker = new UsageTracker("FloatingMessage");
			}
			usageTracker.registerNew();
		}	
	}
	
	public FloatingMessage initAt(FloatPoint pos, String _text) {
		return initAt(pos, _text, 0.0f);
	}
	
	public FloatingMessage initAt(FloatPoint pos, String _text, float delay) {
		
		position.set(pos);
		text = _text;
		// A negative start holds back drawing for delay seconds, so the total lifetime is delay
		// plus 3.5.
		iteration = -delay;
		
		setFont(GameData.sharedGameData().baseFont, 0.8f);
		
		return this;
	}
	
	public void setFont(TextureFont _font, float _scale) {
		font = _font;
		scale = _scale;
		offset.set(font.textExtents(P.FP.next(), text, scale, 0.0f));
		// The offset is how far the centre must shift so the text stays at least 10 units from
		// each side, at least 150 from y = 0 and at least 10 from the far edge. For example, a
		// 200-wide text at x = 50 gets offset.x = 60.
		offset.x = Util.ensureRange(position.x, offset.x * 0.5f + 10.0f, Game.game().viewSize.width - 10.0f - offset.x * 0.5f) - position.x;
		offset.y = Util.ensureRange(position.y, offset.y * 0.5f + 150.0f, Game.game().viewSize.height - 10.0f - offset.y * 0.5f) - position.y;
	}
	
	@Override
	public boolean iterateByDelta(float delta) {
		return ((iteration += delta) >= 3.5f);
	}

	@Override
	public void drawWithMatrix(GLKMatrix4 baseM, FloatColor globalColor) {
		if (iteration > 0.0f) {
			// Sine fade-in over 0.375 s, full alpha until 2.5 s, then a cosine fade that reaches
			// zero at 3.5 s, when iterateByDelta reports done.
			GLUtil.sharedUtil().bindFloatColor(tmp1FC.set(globalColor), iteration < 0.375f ? M.sinf(iteration / 0.375f * 1.5707964f) : (iteration > 2.5f ? M.cosf((iteration - 2.5f) * 1.5707964f) : 1.0f)); //Alpha fades off at beginning and end of animation
			font.drawText(text, Util.FloatPointMake(P.FP_fontDraw_1, position.x + offset.x, position.y + offset.y - iteration * 40.0f), scale, Util.HorzAlignment.haCenter, Util.VertAlignment.vaCenter, 0.0f, baseM);
		}
	}
	
	@Override
	public boolean isBelowParticles() {
		return false;
	}

	@Override
	public boolean isOnSubMenu() {
		return false;
	}

}
