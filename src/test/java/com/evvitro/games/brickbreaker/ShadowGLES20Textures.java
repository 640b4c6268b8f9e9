package com.evvitro.games.brickbreaker;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.IntBuffer;

/**
 * The renderer's stand-in (no GL driver runs under Robolectric) hands out texture names for the
 * IntBuffer form of glGenTextures as it does for the array form, so a texture, once loaded, stays
 * loaded, as on a device.
 */
@Implements(GLES20.class)
public class ShadowGLES20Textures extends ShadowGLES20 {
	private static int textureCount = 0;

	@Implementation
	protected static void glGenTextures(int n, IntBuffer textures) {
		for (int i = 0; i < n; i++) {
			// The counter is static and pre-incremented, so names start at 1 and never repeat
			// across calls. The absolute put leaves the buffer's position unchanged.
			textures.put(textures.position() + i, ++textureCount);
		}
	}
}
