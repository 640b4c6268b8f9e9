/*
 * Draws a square-cornered pie that fills clockwise as progress grows, from 0 to 1, as a
 * seven-vertex triangle fan. Vertex 0 is the centre and vertex 1 sits at (0, -radius).
 * updateToProgress moves vertices 2 to 6 around a square of half-side radius and uploads them.
 * drawProgress(progress, frame) and draw bind nothing, so bindFrameAndVertexArray runs first.
 */
package com.evvitro.games.lib.vertexanim;

import android.opengl.GLES20;

import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class PieProgressVertexData {

	FloatPoint setVertexAtIndex_P_FP_1;
	static FloatPoint setFrame_P_FP_1 = new FloatPoint();
	static FloatPoint updateToProgress_P_FP_1 = new FloatPoint();
	
	public VertexArray vertexArray;
	public float radius;
	private Frame frame;
	
	public PieProgressVertexData()
	{
		setVertexAtIndex_P_FP_1 = new FloatPoint();
	}
	
	public PieProgressVertexData init()
	{
		// Seven vertices of four floats each: x, y, u, v.
		float[] vertexData = new float[28];
		vertexArray = new VertexArray().initWithVertexData(vertexData, F.sizeof(F.typeNames._float) * 28, 2, GLUtil.texture2DVertexAttributes, false);
		return this;
	}
	
	public PieProgressVertexData initWithFrame(Frame theFrame)
	{
		init();
		setFrame(theFrame);
		return this;
	}
	
	public void dealloc()
	{
		F.free(vertexArray.vertexData);
	}
	
	/**
	 * i is a float offset into vertexData, so vertex n is at i = 4n; texture coordinates come from
	 * the frame.
	 */
	public void setVertexAtIndex(int i, FloatPoint v)
	{
		FloatPoint t = frame.texCoordOfPosition(P.FP.next(), v);
		vertexArray.vertexData[i + 0] = v.x;
		vertexArray.vertexData[i + 1] = v.y;
		vertexArray.vertexData[i + 2] = t.x;
		vertexArray.vertexData[i + 3] = t.y;
	}
	
	public void setFrame(Frame f)
	{
		if (f == frame)
			return;
		frame = f;
		FloatRect r = frame.rect;
		// Smallest distance from the origin to any edge of the frame rect. Example: origin
		// (-20,-30) and size (50,60) gives min(20, 30, 30, 30) = 20.
		radius = M.MIN(M.MIN(-r.origin.x, -r.origin.y), M.MIN(r.origin.x + r.size.width, r.origin.y + r.size.height));
		if (frame != null)
		{
			setVertexAtIndex(0, Util._FloatPointZero);
			setVertexAtIndex(4, Util.FloatPointMake(P.FP.next(), 0.0f, -radius));
		}
	}
	
	public void bindFrameAndVertexArray()
	{
		if (frame != null)
			frame.textureImage.bind();
		vertexArray.bindArray();
	}
		
	/**
	 * Scales progress to eighths of a turn, and each loop step covers one side of the square.
	 * Points not yet reached keep the last value, so their triangles collapse. Example: progress
	 * 0.25 gives 2: step 0 sets x to radius, step 1 sets y to tan(0) × radius, which is 0.
	 * Vertices 4 to 6 stay at (radius, 0), so a quarter is filled.
	 */
	public void updateToProgress(float progress)
	{
		FloatPoint p = Util.FloatPointMake(P.FP.next(), 0.0f, -radius);
		progress *= 8.0f;
		for (int i = 0; i < 5; i++)
		{
			if (progress > M.MAX((i - 0.5f) * 2, 0.0f))
			{
				float _p = progress - i * 2;
				float tan1 = _p >= 1.0f ? 1.0f : M.tanf(_p * (float)Math.PI * 0.25f);
				if ((i & 1) == 0)
					p.x = tan1 * (((i * 2) & 4) != 0 ? -radius : radius);
				else
					p.y = tan1 * (((i * 2) & 4) != 0 ? -radius : radius);
			}
			setVertexAtIndex((i + 2) * 4, p);
		}
		vertexArray.reloadBufferData();
	}
	
	public void updateToProgress(float progress, Frame frame)
	{
		setFrame(frame);
		updateToProgress(progress);
	}
	
	public void draw()
	{
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 7);
	}
	
	public void drawProgress(float progress)
	{
		updateToProgress(progress);
		if (frame != null)
			frame.textureImage.bind();
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 7);
	}

	/**
	 * Binds no texture, unlike the one-argument overload.
	 */
	public void drawProgress(float progress, Frame theFrame)
	{
		setFrame(theFrame);
		updateToProgress(progress);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 7);
	}
	
}
