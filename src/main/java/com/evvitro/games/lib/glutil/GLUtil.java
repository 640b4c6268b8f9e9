/*
 * Keeps a mirror of OpenGL ES 2.0 state so that redundant GL calls can be skipped, and adds static
 * helpers for screen coordinates, in-place matrix math and color fading. A single shared instance
 * from sharedUtil() tracks the active texture unit, the texture bound on each unit, the current
 * vertex array, the loaded programs with their uniform locations, a blend-mode stack and a scissor
 * stack. init() must run before any other instance method, because it allocates these tables and
 * names the built-in uniform and attribute slots. loadShadersVertex compiles, links and looks up
 * each named uniform; bindProgram then copies that program's locations into boundUniforms, which
 * every bind* uploader reads by slot number. The program and tint caches are static fields and are
 * checked alongside the instance state.
 */
package com.evvitro.games.lib.glutil;

import android.content.res.AssetManager;
import android.graphics.RectF;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.evvitro.games.Enums;
import com.evvitro.games.brickbreaker.Application;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.core.FloatRef;
import com.evvitro.games.engine.core.G;
import com.evvitro.games.engine.core.M;
import com.evvitro.games.engine.core.P;
import com.evvitro.games.engine.core.STVector2;
import com.evvitro.games.engine.debug.D;
import com.evvitro.games.lib.interop.CGPoint;
import com.evvitro.games.lib.interop.CGRect;
import com.evvitro.games.lib.interop.F;
import com.evvitro.games.lib.interop.GLKMatrix3;
import com.evvitro.games.lib.interop.GLKMatrix4;
import com.evvitro.games.lib.interop.GLKVector3;
import com.evvitro.games.lib.interop.GLKVector4;
import com.evvitro.games.lib.interop.GLKit;
import com.evvitro.games.lib.texture.VertexArray;
import com.evvitro.games.lib.util.FloatColor;
import com.evvitro.games.lib.util.FloatPoint;
import com.evvitro.games.lib.util.FloatRect;
import com.evvitro.games.lib.util.FloatSize;
import com.evvitro.games.lib.util.Util;

import java.io.InputStream;
import java.nio.IntBuffer;

/**
 * The cached state is right only while every bind goes through this class; a direct GL call
 * elsewhere leaves the mirror stale, and later binds may then be skipped.
 */
public class GLUtil
{
	/**
	 * activeTextureIDs is indexed by unit minus GL_TEXTURE0, so only units GL_TEXTURE0 to
	 * GL_TEXTURE0+3 can be used; a higher unit goes out of the array's bounds.
	 */
	public static final int MAX_TEXTURE_BINDINGS = 4;
	/**
	 * Table sizes: program slots, uniform slots per program, and attribute name slots.
	 */
	public static final int MAX_PROGRAMS = 32;
	public static final int MAX_UNIFORMS = 64;
	public static final int MAX_ATTRIBUTES = 32;

	/**
	 * Program slot numbers, used to index programs and uniforms; any slot below MAX_PROGRAMS can
	 * be used.
	 */
	public static final int PROGRAM_COLOR = 0;
	public static final int PROGRAM_TEXTURE = 1;
	public static final int PROGRAM_NORMAL = 2;
	public static final int PROGRAM_CUSTOM = 16;

	/**
	 * Uniform slot numbers; init names slots 0 to 5, and addUniform can fill the rest, up to
	 * MAX_UNIFORMS - 1.
	 */
	public static final int UNIFORM_MODELVIEW_MATRIX = 0;
	public static final int UNIFORM_MODELVIEWPROJECTION_MATRIX = 1;
	public static final int UNIFORM_NORMAL_MATRIX = 2;
	public static final int UNIFORM_TINT_COLOR0 = 3;
	public static final int UNIFORM_TEXTURE0 = 4;
	public static final int UNIFORM_TEXTURE1 = 5;
	public static final int UNIFORM_CUSTOM = 32;

	/***************************************/
	/*********** ATTRIBUTES *****************/
	/***************************************/
	public static final int ATTRIBUTE_POSITION = 0;
	/**
	 * init names only the position, normal and texcoord slots; any other attribute slot needs a
	 * name from addAttribute before a program that uses it is loaded.
	 */
	public static final int ATTRIBUTE_NORMAL = 1;
	public static final int ATTRIBUTE_TEXCOORD0 = 2;
	public static final int ATTRIBUTE_COLOR = 3;
	public static final int ATTRIBUTE_CUSTOM = 16;

	/**
	 * Nine anchor points on a 3x3 grid, used by the screen-space coordinate helpers.
	 */
	public enum Align
	{
		TopLeft, Top, TopRight,
		Left, Center, Right,
		BottomLeft, Bottom, BottomRight
	}

	/**
	 * Reads right and bottom as width and height, not as edges, and shrinks the rect about its
	 * center; rect (0,0,1,1) with scale 0.5 gives d2 = 0.25 and returns origin (0.25,0.25) with
	 * size (0.5,0.5).
	 */
	public static RectF CGRectScaleTextureRect(RectF rect, float scale)
	{
		float d2 = (1.0f - scale) * 0.5f;
		return new RectF(rect.left + d2 * rect.right, rect.top + d2 * rect.bottom, scale * rect.right, scale * rect.bottom);
	}

	/**
	 * bufferRatio converts scissor units to framebuffer pixels, and bufferHeight lets applyScissor
	 * flip y; applyScissor only reads them.
	 */
	public static float bufferRatio;
	public static int bufferWidth, bufferHeight;

	/**
	 * The result is centered on the screen middle, with top at -hSW/-hSH, so y grows downward;
	 * offsets are scaled and point inward from the anchored edge. On an 800x600 screen, TopRight
	 * with x=10, y=20 and scale=2 gives (400-20, -300+40) = (380, -260).
	 */
	public static STVector2 getScreenSpaceCoord(float x, float y, Align align, float scale)
	{
		STVector2 v = new STVector2(0, 0);
		float hSW = G.screenWidth * 0.5f;
		float hSH = G.screenHeight * 0.5f;
		float sx = x * scale;
		float sy = y * scale;
		switch (align)
		{
			case TopLeft:
				v.set(-hSW + sx, -hSH + sy);
				break;
			case Top:
				v.set(0 + sx, -hSH + sy);
				break;
			case TopRight:
				v.set(hSW - sx, -hSH + sy);
				break;
			case Left:
				v.set(-hSW + sx, 0 + sy);
				break;
			case Center:
				v.set(0 + sx, 0 + sy);
				break;
			case Right:
				v.set(hSW - sx, 0 + sy);
				break;
			case BottomLeft:
				v.set(-hSW + sx, hSH - sy);
				break;
			case Bottom:
				v.set(0 + sx, hSH - sy);
				break;
			case BottomRight:
				v.set(hSW - sx, hSH - sy);
				break;
		}
		return v;
	}

	/**
	 * Scales p by each side's share of the longer side before calling the two-axis version; on
	 * 800x600 with p=0.1, px=0.1 and py=0.075, so TopLeft offsets are 0.1*800=80 and 0.075*600=45.
	 * A 0x0 screen divides by zero and gives NaN.
	 */
	public static STVector2 getScreenSpaceCoordPercent(float p, Align align)
	{
		float rel = Math.max(G.screenWidth, G.screenHeight);
		float px = G.screenWidth / rel;
		float py = G.screenHeight / rel;
		return getScreenSpaceCoordPercent(p * px, p * py, align);
	}

