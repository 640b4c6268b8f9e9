/*
 * libGDX Vector3 subclass with chainable setters returning STVector3, exact equality checks
 * against three floats or three bytes, and scaling either into a new copy or in place.
 */
package com.evvitro.games.engine.core;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;

public class STVector3 extends Vector3{
	private static final long serialVersionUID = 7685873301129206583L;

	public float[] asArray() {
		return new float[] { x, y, z };
	}

	/**
	 * Compares floats exactly, with no tolerance, and overloads equals rather than overriding
	 * Object.equals.
	 */
	public boolean equals(float sx, float sy, float sz) {
	    return ((this.x == sx && this.y == sy && this.z == sz));
	}

	public boolean equals(float[] values)
	{
	    return (this.equals(values[0], values[1], values[2]));
	}

	/**
	 * Bytes are widened to float before comparing. Only the first three elements are read, so an
	 * array with fewer than three elements throws.
	 */
	public boolean equals(byte[] values)
	{
	    return (this.equals(values[0], values[1], values[2]));
	}


	public STVector3(float ax, float ay, float az)
	{
		super(ax, ay, az);
	}

	public STVector3(STVector3 v)
	{
		super(v);
	}

	public STVector3(STVector2 v)
	{
		super(v.x, v.y, 0);
	}

	public STVector3(Vector3 v)
	{
		super(v);
	}


	@Override
	public STVector3 set(Vector3 v)
	{

		set(v.x, v.y, v.z);
		return this;
	}

	public STVector3 set(float v)
	{
		set(v, v, v);
		return this;
	}

	/**
	 * Keeps the current z.
	 */
	public STVector3 set(Vector2 v)
	{
		set(v.x, v.y, this.z);
		return this;
	}

	/**
	 * Scales a new copy and leaves this vector unchanged; STEntity uses getScale(-1) to get a
	 * negated pivot.
	 */
	public STVector3 getScale(STVector3 scale)
	{
		STVector3 result = new STVector3(this);
		result.scl(scale);

		return result;
	}

	public STVector3 getScale(float scale)
	{
		STVector3 result = new STVector3(this);
		result.scl(scale);

		return result;
	}

	public STVector3 selfSale(STVector3 scale)
	{
		this.scl(scale);
		return this;
	}

	public STVector3 selfScale(float scale)
	{
		this.scl(scale);
		return this;
	}



	/**
	 * Adds x and y only, so z is unchanged.
	 */
	public STVector3 add(STVector2 v2)
	{
		super.add(v2.x, v2.y, 0);

		return this;
	}



	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
