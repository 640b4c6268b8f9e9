package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Matrix4;

/**
 * GLKit's 4x4 matrix: a libGDX Matrix4 (column-major val[16], starts as identity). set and mul
 * return this typed as GLKMatrix4 so calls can be chained.
 */
public class GLKMatrix4 extends Matrix4 {
	public GLKMatrix4() {
		super();
	}

	/**
	 * values are column-major and copied.
	 */
	public GLKMatrix4(float[] values) {
		super(values);
	}

	public static GLKMatrix4 createIdentity() {
		return new GLKMatrix4();
	}

	/**
	 * Copies this matrix into dst and returns dst.
	 */
	public GLKMatrix4 cpy(GLKMatrix4 dst) {
		// dst is overwritten; this is left unchanged.
		return dst.set(this);
	}

	@Override
	public GLKMatrix4 set(Matrix4 matrix) {
		super.set(matrix);
		return this;
	}

	/**
	 * this = this * matrix.
	 */
	@Override
	public GLKMatrix4 mul(Matrix4 matrix) {
		// Applied to a vector, matrix acts first, since (this * matrix) * v = this * (matrix * v).
		super.mul(matrix);
		return this;
	}
}
