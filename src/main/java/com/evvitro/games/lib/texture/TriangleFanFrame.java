/*
 * Frame whose three draw variants each pass GL_TRIANGLE_FAN as the primitive mode to the matching
 * Frame helper.
 */
package com.evvitro.games.lib.texture;

import android.opengl.GLES20;

public class TriangleFanFrame extends Frame {

	@Override
	public void draw()
	{
		super.drawWithVertexMode(GLES20.GL_TRIANGLE_FAN);
	}
	
	@Override
	public void drawWithoutTextureBinding()
	{
		super.drawWithoutTextureBindingWithVertexMode(GLES20.GL_TRIANGLE_FAN);
	}

	@Override
	public void drawWithoutBind()
	{
		super.drawWithVertexModeWithoutBind(GLES20.GL_TRIANGLE_FAN);
	}
	
}
