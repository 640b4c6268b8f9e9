/*
 * libGDX Vector2 subclass whose setters and arithmetic return STVector2 for chaining, with
 * conversions to and from android.graphics.Point and CGPoint.
 */
package com.evvitro.games.engine.core;

import android.graphics.Point;

import com.badlogic.gdx.math.Vector2;
import com.evvitro.games.lib.interop.CGPoint;

public class STVector2 extends Vector2 {

	private static final long serialVersionUID = -6747819363734948663L;

	public CGPoint asCGPoint() {
		return new CGPoint(this.x, this.y);
	}

	public STVector2()
	{
		super();
	}

	public STVector2(float ax, float ay)
	{
		super(ax, ay);
	}

	public STVector2(Vector2 v)
	{
		super(v);
	}

	@Override
	public STVector2 sub(Vector2 v)
	{
		sub(v.x, v.y);
		return this;
	}

	public STVector2 sub(Point v)
	{
		sub(v.x, v.y);
		return this;
	}

	public STVector2 projectionMax()
	{
		// Keeps only the axis with the larger magnitude, and a tie zeroes x: (3,-5) becomes (0,-5)
		// and (2,2) becomes (2,0).
		if(Math.abs(x) > Math.abs(y)) y = 0;
		else                          x = 0;

		return this;
	}

	public Point asNewIntPoint()
	{
		// Gives the sign of each component: (3,-0.5) becomes (1,-1). A zero component gives 0/0,
		// which is NaN, and casting NaN to int yields 0.
		return new Point((int) (x / Math.abs(x)), (int) (y / Math.abs(y)) );
	}

	public STVector2 set(STVector2 v)
	{
		this.x = v.x;
		this.y = v.y;

		return this;
	}

	public STVector2 set(Point v)
	{
		this.x = v.x;
		this.y = v.y;

		return this;
	}

	@Override
	public STVector2 set(float ax, float ay)
	{
		this.x = ax;
		this.y = ay;

		return this;
	}

	/**
	 * Allocates a new vector and leaves this one unchanged.
	 */
	public STVector2 AddAsNew(Vector2 v)
	{
		return new STVector2(this.x + v.x, this.y + v.y);
	}


	@Override
	public STVector2 scl(float scale)
	{
		super.scl(scale);

		return this;
	}

	@Override
	public STVector2 add(float x, float y)
	{
		super.add(x, y);
		return this;
	}

    /**
     * Shared mutable instances, so changing them changes them for every user.
     */
    public static STVector2 zero = new STVector2(0, 0);
    public static STVector2 one = new STVector2(1, 1);
}
