/*
 * Builds and draws jagged lightning bolts from vertex data made ahead of time. For each size
 * preset and each random variation, generateLightningVertexDataInto runs points from (0,0) to
 * (0,-length) and bends them by recursive midpoint displacement in splitVertices. addVerticesTo
 * then turns each point into textured strip vertices, with a mitred inner corner. initVertexData
 * packs every size into one VertexArray and records in vertexPositions where each size starts.
 * drawLightningBeams then places, rotates and stretches a bolt and draws the chosen variations as
 * triangle strips.
 */
package com.evvitro.games.lib.vertexanim;

import android.opengl.GLES20;

import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.lib.glutil.GLUtil;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.FloatArrayPointer;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.interop.PointeredObjectArray;
import com.evvitro.games.lib.texture.Frame;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.Util;

public class LightningVertexData {
	
	/**
	 * Largest shift of a midpoint along its segment, as a fraction of the segment's length. The
	 * shift actually used is this value times a random 0.25 to 1, with a random sign.
	 */
	public static final float lengthNoiseRatio = 0.125f;
	
	/**
	 * Scratch matrix passed as the first argument of GLKMatrix4Translate2 in drawLightningBeams;
	 * being static, it is shared by every instance.
	 */
	private static GLKMatrix4 bindM = new GLKMatrix4();
	
	public int sizes;
	public LightningSizeParameters[] sizeParameters;
	/**
	 * For each size, the vertex index where its data starts inside vertexArray; filled by
	 * initVertexData.
	 */
	public int[] vertexPositions;
	public VertexArray vertexArray;
	
	public int variations;
	public Frame beamFrame;
	public Frame glowFrame;
	public float glowWidth;
	public Frame sparkleFrame;
	
	/**
	 * Steps forward while the next preset's length is closer to the target, so lengths are
	 * expected in order. Example with lengths 10, 20, 40 and target 25: 20 beats 10, 40 does not
	 * beat 20, so 1 is returned. A tie keeps the smaller index.
	 */
	public int getSizeForLength(float length)
	{
		int bestSize;
		for (bestSize = 0; bestSize < sizes - 1; bestSize++)
		{
			if (M.fabsf(sizeParameters[bestSize + 1].length - length) < M.fabsf(sizeParameters[bestSize].length - length))
				continue;
			break;
		}
		return bestSize;
	}
	
	/**
	 * Draws from variations - 1 values and shifts those at or above the excluded one up by one.
	 * Example: variations 4, except 2 gives 0, 1 or 3. With variations 1 the integer modulo by
	 * zero throws.
	 */
	public int getRandomVariationExcept(int randsExcept)
	{
		int vr = F.arc4random() % (variations - 1);
		if (vr < randsExcept)
			return vr;
		else
			return vr + 1;
	}

	/**
	 * Stores the caller's parameter objects themselves and writes widthMultiplier into them before
	 * building the vertex data.
	 */
	public LightningVertexData(int theSizes, LightningSizeParameters[] theSizeParameters, int theVariations, Frame theBeamFrame) {
		
		sizes = theSizes;
		sizeParameters = new LightningSizeParameters[sizes];
		for (int s = 0; s < sizes; s++)
		{
			sizeParameters[s] = theSizeParameters[s];
			sizeParameters[s].widthMultiplier = sizeParameters[s].width / sizeParameters[s].length;
		}
		variations = theVariations;
		beamFrame = theBeamFrame;
		vertexPositions = new int[sizes];
		
		initVertexData();
	}
	
	/**
	 * Midpoint displacement: keeps v[0] and v[count-1] fixed, places index count/2 on the line
	 * between them, then displaces it. It recurses on both halves, which share the midpoint.
	 * Example: count 5 gives m 2 at fraction 2/4, then two runs of 3 points each.
	 */
	public static void splitVertices(PointeredObjectArray<FloatPoint> v, int count, float widthMultiplier)
	{
		if (count <= 2)
			return;
	
		FloatPoint pN = new FloatPoint(v.getValue(count - 1).x - v.getValue(0).x, v.getValue(count - 1).y - v.getValue(0).y);
		// x is the shift along the segment and y the shift across it, up to half of
		// widthMultiplier. Both are multiplied by the unnormalised pN below, so the displacement
		// scales with the segment's length.
		FloatPoint midPN = new FloatPoint(Util.randomFloatSign() * lengthNoiseRatio * (0.25f + 0.75f * Util.randomFloat()), 0.5f * widthMultiplier * Util.randomFloatSign() * (0.25f + 0.75f * Util.randomFloat()));
		
		int m = count / 2;
		v.setValueAt(m, Util.FloatPointLerp(P.floatPointPWP.next(), v.getValue(0), v.getValue(count - 1), (float)m / (count - 1)));
		// Rotates midPN into the segment's frame: the along part follows pN, the across part
		// follows (pN.y, -pN.x).
		v.getValue(m).x += pN.x * midPN.x + pN.y * midPN.y;
		v.getValue(m).y += pN.y * midPN.x - pN.x * midPN.y;
		
		splitVertices(v.clone(0), m + 1, widthMultiplier);
		splitVertices(v.clone(m), count - m, widthMultiplier);
	}
	
