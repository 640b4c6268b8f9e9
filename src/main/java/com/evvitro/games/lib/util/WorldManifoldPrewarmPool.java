/*
 * Pool of WorldManifoldExt objects over a fixed-size array. getNew creates fresh instances.
 * needWarm asks for warming when free drops under 25, when the counter reaches 20, or at counters
 * 2, 5 and 10 under levels l1, l2 and l3.
 */
package com.evvitro.games.lib.util;

import com.evvitro.games.brickbreaker.game.core.WorldManifoldExt;

public class WorldManifoldPrewarmPool extends PrewarmedPool<WorldManifoldExt> {

	public WorldManifoldPrewarmPool(int cnt, String name) {
		super(new WorldManifoldExt[cnt], name);
	}

	@Override
	protected WorldManifoldExt getNew() {
		return new WorldManifoldExt();
	}

	@Override
	boolean needWarm() {
		return (this.free < l3 && this.counter == 10) || (this.free < l2 && this.counter == 5) || (this.free < l1 && this.counter == 2) || (this.free < 25) || (this.counter == 20);
	}
}
