package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Matrix3;

/**
 * GLKit's 3x3 matrix: a libGDX Matrix3 (column-major val[9], starts as identity).
 */
public class GLKMatrix3 extends Matrix3 {
	/**
	 * Starts as the identity, which GLKMatrix3InvertAndTranspose returns for a singular matrix.
	 */
	public GLKMatrix3() {
		super();
	}

	/**
	 * values are column-major and copied.
	 */
	public GLKMatrix3(float[] values) {
		super(values);
	}
}