	/**
	 * An anchored axis multiplies by the full screen size, while a centered axis multiplies by
	 * half of it; on 800x600, Center with px=py=0.5 gives (200, 150), and TopLeft with the same
	 * values gives (0, 0).
	 */
	public static STVector2 getScreenSpaceCoordPercent(float px, float py, Align align)
	{
		STVector2 v = new STVector2(0, 0);
		float sw = G.screenWidth;
		float sh = G.screenHeight;
		float hSW = G.screenWidth * 0.5f;
		float hSH = G.screenHeight * 0.5f;
		switch (align)
		{
			case TopLeft:
				v.set(-hSW + px * sw, -hSH + py * sh);
				break;
			case Top:
				v.set(0 + px * hSW, -hSH + py * sh);
				break;
			case TopRight:
				v.set(hSW - px * sw, -hSH + py * sh);
				break;
			case Left:
				v.set(-hSW + px * sw, 0 + py * hSH);
				break;
			case Center:
				v.set(0 + px * hSW, 0 + py * hSH);
				break;
			case Right:
				v.set(hSW - px * sw, 0 + py * hSH);
				break;
			case BottomLeft:
				v.set(-hSW + px * sw, hSH - py * sh);
				break;
			case Bottom:
				v.set(0 + px * hSW, hSH - py * sh);
				break;
			case BottomRight:
				v.set(hSW - px * sw, hSH - py * sh);
				break;
		}
		return v;
	}

	/**
	 * activeTextureNumber holds the GL enum (GL_TEXTURE0 + n), not n; activeTextureIDs holds the
	 * texture cached per unit, with 0 meaning none.
	 */
	public int activeTextureNumber;
	public int[] activeTextureIDs = new int[MAX_TEXTURE_BINDINGS];
	public VertexArray activeVertexArray;

	/**
	 * A null name marks an unused slot. programs holds GL handles (0 means empty),
	 * uniforms[program][slot] holds locations (-1 means none), and boundUniforms is the current
	 * program's row.
	 */
	char[][] uniformNames;
	char[][] attributeNames;
	int[] programs;
	boolean[][] programAttributes;
	int[][] uniforms;
	int[] boundUniforms;
	int boundProgram;

	public static GLUtil sharedHandler = null;

	/**
	 * Creates the instance on first use but does not call init, so the caller still has to run
	 * init once before using any instance method.
	 */
	public static GLUtil sharedUtil()
	{
		if (sharedHandler == null)
		{
			sharedHandler = new GLUtil();
		}
		return sharedHandler;
	}

	/**
	 * Works like CGRectScaleTextureRect but writes into r; org (10,10,100,50) with s=0.8 gives
	 * d2=0.1, so the origin becomes (20,15) and the size (80,40). s=1 returns org unchanged.
	 */
	public static FloatRect FloatRectScale(FloatRect r, FloatRect org, float s)
	{
		float s1 = 1.0f - s;
		float d2 = s1 * 0.5f;
		return Util.FloatRectMake(r, org.origin.x + d2 * org.size.width, org.origin.y + d2 * org.size.height, s * org.size.width, s * org.size.height);
	}

	/**
	 * Sends origin and size through m as points with w=1, with no divide by w; the result origin
	 * is (a.x, a.y) and the size is (b.x + 1, 1 - b.y).
	 */
	public static FloatRect GLKMatrix4ProjectionMultiplyFloatRect(FloatRect r, GLKMatrix4 m, FloatRect tr)
	{
		GLKVector4 a = GLKit.GLKMatrix4MultiplyVector4(m, GLKit.GLKVector4Make(tr.origin.x, tr.origin.y, 0, 1));
		GLKVector4 b = GLKit.GLKMatrix4MultiplyVector4(m, GLKit.GLKVector4Make(tr.size.width, tr.size.height, 0, 1));
		return Util.FloatRectMake(r, a.x, a.y, b.x + 1.0f, 1.0f - b.y);
	}

	/**
	 * RGB always multiplies channel by channel; only alpha depends on the mix type. With a.alpha
	 * 0.5 and b.alpha 0.4, cmKeep gives 0.5, cmReplace 0.4, and any unlisted type gives 0.2.
	 */
	public static FloatColor MulFloatColor(FloatColor a, FloatColor b, Util.ColorMixType t)
	{
		FloatColor r = new FloatColor(0, 0, 0, 0);
		switch (t)
		{
			case cmZero:
				r.alpha = 0;
				break;
			case cmOne:
				r.alpha = 1.0f;
				break;
			case cmKeep:
				r.alpha = a.alpha;
				break;
			case cmReplace:
				r.alpha = b.alpha;
				break;
			default:
				r.alpha = a.alpha * b.alpha;
				break;
		}
		r.red = a.red * b.red;
		r.green = a.green * b.green;
		r.blue = a.blue * b.blue;
		return r;
	}

	/**
	 * Soft limit that keeps the sign: |x|/limit is mapped through 1 - (1+t)^-1.5 into [0,1), then
	 * eased by a cosine. x=limit gives t≈0.646 and about 0.90*limit; the magnitude climbs toward
	 * 1.25*limit as |x| grows. limit 0 divides by zero.
	 */
	public static float GLKRotationLimit(float x, float limit)
	{
		float s = M.signf(x);
		x = M.fabsf(x) / limit;
		x = 1.0f - (1.0f / (M.powf(1.0f + x, 1.5f)));
		x = limit * 0.625f * (1.0f - M.cosf(3.1415927f * x));
		return s * x;
	}

	/**
	 * Solves each nonzero axis for z from the matrix entries. A zero axis contributes +MAXFLOAT
	 * when min and -MAXFLOAT otherwise, so it never wins; if both axes are zero that extreme is
	 * returned. val[14] == 0 divides by zero.
	 */
	public static float GLKProjectionMatrixZOffset(GLKMatrix4 pm, float xx, float yy, boolean min)
	{
		float zx, zy;
		if (xx != 0)
		{
			zx = ((pm.val[0] * xx + pm.val[2]) / M.signf(xx) - pm.val[15]) / pm.val[14];
		}
		else
		{
			zx = min ? F.MAXFLOAT : -F.MAXFLOAT;
		}

		if (yy != 0)
		{
			zy = ((pm.val[5] * yy + pm.val[6]) / M.signf(yy) - pm.val[15]) / pm.val[14];
		}
		else
		{
			zy = min ? F.MAXFLOAT : -F.MAXFLOAT;
		}
		return min ? M.MIN(zx, zy) : M.MAX(zx, zy);
	}

	/**
	 * The axis is the unnormalized cross product and is zero for parallel vectors; the angle is
	 * the acos of the dot product, which is the angle between the vectors only when both have unit
	 * length.
	 */
	public static void GLKVector3GetRotation(GLKVector3 vA, GLKVector3 vB, GLKVector3 av3Axis, FloatRef angle)
	{
		av3Axis.x = vA.y * vB.z - vA.z * vB.y;
		av3Axis.y = vA.z * vB.x - vA.x * vB.z;
		av3Axis.z = vA.x * vB.y - vA.y * vB.x;

		angle.value = M.acosf(vA.x * vB.x + vA.y * vB.y + vA.z * vB.z);
	}

