/*
 * Parses a flat list of strings into a split position plus, for each split brick, a template name
 * and an offset. initFromTemplateVariation fills all three fields and returns this, so it can be
 * chained after construction; dealloc passes the offset array to F.free.
 */
package com.evvitro.games.brickbreaker.game.core.brick;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.NSArray;
import com.evvitro.games.lib.interop.NSMutableArray;

public class BrickSplitVariation {
	public Vector2 position = P.vector2PWP.next();
	public NSMutableArray<String> brickTemplates;
	public Vector2[] brickOffsets;
	
	public BrickSplitVariation initFromTemplateVariation(NSArray<String> params) {
		
		// Entries are read as triples, and the first triple is a header (position x, position y
		// and a third value that is never read). Nine entries give 2 bricks: templates at 3 and 6,
		// offsets at 4–5 and 7–8. A tenth entry is dropped by the integer division.
		int brickCount = (params.count()/3) - 1;
		
		// Only the header position is scaled by 0.005, so "200" becomes 1.0; the brick offsets
		// below are stored as parsed.
		position.set(Float.parseFloat(params.get(0)) * 0.005f, Float.parseFloat(params.get(1)) * 0.005f);
		
		brickTemplates = new NSMutableArray<String>().initWithCapacity(brickCount);
		
		brickOffsets = F.newArray(new Vector2[brickCount]);
		
		for (int i = 0; i < brickCount; ++i) {
			brickTemplates.addObject(params.get(3 + 3*i));
			brickOffsets[i] = new Vector2(Float.parseFloat(params.get(4 + 3*i)), Float.parseFloat(params.get(5 + 3*i)));
		}
		
		return this;
	}
	
	public void dealloc() {
		F.free(brickOffsets);
	}

}
