package com.evvitro.games.lib.glutil;

import com.evvitro.games.lib.util.FloatPoint;

/**
 * A 2D placement: scale, then rotation (radians), then translation by position (see
 * GLUtil.GLKMatrix4MakeSimpleTransformation). Holds its own points, so values are copied in.
 */
public class SimpleTransformation
{
	public FloatPoint position;
	public FloatPoint scale;
	public float rotation;

	/**
	 * The identity: position (0,0), scale (1,1), rotation 0.
	 */
	public SimpleTransformation()
	{
		this.position = new FloatPoint(0.0f, 0.0f);
		this.scale = new FloatPoint(1.0f, 1.0f);
		this.rotation = 0.0f;
	}

	public SimpleTransformation(FloatPoint position, FloatPoint scale, float rotation)
	{
		// Copied, so later changes to the caller's points do not move this transformation.
		this.position = new FloatPoint(position);
		this.scale = new FloatPoint(scale);
		this.rotation = rotation;
	}

	/**
	 * Copies the values of other into this one and returns this.
	 */
	public SimpleTransformation set(SimpleTransformation other)
	{
		// Sets the existing points in place, so references to position or scale stay valid.
		position.set(other.position);
		scale.set(other.scale);
		rotation = other.rotation;
		return this;
	}
}