	/**
	 * Maps the projected x and y from [-1,1] to pixels with y flipped, and z to [0,1]; on 800x600
	 * a projected point (0.5, 0.5, 0) becomes (600, 150, 0.5).
	 */
	public static GLKVector3 GLKTransformToScreenCoordinates(GLKVector3 position, GLKMatrix4 viewMatrix, GLKMatrix4 projectionMatrix, FloatSize screenSize)
	{
		GLKMatrix4 modelViewProjectionMatrix = GLKit.GLKMatrix4MultiplyNew(projectionMatrix, viewMatrix);

		GLKVector3 ProjectedPosition = GLKit.GLKMatrix4MultiplyAndProjectVector3(modelViewProjectionMatrix, position);

		return GLKit.GLKVector3Make(
				0.5f * (ProjectedPosition.x + 1) * screenSize.width,
				0.5f * (1 - ProjectedPosition.y) * screenSize.height,
				0.5f * (ProjectedPosition.z + 1));
	}

	/**
	 * Scales all nine entries into a new matrix; m is left unchanged.
	 */
	public static GLKMatrix3 GLKMatrix3Scale3(GLKMatrix3 m, float s)
	{
		return new GLKMatrix3(new float[]{
				s * m.val[0], s * m.val[1], s * m.val[2],
				s * m.val[3], s * m.val[4], s * m.val[5],
				s * m.val[6], s * m.val[7], s * m.val[8]
		});
	}

	/**
	 * Starts from identity and applies translate with z set to 0.
	 */
	public static GLKMatrix4 GLKMatrix4MakeTranslation2New(FloatPoint p)
	{
		GLKMatrix4 matrix = GLKit.GLKMatrix4Identity();
		matrix.translate(p.x, p.y, 0);
		return matrix;
	}

	/**
	 * Allocates a new result; the Pool variant takes its result from P.M4 instead.
	 */
	public static GLKMatrix4 GLKMatrix4Translate2New(GLKMatrix4 m, FloatPoint p)
	{
		return GLKMatrix4Translate2(new GLKMatrix4(), m, p);
	}

	public static GLKMatrix4 GLKMatrix4Translate2Pool(GLKMatrix4 m, FloatPoint p)
	{
		return GLKMatrix4Translate2(P.M4.next(), m, p);
	}

	/**
	 * Gives mixin multiplied by a 2D translation: the first three columns are copied, and the
	 * translation column becomes col0*x + col1*y + col3. val[15] is copied, which treats the
	 * matrix as affine. result may be mixin itself, since each write reads only values already
	 * equal or its own old entry. With identity and p=(3,4), val[12]=3 and val[13]=4.
	 */
	public static GLKMatrix4 GLKMatrix4Translate2(GLKMatrix4 result, GLKMatrix4 mixin, FloatPoint p)
	{
		result.val[0] = mixin.val[0];
		result.val[1] = mixin.val[1];
		result.val[2] = mixin.val[2];
		result.val[3] = mixin.val[3];
		result.val[4] = mixin.val[4];
		result.val[5] = mixin.val[5];
		result.val[6] = mixin.val[6];
		result.val[7] = mixin.val[7];
		result.val[8] = mixin.val[8];
		result.val[9] = mixin.val[9];
		result.val[10] = mixin.val[10];
		result.val[11] = mixin.val[11];
		result.val[12] = mixin.val[0] * p.x + mixin.val[4] * p.y + mixin.val[12];
		result.val[13] = mixin.val[1] * p.x + mixin.val[5] * p.y + mixin.val[13];
		result.val[14] = mixin.val[2] * p.x + mixin.val[6] * p.y + mixin.val[14];
		result.val[15] = mixin.val[15];
		return result;
	}

	/**
	 * Same as the FloatPoint overload, with x and y passed directly.
	 */
	public static GLKMatrix4 GLKMatrix4Translate2(GLKMatrix4 result, GLKMatrix4 mixin, float x, float y)
	{
		result.val[0] = mixin.val[0];
		result.val[1] = mixin.val[1];
		result.val[2] = mixin.val[2];
		result.val[3] = mixin.val[3];
		result.val[4] = mixin.val[4];
		result.val[5] = mixin.val[5];
		result.val[6] = mixin.val[6];
		result.val[7] = mixin.val[7];
		result.val[8] = mixin.val[8];
		result.val[9] = mixin.val[9];
		result.val[10] = mixin.val[10];
		result.val[11] = mixin.val[11];
		result.val[12] = mixin.val[0] * x + mixin.val[4] * y + mixin.val[12];
		result.val[13] = mixin.val[1] * x + mixin.val[5] * y + mixin.val[13];
		result.val[14] = mixin.val[2] * x + mixin.val[6] * y + mixin.val[14];
		result.val[15] = mixin.val[15];
		return result;
	}

	/**
	 * Applies the same translation formula to result in place.
	 */
	public static GLKMatrix4 GLKMatrix4Translate2Self(GLKMatrix4 result, FloatPoint p)
	{
		result.val[12] = result.val[0] * p.x + result.val[4] * p.y + result.val[12];
		result.val[13] = result.val[1] * p.x + result.val[5] * p.y + result.val[13];
		result.val[14] = result.val[2] * p.x + result.val[6] * p.y + result.val[14];
		return result;
	}

	/**
	 * Allocates the result and delegates to GLKMatrix4Scale2.
	 */
	public static GLKMatrix4 GLKMatrix4Scale2New(GLKMatrix4 mixin, float s)
	{
		return GLKMatrix4Scale2(new GLKMatrix4(), mixin, s);
	}

	/**
	 * Scales only the x and y basis columns (val[0..7]) and leaves the z column and the
	 * translation alone, like multiplying by scale(s, s, 1); result may alias mixin.
	 */
	public static GLKMatrix4 GLKMatrix4Scale2(GLKMatrix4 result, GLKMatrix4 mixin, float s)
	{
		result.val[0] = mixin.val[0] * s;
		result.val[1] = mixin.val[1] * s;
		result.val[2] = mixin.val[2] * s;
		result.val[3] = mixin.val[3] * s;
		result.val[4] = mixin.val[4] * s;
		result.val[5] = mixin.val[5] * s;
		result.val[6] = mixin.val[6] * s;
		result.val[7] = mixin.val[7] * s;
		result.val[8] = mixin.val[8];
		result.val[9] = mixin.val[9];
		result.val[10] = mixin.val[10];
		result.val[11] = mixin.val[11];
		result.val[12] = mixin.val[12];
		result.val[13] = mixin.val[13];
		result.val[14] = mixin.val[14];
		result.val[15] = mixin.val[15];
		return result;
	}

	/**
	 * In-place form of GLKMatrix4Scale2.
	 */
	public static GLKMatrix4 GLKMatrix4Scale2Self(GLKMatrix4 result, float s)
	{
		result.val[0] *= s;
		result.val[1] *= s;
		result.val[2] *= s;
		result.val[3] *= s;
		result.val[4] *= s;
		result.val[5] *= s;
		result.val[6] *= s;
		result.val[7] *= s;
		return result;
	}

	/**
	 * Scales the x, y and z columns into a new matrix and keeps the translation column.
	 */
	public static GLKMatrix4 GLKMatrix4Scale3(GLKMatrix4 m, float s)
	{
		return new GLKMatrix4(new float[]{
				s * m.val[0], s * m.val[1], s * m.val[2], s * m.val[3],
				s * m.val[4], s * m.val[5], s * m.val[6], s * m.val[7],
				s * m.val[8], s * m.val[9], s * m.val[10], s * m.val[11],
				m.val[12], m.val[13], m.val[14], m.val[15]
		});
	}

