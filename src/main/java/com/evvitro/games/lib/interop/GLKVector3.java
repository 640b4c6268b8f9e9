package com.evvitro.games.lib.interop;

import com.badlogic.gdx.math.Vector3;

/**
 * GLKit's 3-component vector: a libGDX Vector3.
 */
public class GLKVector3 extends Vector3 {
	public GLKVector3(float x, float y, float z) {
		// The only constructor, so every vector is made with all three components given.
		super(x, y, z);
	}
}