	/**
	 * Emits strip vertices for point fp0, with fp1 before it and fp2 after it. Each vertex is x,
	 * y, u, v. One pair uses the incoming normal and one the outgoing normal, so a bend gets a
	 * bevel on its outer side. On the inner side both pairs share the mitre point where the two
	 * offset edges cross.
	 */
	public static void addVerticesTo(FloatArrayPointer vd, FloatPoint fp0, FloatPoint fp1, FloatPoint fp2, float length, float width, FloatRect textureRect, int bevel, LightningVertexDataDelegate delegate)
	{
		if (delegate != null)
		{
			FloatRef fRef = new FloatRef(width);
			delegate.calculateRelativeWidth(fRef, length);
			width = fRef.value;
		}
		FloatPoint	A = new FloatPoint(fp0.x - fp1.x, fp0.y - fp1.y);
		FloatPoint	B = new FloatPoint(fp2.x - fp0.x, fp2.y - fp0.y);
		float	AL = M.hypotf(A.x, A.y);
		float	BL = M.hypotf(B.x, B.y);
		// Texture u advances with the point's relative position along the bolt.
		float	x = textureRect.size.width * length;
		FloatPoint pA = new FloatPoint(A.y / AL, -A.x / AL);
		FloatPoint pB = new FloatPoint(B.y / BL, -B.x / BL);
		// The sign of pA·B tells which side the path turns toward, so that side is the inner
		// corner.
		float dot = pA.x * B.x + pA.y * B.y;
		float s = M.signf(dot);
		float det = pA.x * pB.y - pB.x * pA.y;
		FloatPoint lfp0 = new FloatPoint(fp0.x + pA.x * s * width, fp0.y + pA.y * s * width);
		FloatPoint lfp1 = new FloatPoint(fp0.x + pB.x * s * width, fp0.y + pB.y * s * width);
		dot = pA.x * lfp0.x + pA.y * lfp0.y;
		float dot1 = pB.x * lfp1.x + pB.y * lfp1.y;
		// Intersection of the two offset lines pA·p = pA·lfp0 and pB·p = pB·lfp1, solved by
		// Cramer's rule with det.
		FloatPoint lfp2 = new FloatPoint((pB.y * dot - pA.y * dot1) / det, (-pB.x * dot + pA.x * dot1) / det);
		// bevel 1 (first point) skips the incoming pair and -1 (last point) skips the outgoing
		// pair. So each bolt has 2 + 2 + 4 × (point - 2) = 4 × point - 4 vertices.
		if (bevel != 1)
		{
			// When det is near zero the segments are almost collinear and the mitre point would
			// blow up, so the plain normal offset is used.
			vd.pushValue(s < 0 && M.fabsf(det) > 0.0001 ? lfp2.x : fp0.x - pA.x * width);
			vd.pushValue(s < 0 && M.fabsf(det) > 0.0001 ? lfp2.y : fp0.y - pA.y * width);
			vd.pushValue(textureRect.origin.x + x);
			vd.pushValue(textureRect.origin.y);
			vd.pushValue(s > 0 && M.fabsf(det) > 0.0001 ? lfp2.x : fp0.x + pA.x * width);
			vd.pushValue(s > 0 && M.fabsf(det) > 0.0001 ? lfp2.y : fp0.y + pA.y * width);
			vd.pushValue(textureRect.origin.x + x);
			vd.pushValue(textureRect.origin.y + textureRect.size.height);
		}
		if (bevel != -1)
		{
			vd.pushValue(s < 0 && M.fabsf(det) > 0.0001 ? lfp2.x : fp0.x - pB.x * width);
			vd.pushValue(s < 0 && M.fabsf(det) > 0.0001 ? lfp2.y : fp0.y - pB.y * width);
			vd.pushValue(textureRect.origin.x + x);
			vd.pushValue(textureRect.origin.y);
			vd.pushValue(s > 0 && M.fabsf(det) > 0.0001 ? lfp2.x : fp0.x + pB.x * width);
			vd.pushValue(s > 0 && M.fabsf(det) > 0.0001 ? lfp2.y : fp0.y + pB.y * width);
			vd.pushValue(textureRect.origin.x + x);
			vd.pushValue(textureRect.origin.y + textureRect.size.height);
		}
	}
	