	/**
	 * Converts a pixel point to the [-1,1] range with y flipped; on 800x600, (200,150) becomes
	 * (-0.5, 0.5). The translation is put first in the multiply, so it applies after m.
	 */
	public static GLKMatrix4 GLKMatrix4TranslateToScreenCoordinates(GLKMatrix4 m, FloatPoint p, FloatSize screenSize)
	{
		float x = (p.x / screenSize.width) * 2.0f - 1.0f;
		float y = 1.0f - (p.y / screenSize.height) * 2.0f;
		GLKMatrix4 rm = GLKit.GLKMatrix4MakeTranslation(x, y, 0);
		return GLKit.GLKMatrix4MultiplySelf(rm, m);
	}

	/**
	 * Writes all 16 entries, so result needs no clearing. It builds translate*rotate*scale in 2D
	 * from the rotation angle (given to cos and sin). Rotation 0, scale (2,3) and position (5,6)
	 * give val[0]=2, val[5]=3, val[12]=5, val[13]=6.
	 */
	public static GLKMatrix4 GLKMatrix4MakeSimpleTransformation(GLKMatrix4 result, SimpleTransformation tr)
	{
		float c = M.cosf(tr.rotation);
		float s = M.sinf(tr.rotation);
		result.val[0] = tr.scale.x * c;
		result.val[1] = tr.scale.x * s;
		result.val[2] = 0;
		result.val[3] = 0;
		result.val[4] = -tr.scale.y * s;
		result.val[5] = tr.scale.y * c;
		result.val[6] = 0;
		result.val[7] = 0;
		result.val[8] = 0;
		result.val[9] = 0;
		result.val[10] = 1;
		result.val[11] = 0;
		result.val[12] = tr.position.x;
		result.val[13] = tr.position.y;
		result.val[14] = 0;
		result.val[15] = 1;
		return result;
	}

	/**
	 * Zero position, unit scale and no rotation.
	 */
	public static SimpleTransformation identitySimpleTransformation = new SimpleTransformation(new FloatPoint(0.0f, 0.0f), new FloatPoint(1.0f, 1.0f), 0.0f);

	/**
	 * Shared scratch matrix that both SimpleTransformation helpers overwrite; it holds only the
	 * most recent transform, so callers must not keep it.
	 */
	public static GLKMatrix4 tmp_GLKMatrix4SimpleTransformation = new GLKMatrix4();

	/**
	 * Returns base * transform in a new matrix; the overload below writes into result instead.
	 */
	public static GLKMatrix4 GLKMatrix4SimpleTransformationNew(GLKMatrix4 base, SimpleTransformation simpleTransformation)
	{
		GLKMatrix4 trM4 = GLKMatrix4MakeSimpleTransformation(tmp_GLKMatrix4SimpleTransformation, simpleTransformation);
		return GLKit.GLKMatrix4Multiply(new GLKMatrix4(), base, trM4);
	}

	public static GLKMatrix4 GLKMatrix4SimpleTransformation(GLKMatrix4 result, GLKMatrix4 base, SimpleTransformation simpleTransformation)
	{
		GLKMatrix4 trM4 = GLKMatrix4MakeSimpleTransformation(tmp_GLKMatrix4SimpleTransformation, simpleTransformation);
		return GLKit.GLKMatrix4Multiply(result, base, trM4);
	}

	public static final GLKVector3 vector3Origo = new GLKVector3(0.0f, 0.0f, 0.0f);

	/**
	 * Each entry gives an ATTRIBUTE_* slot, an attribute kind, a component count and GL_FLOAT;
	 * this layout has position only, with 2 floats.
	 */
	public static final VertexAttribute[] color2DVertexAttributes = new VertexAttribute[]{
			new VertexAttribute(ATTRIBUTE_POSITION, VertexAttribute.GLKVertexAttribType.GLKVertexAttribPosition, 2, GLES20.GL_FLOAT)};

	/**
	 * Position and texture coordinate, 2 floats each.
	 */
	public static final VertexAttribute[] texture2DVertexAttributes = new VertexAttribute[]{
			new VertexAttribute(ATTRIBUTE_POSITION, VertexAttribute.GLKVertexAttribType.GLKVertexAttribPosition, 2, GLES20.GL_FLOAT),
			new VertexAttribute(ATTRIBUTE_TEXCOORD0, VertexAttribute.GLKVertexAttribType.GLKVertexAttribTexCoord0, 2, GLES20.GL_FLOAT)};

	/**
	 * Position, texture coordinate and an RGBA color, for 8 floats per vertex; ATTRIBUTE_COLOR has
	 * no name from init.
	 */
	public static final VertexAttribute[] texture2DColorVertexAttributes = new VertexAttribute[]{
			new VertexAttribute(ATTRIBUTE_POSITION, VertexAttribute.GLKVertexAttribType.GLKVertexAttribPosition, 2, GLES20.GL_FLOAT),
			new VertexAttribute(ATTRIBUTE_TEXCOORD0, VertexAttribute.GLKVertexAttribType.GLKVertexAttribTexCoord0, 2, GLES20.GL_FLOAT),
			new VertexAttribute(ATTRIBUTE_COLOR, VertexAttribute.GLKVertexAttribType.GLKVertexAttribColor, 4, GLES20.GL_FLOAT)};

	/**
	 * 3D position, normal and texture coordinate, for 8 floats per vertex.
	 */
	public static final VertexAttribute[] texture3DVertexAttributes = new VertexAttribute[]{
			new VertexAttribute(ATTRIBUTE_POSITION, VertexAttribute.GLKVertexAttribType.GLKVertexAttribPosition, 3, GLES20.GL_FLOAT),
			new VertexAttribute(ATTRIBUTE_NORMAL, VertexAttribute.GLKVertexAttribType.GLKVertexAttribNormal, 3, GLES20.GL_FLOAT),
			new VertexAttribute(ATTRIBUTE_TEXCOORD0, VertexAttribute.GLKVertexAttribType.GLKVertexAttribTexCoord0, 2, GLES20.GL_FLOAT)
	};

	/**
	 * Makes no GL calls. Uniform locations start at -1, and GL ignores uploads to location -1, so
	 * a slot that no loaded shader declares fails silently. The static lastProgram and lastTint
	 * caches are not reset here.
	 */
	public void init()
	{
		// GL_TEXTURE0 is GL's default active unit, so the mirror starts out matching GL.
		activeTextureNumber = GLES20.GL_TEXTURE0;
		activeVertexArray = null;
		uniformNames = new char[MAX_UNIFORMS][];
		for (int i = 0; i < MAX_UNIFORMS; i++)
		{
			uniformNames[i] = null;
		}
		attributeNames = new char[MAX_ATTRIBUTES][];
		for (int i = 0; i < MAX_ATTRIBUTES; i++)
		{
			attributeNames[i] = null;
		}

		programs = new int[MAX_PROGRAMS];
		programAttributes = new boolean[MAX_PROGRAMS][];
		uniforms = new int[MAX_PROGRAMS][];

		for (int i = 0; i < MAX_PROGRAMS; i++)
		{
			programs[i] = 0;
			programAttributes[i] = new boolean[MAX_ATTRIBUTES];
			for (int j = 0; j < MAX_ATTRIBUTES; j++)
			{
				programAttributes[i][j] = false;
			}
			uniforms[i] = new int[MAX_UNIFORMS];
			for (int j = 0; j < MAX_UNIFORMS; j++)
			{
				uniforms[i][j] = -1;
			}
		}
		boundUniforms = new int[MAX_UNIFORMS];

		// Blend stack with bmNone at the bottom; popBlendMode never removes that entry.
		blendModeCount = 1;
		blendModes = new Enums.BlendMode[100];
		blendModes[0] = Enums.BlendMode.bmNone;

		// These names must match the shader source; a name missing from a shader gets location -1.
		uniformNames[UNIFORM_MODELVIEW_MATRIX] = "u_modelViewMatrix".toCharArray();
		uniformNames[UNIFORM_MODELVIEWPROJECTION_MATRIX] = "u_modelViewProjectionMatrix".toCharArray();
		uniformNames[UNIFORM_NORMAL_MATRIX] = "u_normalMatrix".toCharArray();
		uniformNames[UNIFORM_TINT_COLOR0] = "u_tintColor0".toCharArray();
		uniformNames[UNIFORM_TEXTURE0] = "u_texture0".toCharArray();
		uniformNames[UNIFORM_TEXTURE1] = "u_texture1".toCharArray();

		attributeNames[ATTRIBUTE_POSITION] = "a_position".toCharArray();
		attributeNames[ATTRIBUTE_NORMAL] = "a_normal".toCharArray();
		attributeNames[ATTRIBUTE_TEXCOORD0] = "a_texCoord0".toCharArray();
	}

