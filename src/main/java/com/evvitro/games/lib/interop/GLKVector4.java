package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Vector4;

/**
 * GLKit's 4-component vector: a libGDX Vector4.
 */
public class GLKVector4 extends Vector4 {
	public GLKVector4(float x, float y, float z, float w) {
		// w is 1 for a point and 0 for a direction when multiplied by a GLKMatrix4.
		super(x, y, z, w);
	}
}
