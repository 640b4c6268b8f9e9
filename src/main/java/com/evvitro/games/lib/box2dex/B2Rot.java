/*
 * Stores a rotation as its sine and cosine, which can be turned back into an angle with atan2 or
 * into the rotated x and y unit axes.
 */
package com.evvitro.games.lib.box2dex;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.engine.core.M;

public class B2Rot {
	float s,c;
	
	public static B2Rot b2Rot(float angle) {
		return new B2Rot(angle);
	}
	/**
	 * Leaves s and c at 0, which is no rotation at all until Set or SetIdentity runs.
	 */
	public B2Rot() {
		super();
	}
	public B2Rot(float angle) {
		super();
		this.s = M.sinf(angle);
		this.c = M.cosf(angle);
	}
	
	void Set(float angle)
	{
		s = M.sinf(angle);
		c = M.cosf(angle);
	}


	void SetIdentity()
	{
		s = 0.0f;
		c = 1.0f;
	}

	float GetAngle()
	{
		return MathUtils.atan2(s, c);
	}
	
	Vector2 GetXAxis()
	{
		return new Vector2(c, s);
	}

	/**
	 * Returns the x axis turned a further quarter turn.
	 */
	Vector2 GetYAxis()
	{
		return new Vector2(-s, c);
	}

}