	/**
	 * Deletes every loaded program and sets its slot back to 0; names, textures and the blend and
	 * scissor stacks are kept.
	 */
	public void tearDown()
	{
		for (int i = 0; i < MAX_PROGRAMS; i++)
		{
			if (programs[i] != 0)
			{
				GLES20.glDeleteProgram(programs[i]);
				programs[i] = 0;
			}
		}
	}

	/**
	 * Shared one-element array used by the int overload below; it returns the first value GL
	 * writes for pname.
	 */
	static int _intArrayS1[] = new int[1];

	public static int glGetIntegerv(int pname, int param)
	{
		return glGetIntegerv(pname, _intArrayS1)[0];
	}

	/**
	 * Copies params into an IntBuffer, lets GL fill it, and copies the values back; params must be
	 * long enough for every value GL writes for pname, and the same array is returned.
	 */
	public static int[] glGetIntegerv(int pname, int[] params)
	{
		IntBuffer intBuffer = IntBuffer.allocate(params.length);
		for (int i = 0; i < params.length; i++)
		{
			intBuffer.put(i, params[i]);
		}

		GLES20.glGetIntegerv(pname, intBuffer);

		for (int i = 0; i < params.length; i++)
		{
			params[i] = intBuffer.get(i);
		}

		return params;
	}


	/**
	 * Generates one texture name and returns it.
	 */
	public static int genTextureOne()
	{
		IntBuffer intBuffer = IntBuffer.allocate(1);
		intBuffer.put(0, 0);
		GLES20.glGenTextures(1, intBuffer);
		return intBuffer.get(0);
	}

	public static int glGenFramebuffersOESOne()
	{
		IntBuffer intBuffer = IntBuffer.allocate(1);
		intBuffer.put(0, 0);
		GLES11Ext.glGenFramebuffersOES(1, intBuffer);
		return intBuffer.get(0);
	}

	public static int glGenFramebuffersOne()
	{
		IntBuffer intBuffer = IntBuffer.allocate(1);
		intBuffer.put(0, 0);
		GLES20.glGenFramebuffers(1, intBuffer);
		return intBuffer.get(0);
	}

	/**
	 * Deletes one name and returns the value read back from the buffer, which is the handle passed
	 * in.
	 */
	public static int glDeleteTextureOne(int texture)
	{
		IntBuffer intBuffer = IntBuffer.allocate(1);
		intBuffer.put(0, texture);
		GLES20.glDeleteTextures(1, intBuffer);
		return intBuffer.get(0);
	}

	public static int glDeleteFramebuffersOESOne(int texture)
	{
		IntBuffer intBuffer = IntBuffer.allocate(1);
		intBuffer.put(0, texture);
		GLES11Ext.glDeleteFramebuffersOES(1, intBuffer);
		return intBuffer.get(0);
	}

	public static int glDeleteFramebuffersOne(int texture)
	{
		IntBuffer intBuffer = IntBuffer.allocate(1);
		intBuffer.put(0, texture);
		GLES20.glDeleteFramebuffers(1, intBuffer);
		return intBuffer.get(0);
	}

	/**
	 * Clears the cache on every unit that holds tx, so that a new texture given the same name is
	 * not skipped by bindTexture. GL errors are only logged, and only in DEV_MODE.
	 */
	public void deleteTexture(int tx)
	{
		for (int i = 0; i < MAX_TEXTURE_BINDINGS; i++)
		{
			if (activeTextureIDs[i] == tx)
			{
				activeTextureIDs[i] = 0;
			}
		}
		IntBuffer intBuffer = IntBuffer.allocate(1);
		intBuffer.put(0, tx);
		GLES20.glDeleteTextures(1, intBuffer);
		if (STAppConfig.DEV_MODE)
		{
			checkGlError("deleteTexture", false);
		}
	}

	public void setActiveTextureNumber(int number)
	{
		if (number != activeTextureNumber)
		{
			GLES20.glActiveTexture(number);
			activeTextureNumber = number;
		}
	}