	/**
	 * Appends variations bolts of equal length to vd, one after another. point must be at least 2,
	 * since v[2] is read.
	 */
	public static void generateLightningVertexDataInto(FloatArrayPointer vd, LightningSizeParameters stat, int variations, Frame beamFrame, LightningVertexDataDelegate delegate)
	{
		// Slots 1 to point hold the bolt. Slots 0 and point + 1 are points mirrored past each end,
		// so the end points also get an incoming and an outgoing direction.
		PointeredObjectArray<FloatPoint> v = new PointeredObjectArray<FloatPoint>(new FloatPoint[stat.point + 2]);
		float[] l = new float[stat.point + 2];
		
		for (int vn = 0; vn < variations; vn++)
		{
			v.setValueAt(1, Util.FloatPointMakeNew(0, 0));
			v.setValueAt(stat.point, Util.FloatPointMakeNew(0, -stat.length));
			splitVertices(v.clone(1), stat.point, stat.widthMultiplier);
			v.setValueAt(0, Util.FloatPointMakeNew(v.getValue(1).x * 2 - v.getValue(2).x, v.getValue(1).y * 2 - v.getValue(2).y));
			v.setValueAt(stat.point + 1, Util.FloatPointMakeNew(v.getValue(stat.point).x * 2 - v.getValue(stat.point - 1).x, v.getValue(stat.point).y * 2 - v.getValue(stat.point - 1).y));
			
			// Running path lengths from the mirrored start point; l[i] / lengthF is 0 for the
			// first bolt point and feeds texture u and the delegate.
			l[0] = 0;
			for (int i = 1; i <= stat.point; i++)
			{
				l[i] = l[i - 1] + M.hypotf(v.getValue(i).x - v.getValue(i - 1).x, v.getValue(i).y - v.getValue(i - 1).y);
			}
			float lengthF = l[stat.point];
			for (int i = 0; i < stat.point; i++)
			{
				// The beam half-width is half the frame's height times textureScale.
				addVerticesTo(vd, v.getValue(i + 1), v.getValue(i + 0), v.getValue(i + 2), l[i] / lengthF, beamFrame.rect.size.height * stat.textureScale * 0.5f, beamFrame.textureRect, i == 0 ? 1 : (i == stat.point - 1 ? -1 : 0), delegate);
			}
		}
	}
	
	public void initVertexData()
	{
		int vertexDataCount = 0;
		for (int s = 0; s < sizes; s++)
		{
			// For each size: 4 × point - 4 vertices per variation, then × variations × 4 floats ×
			// 4 bytes.
			vertexDataCount += (sizeParameters[s].point * 4 - 4) * (variations * 4 * 4);
		}
		FloatArrayPointer vd = F.mallocFloatArrayPointer(vertexDataCount);
		FloatArrayPointer vdOriginal = new FloatArrayPointer(vd);
		for (int s = 0; s < sizes; s++)
		{
			// byte offset converted to a vertex index
			vertexPositions[s] = (vd.address - vdOriginal.address) / 4;
			generateLightningVertexDataInto(vd, sizeParameters[s], variations, beamFrame, null);
		}
		
		// vdOriginal still marks the buffer start, since vd has advanced with every pushValue.
		vertexArray = new VertexArray(vdOriginal.array, vertexDataCount, 2, GLUtil.texture2DVertexAttributes, true);
	}
	
	public static VertexArray generateLightningVertexArrayWithSizeParameters(LightningSizeParameters stat, int variations, Frame beamFrame, LightningVertexDataDelegate delegate, boolean overwriteable)
	{
		int vertexDataCount = (stat.point * 4 - 4) * variations * 4 * 4;
		FloatArrayPointer vd = F.mallocFloatArrayPointer(vertexDataCount);
		FloatArrayPointer vdOriginal = new FloatArrayPointer(vd);
		// Written into the caller's object, as in the constructor.
		stat.widthMultiplier = stat.width / stat.length;
		generateLightningVertexDataInto(vd, stat, variations, beamFrame, delegate);
		
		VertexArray vertexArray = new VertexArray(vdOriginal.array, vertexDataCount, 2, GLUtil.texture2DVertexAttributes, overwriteable);
		return vertexArray;
	}
	
	public static LightningVertexData initWithSizes(int theSizes, LightningSizeParameters[] theSizeParameters, int theVariations, Frame theBeamFrame)
	{
		return new LightningVertexData(theSizes, theSizeParameters, theVariations, theBeamFrame);
	}
	
	public void dealloc()
	{
	}

	/**
	 * drawLightningBeams binds neither texture nor array, so this must run before it.
	 */
	public void bindBeamFrameAndVertexArray()
	{
		beamFrame.textureImage.bind();
		vertexArray.bindArray();
	}
	
	public void drawLightningBeams(Lightning lightning, GLKMatrix4 matrix)
	{
		GLKMatrix4 modelMatrix = GLUtil.GLKMatrix4Translate2(bindM, matrix, lightning.origin);
		GLKit.GLKMatrix4RotateZSelf(modelMatrix, lightning.angle);
		// The base bolt runs along -y with the preset's length, so scaling y alone stretches it;
		// for example, length 150 on a 100 preset gives 1.5. Width stays unscaled.
		GLKit.GLKMatrix4ScaleSelf(modelMatrix, 1, lightning.length / sizeParameters[lightning.size].length, 1);
		GLUtil.sharedUtil().bind2DMatrix(modelMatrix);
		int drawCount, drawOffset;
		for (int beamNumber = 0; beamNumber < lightning.beamCount; beamNumber++)
		{
			drawCount = sizeParameters[lightning.size].point * 4 - 4;
			// Each variation occupies drawCount consecutive vertices, and beamIndices picks which
			// variations to draw.
			drawOffset = vertexPositions[lightning.size] + lightning.beamIndices[beamNumber] * drawCount;
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, drawOffset, drawCount);
		}
	}
	
}
