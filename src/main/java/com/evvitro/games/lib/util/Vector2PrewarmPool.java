/*
 * Pool of libGDX Vector2 objects over a fixed-size array. next(x, y) takes a pooled vector and
 * sets its coordinates. needWarm asks for warming when free drops under 25, when the counter
 * reaches 10, or at counters 1, 3 and 5 under levels l1, l2 and l3.
 */
package com.evvitro.games.lib.util;

import com.badlogic.gdx.math.Vector2;

public class Vector2PrewarmPool extends PrewarmedPool<Vector2> {

	public Vector2PrewarmPool(int cnt, String name) {
		super(new Vector2[cnt], name);
	}

	@Override
	protected Vector2 getNew() {
		return new Vector2();
	}

	public Vector2 next(float x, float y) {
		Vector2 v = next();
		v.set(x, y);
		return v;
	}

	@Override
	boolean needWarm() {
		return (this.free < l3 && this.counter == 5) || (this.free < l2 && this.counter == 3) || (this.free < l1 && this.counter == 1) || (this.free < 25) || (this.counter == 10);
	}
}