	/**
	 * Binds to GL_TEXTURE_2D on the current unit only when the cache differs, and returns tx for
	 * chaining.
	 */
	public int bindTexture(int tx)
	{
		if (tx != activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0])
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tx);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = tx;
		}
		return tx;
	}

	/**
	 * Leaves textureNumber as the active unit afterward.
	 */
	public int bindTextureIntoTextureNumber(int tx, int textureNumber)
	{
		if (textureNumber != activeTextureNumber)
		{
			GLES20.glActiveTexture(textureNumber);
			activeTextureNumber = textureNumber;
		}

		if (tx != activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0])
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tx);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = tx;
		}
		return tx;
	}

	/**
	 * Puts the previous unit back afterward, so the active unit seen by callers is unchanged.
	 */
	public int bindTextureIntoAndReturnFromTextureNumber(int tx, int textureNumber)
	{
		int oldNumber = activeTextureNumber;

		if (textureNumber != activeTextureNumber)
		{
			GLES20.glActiveTexture(textureNumber);
			activeTextureNumber = textureNumber;
		}

		if (tx != activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0])
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tx);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = tx;
		}

		if (oldNumber != activeTextureNumber)
		{
			GLES20.glActiveTexture(oldNumber);
			activeTextureNumber = oldNumber;
		}
		return tx;
	}


	/**
	 * Unbinds only when the cache says tx is on the current unit; any other texture is left bound.
	 */
	public void unbindTexture(int tx)
	{
		if (tx == activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0])
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = 0;
		}
	}

	/**
	 * Leaves textureNumber active; the variant below puts the previous unit back.
	 */
	public void unbindTextureFromTextureNumber(int tx, int textureNumber)
	{
		if (textureNumber != activeTextureNumber)
		{
			GLES20.glActiveTexture(textureNumber);
			activeTextureNumber = textureNumber;
		}

		if (tx == activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0])
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = 0;
		}
	}

	public void unbindTextureFromAndReturnFromTextureNumber(int tx, int textureNumber)
	{
		int oldNumber = activeTextureNumber;

		if (textureNumber != activeTextureNumber)
		{
			GLES20.glActiveTexture(textureNumber);
			activeTextureNumber = textureNumber;
		}

		if (tx == activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0])
		{
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			activeTextureIDs[activeTextureNumber - GLES20.GL_TEXTURE0] = 0;
		}

		if (oldNumber != activeTextureNumber)
		{
			GLES20.glActiveTexture(oldNumber);
			activeTextureNumber = oldNumber;
		}
	}

	/**
	 * Static records cleared when a null array is bound; -1 means no buffer is recorded.
	 */
	public static VertexArray lastVertexArray = null;
	public static int lastVertexBuffer = -1;

	/**
	 * A non-null array binds itself through __bindArray; null unbinds GL_ARRAY_BUFFER and clears
	 * both static records. Passing the array that is already active does nothing.
	 */
	public void bindVertexArray(VertexArray va)
	{
		if (va != activeVertexArray)
		{
			if (va != null)
			{
				va.__bindArray();
			}
			else
			{
				GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
				lastVertexArray = null;
				lastVertexBuffer = -1;
			}
			activeVertexArray = va;
		}
	}

	public void addUniform(String name, int index)
	{
		addUniform(name.toCharArray(), index);
	}

	/**
	 * A name only matters for programs loaded afterward, since locations are looked up in
	 * loadShadersVertex; index must be below MAX_UNIFORMS.
	 */
	public void addUniform(char[] name, int index)
	{
		uniformNames[index] = name;
	}

	/**
	 * index must be below MAX_ATTRIBUTES; the name is read when attribute locations are bound
	 * before linking.
	 */
	public void addAttribute(char[] name, int index)
	{
		attributeNames[index] = name;
	}

	public static int loadShader(int type, String fileName)
	{
		int shader = 0;
		try
		{
			// Short strings are asset paths, longer ones are the shader source itself
			if (fileName.length() < 100)
			{
				// Load file from assets
				AssetManager am = Application.context.getAssets();
				// Paths built by loadShadersVertex have 26 characters plus the name, so any name
				// under 74 characters is read as an asset.
				InputStream is = am.open(fileName);
				// Open and read from it
				StringBuffer sb = new StringBuffer("");
				byte[] buffer = new byte[1024];
				// Appends whole 1024-byte buffers, so the last, partly filled chunk adds trailing
				// zero bytes; trim() below strips them, because they count as whitespace.
				while (is.read(buffer) != -1)
				{
					String str = new String(buffer);
					buffer = new byte[1024];
					sb.append(str);
				}
				// Convert to OpenGL lang string
				fileName = sb.toString().trim();
			}

			// Create Shader Object
			shader = GLES20.glCreateShader(type);

			// Load Shader Source
			GLES20.glShaderSource(shader, fileName);

			// Compile Shader
			GLES20.glCompileShader(shader);

			// Check for compile errors
			int compiled[] = new int[1];
			GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
			if (compiled[0] == 0)
			{
				String infoLog = GLES20.glGetShaderInfoLog(shader);
				// Compile failures and asset errors both go to D.fatal; shader stays 0 only if the
				// failure happens before glCreateShader.
				throw new Exception(infoLog);
			}
		}
		catch (Exception ex)
		{
			D.fatal(ex);
		}

		return shader;
	}

	/**
	 * Loops because GL can hold several error flags and returns one per glGetError call; every
	 * flag is logged and cleared, and the call throws only when forceCrash is set and an error was
	 * found.
	 */
	public static void checkGlError(String descr, boolean forceCrash)
	{
		boolean bFoundError = false;
		int glError = -1;
		while ((glError = GLES20.glGetError()) != GLES20.GL_NO_ERROR)
		{
			D.error(descr + ": glError " + glError);
			bFoundError = true;
		}
		if (bFoundError && forceCrash)
		{
			throw new RuntimeException(descr + ": glError " + glError);
		}
	}

	/**
	 * Uses the same base name for the .vsh and .fsh files.
	 */
	public boolean loadShaders(String name, int program, VertexAttribute[] attribute, int attribCount)
	{
		return loadShadersVertex(name, name, program, attribute, attribCount);
	}

	public boolean loadShadersVertex(String vertexFileName, String fragmentFileName, int program, VertexAttribute[] attribute, int attribCount)
	{
		// Create shader program
		programs[program] = GLES20.glCreateProgram();

		// Create and compile vertex shader
		int vertShader = loadShader(GLES20.GL_VERTEX_SHADER, "GameResources/Shaders/" + vertexFileName + ".vsh");

		if (vertShader == 0)
		{
			return false;
		}

		// Create and compile fragment shader
		int fragShader = loadShader(GLES20.GL_FRAGMENT_SHADER, "GameResources/Shaders/" + fragmentFileName + ".fsh");

		if (fragShader == 0)
		{
			return false;
		}

		// Attach vertex shader to program
		GLES20.glAttachShader(programs[program], vertShader);

		// Attach fragment shader to program
		GLES20.glAttachShader(programs[program], fragShader);

		// Bind attribute locations
		// This needs to be done prior to linking
		for (int i = 0; i < attribCount; i++)
		{
			// The location comes from the attribute's index, and the name from attributeNames at
			// its customIndex; attribCount must not exceed the array length.
			GLES20.glBindAttribLocation(programs[program], attribute[i].index.getValue(), String.copyValueOf(attributeNames[attribute[i].customIndex]));
		}

		// Link program
		if (!linkProgram(programs[program]))
		{
			D.e("Failed to link program: %d", new Object[]{Integer.valueOf(programs[program])});

			if (vertShader != 0)
			{
				GLES20.glDeleteShader(vertShader);
			}
			if (fragShader != 0)
			{
				GLES20.glDeleteShader(fragShader);
			}
			if (programs[program] != 0)
			{
				GLES20.glDeleteProgram(programs[program]);
				programs[program] = 0;
			}
			return false;
		}

		// Get uniform locations
		for (int i = 0; i < MAX_UNIFORMS; i++)
		{
			// get location or -1 if not found
			char[] uniformName = uniformNames[i];
			if (uniformName != null)
			{
				// Slots without a name keep whatever value was stored before, -1 after init.
				uniforms[program][i] = GLES20.glGetUniformLocation(programs[program], String.copyValueOf(uniformName));
			}
		}

		// Release vertex and fragment shaders
		if (vertShader != 0)
		{
			GLES20.glDetachShader(programs[program], vertShader);
			GLES20.glDeleteShader(vertShader);
		}
		if (fragShader != 0)
		{
			GLES20.glDetachShader(programs[program], fragShader);
			GLES20.glDeleteShader(fragShader);
		}
		// bindProgram fills boundUniforms for this slot, which the sampler assignments then use:
		// u_texture0 reads unit 0 and u_texture1 reads unit 1. If the shader lacks either sampler,
		// its location is -1 and GL ignores the call.
		bindProgram(program);
		GLES20.glUniform1i(boundUniforms[UNIFORM_TEXTURE0], 0);
		GLES20.glUniform1i(boundUniforms[UNIFORM_TEXTURE1], 1);
		return true;
	}

	/**
	 * Links and returns GL_LINK_STATUS as a boolean; the info log is not read.
	 */
	public boolean linkProgram(int prog)
	{
		int status;
		GLES20.glLinkProgram(prog);
		IntBuffer iB = IntBuffer.allocate(1);
		GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, iB);
		status = iB.get(0);
		return status != 0;
	}

	/**
	 * Changes x in place. Under bmBlend and bmAdd all four channels are multiplied by alpha, for
	 * premultiplied alpha; other modes leave the color unchanged. Under bmBlend, (1, 0.5, 0, 1)
	 * with alpha 0.5 becomes (0.5, 0.25, 0, 0.5).
	 */
	public static FloatColor fadeFloatColorRef(FloatColor x, float alpha)
	{
		if (alpha == 1.0f)
		{
			return x;
		}
		switch (GLUtil.sharedUtil().blendMode())
		{
			case bmBlend:
				x.red *= alpha;
				x.green *= alpha;
				x.blue *= alpha;
				x.alpha *= alpha;
				break;
			case bmAdd:
				x.red *= alpha;
				x.green *= alpha;
				x.blue *= alpha;
				x.alpha *= alpha;
				break;
			default:
		}
		return x;
	}

	/**
	 * Copies A into x first, so A itself is not modified.
	 */
	public static FloatColor fadeFloatColor(FloatColor x, FloatColor A, float alpha)
	{
		x.set(A);
		return fadeFloatColorRef(x, alpha);
	}

	/**
	 * Entries 0 to blendModeCount-1 are valid, and the top of the stack is at blendModeCount-1.
	 */
	private Enums.BlendMode[] blendModes;
	public int blendModeCount;

	public Enums.BlendMode blendMode()
	{
		return blendModes[blendModeCount - 1];
	}

	/**
	 * Replaces the top entry rather than pushing, and calls glBlendFunc only on a change. Modes
	 * other than bmBlend and bmAdd are only recorded, so the previous blend function stays in
	 * effect; GL_BLEND is not enabled here.
	 */
	public void setBlendMode(Enums.BlendMode blendMode)
	{
		if (blendMode != blendModes[blendModeCount - 1])
		{
			blendModes[blendModeCount - 1] = blendMode;
			switch (blendMode)
			{
				case bmBlend:
				{
					GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
				}
				break;
				case bmAdd:
				{
					GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
				}
				break;
				default:
					break;
			}
		}
	}

	/**
	 * When the count passes the array length, the array grows to count+10 (101 entries in use
	 * gives length 111). Then bm is written into the new top slot.
	 */
	public void pushBlendMode(Enums.BlendMode bm)
	{
		blendModeCount++;
		if (blendModes.length < blendModeCount)
		{
			Enums.BlendMode[] newBlendModes = new Enums.BlendMode[blendModeCount + 10];
			for (int i = 0; i < blendModes.length; i++)
			{
				newBlendModes[i] = blendModes[i];
			}
			blendModes = newBlendModes;
		}
		setBlendMode(bm);
	}

	/**
	 * Writes the lower mode into the top slot before decrementing, so setBlendMode compares
	 * against the mode being popped and changes GL only if the two differ; with one entry this
	 * does nothing.
	 */
	public void popBlendMode()
	{
		if (blendModeCount == 1)
		{
			return;
		}
		setBlendMode(blendModes[blendModeCount - 2]);
		blendModeCount--;
	}

	/**
	 * lastProgram starts at MAX_PROGRAMS, which no slot can equal, so the first bindProgram always
	 * calls glUseProgram. lastTint, lastProgramFP and lastUniformForFP record the last tint
	 * upload.
	 */
	public static int lastProgram = MAX_PROGRAMS;
	public static FloatColor lastTint = new FloatColor(-1, -1, -1, -1);
	public static int lastProgramFP = -1;
	public static int lastUniformForFP = -1;

	/**
	 * Checks the static lastProgram rather than boundProgram. If the slot is empty,
	 * glUseProgram(0) is called. All 64 locations are copied so that slot-based uploads reach the
	 * new program.
	 */
	public void bindProgram(int programNo)
	{
		if (programNo != lastProgram)
		{
			GLES20.glUseProgram(programs[programNo]);
			boundProgram = programNo;
			for (int n = 0; n < MAX_UNIFORMS; n++)
			{
				boundUniforms[n] = uniforms[programNo][n];
			}
			lastProgram = programNo;
		}
	}

	/**
	 * Uploads m as the MVP uniform with transpose false, which OpenGL ES 2.0 requires.
	 */
	public GLKMatrix4 bind2DMatrix(GLKMatrix4 m)
	{
		GLES20.glUniformMatrix4fv(boundUniforms[UNIFORM_MODELVIEWPROJECTION_MATRIX], 1, false, m.val, 0);
		return m;
	}

	/**
	 * Allocates p*mv for the MVP on each call and derives the normal matrix as the
	 * inverse-transpose of mv's upper 3x3; bind_mv false skips only the model-view upload.
	 */
	public GLKMatrix4 bind3DMatricesMV(GLKMatrix4 mv, GLKMatrix4 p, boolean bind_mv)
	{
		if (bind_mv)
		{
			GLES20.glUniformMatrix4fv(boundUniforms[UNIFORM_MODELVIEW_MATRIX], 1, false, mv.val, 0);
		}
		GLES20.glUniformMatrix4fv(boundUniforms[UNIFORM_MODELVIEWPROJECTION_MATRIX], 1, false, GLKit.GLKMatrix4MultiplyNew(p, mv).val, 0);
		GLES20.glUniformMatrix3fv(boundUniforms[UNIFORM_NORMAL_MATRIX], 1, false, GLKit.GLKMatrix3InvertAndTranspose(GLKit.GLKMatrix4GetMatrix3(mv), null).val, 0);
		return mv;
	}

	/**
	 * Scratch color that the faded binds overwrite, so the caller's color is never changed.
	 */
	static FloatColor tmp1FC = new FloatColor();

	/**
	 * Uniform values stay with each program in GL, so the skip needs the same RGBA and the same
	 * program as the last tint upload.
	 */
	public void bindFloatColor(FloatColor c)
	{
		if (lastTint.alpha == c.alpha && lastTint.red == c.red && lastTint.green == c.green && lastTint.blue == c.blue && lastProgramFP == lastProgram)
		{
			return;
		}
		GLES20.glUniform4f(boundUniforms[UNIFORM_TINT_COLOR0], c.red, c.green, c.blue, c.alpha);
		lastTint.set(c);
		lastProgramFP = lastProgram;
	}

	/**
	 * Caches the faded color, and skips the upload only when the faded color and the program
	 * match the last upload.
	 */
	public void bindFloatColor(FloatColor c, float alpha)
	{
		// Copies c into the scratch color before fading, so c stays unchanged; two inputs that
		// fade to the same color count as equal.
		FloatColor x = fadeFloatColorRef(tmp1FC.set(c), alpha);
		if (lastTint.alpha == x.alpha && lastTint.red == x.red && lastTint.green == x.green && lastTint.blue == x.blue && lastProgramFP == lastProgram)
		{
			return;
		}
		GLES20.glUniform4f(boundUniforms[UNIFORM_TINT_COLOR0], x.red, x.green, x.blue, x.alpha);
		lastTint.set(x);
		lastProgramFP = lastProgram;
	}

	/**
	 * Uploads directly to slot udi, with no cache check and no update of lastTint.
	 */
	public void bindFloatColor(FloatColor c, int udi)
	{
		GLES20.glUniform4f(boundUniforms[udi], c.red, c.green, c.blue, c.alpha);
	}

    public void bindFloatColor(FloatColor c, float alpha, int udi)
    {
        FloatColor x = fadeFloatColorRef(tmp1FC.set(c), alpha);
        // Also matches the uniform slot, so the same color sent to a different slot is still
        // uploaded.
        if (lastTint.alpha == x.alpha && lastTint.red == x.red && lastTint.green == x.green && lastTint.blue == x.blue && GLUtil.lastUniformForFP == udi && lastProgramFP == lastProgram)
        {
            return;
        }
        GLES20.glUniform4f(boundUniforms[udi], x.red, x.green, x.blue, x.alpha);
        lastTint.set(x);
        GLUtil.lastUniformForFP = udi;
        lastProgramFP = lastProgram;
    }

    /**
     * Sends the point's asArray values as one vec2.
     */
    public void bindCGPoint(CGPoint p, int udi)
	{
		GLES20.glUniform2fv(boundUniforms[udi], 1, p.asArray(), 0);
	}

	/**
	 * Sends the rect's asArray values as one vec4.
	 */
	public void bindCGRect(CGRect p, int udi)
	{
		GLES20.glUniform4fv(boundUniforms[udi], 1, p.asArray(), 0);
	}

	public void bindFloatPoint(FloatPoint p, int udi)
	{
		GLES20.glUniform2fv(boundUniforms[udi], 1, p.asArray(), 0);
	}

	/**
	 * Uploads white faded by alpha: (a,a,a,a) under bmBlend and bmAdd, and opaque white under
	 * other modes; lastTint is not touched.
	 */
	public void bindFloatColorAlpha(float alpha)
	{
		FloatColor c = tmp1FC.set(Util._opaqueWhite);
		fadeFloatColorRef(c, alpha);
		GLES20.glUniform4f(boundUniforms[UNIFORM_TINT_COLOR0], c.red, c.green, c.blue, c.alpha);
	}

    public void bindFloatColorAlpha(float alpha, int udi)
    {
        FloatColor c = tmp1FC.set(Util._opaqueWhite);
        fadeFloatColorRef(c, alpha);
        GLES20.glUniform4f(boundUniforms[udi], c.red, c.green, c.blue, c.alpha);
    }

    public void bindFloatRect(FloatRect tRect, int udi)
	{
		GLES20.glUniform4fv(boundUniforms[udi], 1, tRect.asArray(), 0);
	}

	/**
	 * These uploaders map a slot to the current program's location; a slot the program lacks has
	 * location -1, and GL ignores the upload.
	 */
	public void bindUniform1f(int udi, float v0)
	{
		GLES20.glUniform1f(boundUniforms[udi], v0);
	}

	public void bindUniform1fv(int udi, int count, float[] v)
	{
		GLES20.glUniform1fv(boundUniforms[udi], count, v, 0);
	}

	public void bindUniform1i(int udi, int v0)
	{
		GLES20.glUniform1i(boundUniforms[udi], v0);
	}

	public void bindUniform1iv(int udi, int count, int[] v)
	{
		GLES20.glUniform1iv(boundUniforms[udi], count, v, 0);
	}

	public void bindUniform2f(int udi, float v0, float v1)
	{
		GLES20.glUniform2f(boundUniforms[udi], v0, v1);
	}

	public void bindUniform2fv(int udi, int count, float[] v)
	{
		GLES20.glUniform2fv(boundUniforms[udi], count, v, 0);
	}

	public void bindUniform2i(int udi, int v0, int v1)
	{
		GLES20.glUniform2i(boundUniforms[udi], v0, v1);
	}

	public void bindUniform2iv(int udi, int count, int[] v)
	{
		GLES20.glUniform2iv(boundUniforms[udi], count, v, 0);
	}

	public void bindUniform3f(int udi, float v0, float v1, float v2)
	{
		GLES20.glUniform3f(boundUniforms[udi], v0, v1, v2);
	}

	public void bindUniform3fv(int udi, int count, float[] v)
	{
		GLES20.glUniform3fv(boundUniforms[udi], count, v, 0);
	}

	public void bindUniform3i(int udi, int v0, int v1, int v2)
	{
		GLES20.glUniform3i(boundUniforms[udi], v0, v1, v2);
	}

	public void bindUniform3iv(int udi, int count, int[] v)
	{
		GLES20.glUniform3iv(boundUniforms[udi], count, v, 0);
	}

	public void bindUniform4f(int udi, float v0, float v1, float v2, float v3)
	{
		GLES20.glUniform4f(boundUniforms[udi], v0, v1, v2, v3);
	}

	public void bindUniform4fv(int udi, int count, float[] v)
	{
		GLES20.glUniform4fv(boundUniforms[udi], count, v, 0);
	}

	public void bindUniform4i(int udi, int v0, int v1, int v2, int v3)
	{
		GLES20.glUniform4i(boundUniforms[udi], v0, v1, v2, v3);
	}

	public void bindUniform4iv(int udi, int count, int[] v)
	{
		GLES20.glUniform4iv(boundUniforms[udi], count, v, 0);
	}

	public void bindUniformMatrix2fv(int udi, int count, boolean transpose, float[] v)
	{
		GLES20.glUniformMatrix2fv(boundUniforms[udi], count, transpose, v, 0);
	}

	public void bindUniformMatrix3fv(int udi, int count, boolean transpose, float[] v)
	{
		GLES20.glUniformMatrix3fv(boundUniforms[udi], count, transpose, v, 0);
	}

	public void bindUniformMatrix4fv(int udi, int count, boolean transpose, float[] v)
	{
		GLES20.glUniformMatrix4fv(boundUniforms[udi], count, transpose, v, 0);
	}

	/**
	 * Singly linked stack with the top first; null means scissoring is off.
	 */
	ScissorElement scissors; // list

	public void applyScissor()
	{
		if (scissors != null)
		{
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			// Converts the top rect from a y-down origin to GL's bottom-left pixels and truncates;
			// ratio 2, bufferHeight 1000 and rect (10,20,100,50) give (20, 1000-70*2=860, 200,
			// 100). Outer rects are not intersected.
			GLES20.glScissor((int) (scissors.rect.origin.x * bufferRatio),
					(int) (bufferHeight - (scissors.rect.origin.y + scissors.rect.size.height) * bufferRatio),
					(int) (scissors.rect.size.width * bufferRatio),
					(int) (scissors.rect.size.height * bufferRatio));
		}
		else
		{
			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
		}
	}

	public void pushScissorX(float x, float y, float w, float h)
	{
		ScissorElement se = P.SE.next();
		// Negative sizes become 0, because glScissor rejects a negative width or height.
		se.rect.set(x, y, M.MAX(w, 0), M.MAX(h, 0));
		se.next = this.scissors;
		this.scissors = se;
		applyScissor();
	}

	public void pushScissorRect(CGRect frame)
	{
		this.pushScissorX(frame.origin.x, frame.origin.y, frame.size.width, frame.size.height);
	}

	/**
	 * Replaces the top rect in place; when the stack is empty it does nothing.
	 */
	public void updateScissorX(float x, float y, float w, float h)
	{
		if (scissors == null)
		{
			return;
		}
		scissors.rect.set(x, y, M.MAX(w, 0), M.MAX(h, 0));
		applyScissor();
	}

	public void updateScissorRect(CGRect frame)
	{
		this.updateScissorX(frame.origin.x, frame.origin.y, frame.size.width, frame.size.height);
	}

	/**
	 * Falls back to the previous rect, or turns scissoring off when none is left; extra pops are
	 * ignored.
	 */
	public void popScissor()
	{
		if (scissors == null)
		{
			return;
		}
		this.scissors = scissors.next;
		applyScissor();
	}

	public enum seVer
	{Center, Top, Bottom}

	public enum seHor
	{Center, Right, Left}
}
