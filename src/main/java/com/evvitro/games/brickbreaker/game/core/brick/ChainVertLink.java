/*
 * Gives vertical chain links their segment geometry: a unit vector along y and the same 90 by 6
 * size as horizontal links.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.util.FloatPoint;

public class ChainVertLink extends BrickLink {
	
	public FloatPoint	getSegmentVector() {
		return P.FloatPointMake_P_N(0.0f, 1.0f);
	}
	
	public FloatPoint	getSegmentSize() {
		return P.FloatPointMake_P_N(90.0f, 6.0f);
	}

}
