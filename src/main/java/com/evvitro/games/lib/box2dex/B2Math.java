/*
 * Static 2D vector helpers: dot product, distance, squared distance, and rotation of a vector by a
 * stored sine and cosine pair.
 */
package com.evvitro.games.lib.box2dex;

import com.badlogic.gdx.math.Vector2;

public class B2Math {

	public static float b2Dot(Vector2 a, Vector2 b)
	{
	   return a.x*b.x + a.y*b.y;
	}

	public static float b2Distance(Vector2 a, Vector2 b)
	{
		return a.dst(b);
	}
	
	/**
	 * One scratch vector reused by every call, so b2DistanceSquared allocates nothing.
	 */
	static Vector2 tmpV2_b2DistanceSquared = new Vector2();
	public static float b2DistanceSquared(Vector2 a, Vector2 b)
	{
	      Vector2 c = tmpV2_b2DistanceSquared.set(a).sub(b);
	      return b2Dot(c, c);
	}

	/**
	 * Writes into vPooled and returns it; with s=1, c=0 the vector (1,0) becomes (0,1), a quarter
	 * turn.
	 */
	public static Vector2 b2Mul(Vector2 vPooled, B2Rot A, Vector2 v){
		return vPooled.set(A.c * v.x - A.s * v.y, A.s * v.x + A.c * v.y);
	}
}
