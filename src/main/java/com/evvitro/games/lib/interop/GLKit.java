package com.evvitro.games.lib.interop;

/**
 * GLKMath functions on GLKMatrix4/GLKMatrix3 (column-major, as in GLKit). Matrices combine by
 * post-multiplication: Translate(r, m, ...) gives r = m * T, Multiply(r, a, b) gives r = a * b.
 * Fn(result, src, ...) writes into result and returns it (result may be src), FnSelf(m, ...)
 * changes m and returns it, FnNew and Make/Identity allocate.
 */
public final class GLKit {

	public static GLKMatrix4 GLKMatrix4Identity() {
		return new GLKMatrix4();
	}

	/**
	 * Same projection as glOrtho.
	 */
	public static GLKMatrix4 GLKMatrix4MakeOrtho(float left, float right, float bottom, float top, float nearZ, float farZ) {
		GLKMatrix4 m = new GLKMatrix4();
		m.setToOrtho(left, right, bottom, top, nearZ, farZ);
		return m;
	}

	public static GLKMatrix4 GLKMatrix4MakeScale(float sx, float sy, float sz) {
		GLKMatrix4 m = new GLKMatrix4();
		m.setToScaling(sx, sy, sz);
		return m;
	}

	public static GLKMatrix4 GLKMatrix4MakeTranslation(float tx, float ty, float tz) {
		GLKMatrix4 m = new GLKMatrix4();
		m.setToTranslation(tx, ty, tz);
		return m;
	}

	/**
	 * result = left * right; result may be left or right.
	 */
	public static GLKMatrix4 GLKMatrix4Multiply(GLKMatrix4 result, GLKMatrix4 left, GLKMatrix4 right) {
		float[] a = left.val;
		float[] b = right.val;
		// Every product goes into locals before result is written, which lets result be left or
		// right. Column-major: r[col*4+row] = sum over k of a[k*4+row] * b[col*4+k].
		float r0 = a[0] * b[0] + a[4] * b[1] + a[8] * b[2] + a[12] * b[3];
		float r1 = a[1] * b[0] + a[5] * b[1] + a[9] * b[2] + a[13] * b[3];
		float r2 = a[2] * b[0] + a[6] * b[1] + a[10] * b[2] + a[14] * b[3];
		float r3 = a[3] * b[0] + a[7] * b[1] + a[11] * b[2] + a[15] * b[3];
		float r4 = a[0] * b[4] + a[4] * b[5] + a[8] * b[6] + a[12] * b[7];
		float r5 = a[1] * b[4] + a[5] * b[5] + a[9] * b[6] + a[13] * b[7];
		float r6 = a[2] * b[4] + a[6] * b[5] + a[10] * b[6] + a[14] * b[7];
		float r7 = a[3] * b[4] + a[7] * b[5] + a[11] * b[6] + a[15] * b[7];
		float r8 = a[0] * b[8] + a[4] * b[9] + a[8] * b[10] + a[12] * b[11];
		float r9 = a[1] * b[8] + a[5] * b[9] + a[9] * b[10] + a[13] * b[11];
		float r10 = a[2] * b[8] + a[6] * b[9] + a[10] * b[10] + a[14] * b[11];
		float r11 = a[3] * b[8] + a[7] * b[9] + a[11] * b[10] + a[15] * b[11];
		float r12 = a[0] * b[12] + a[4] * b[13] + a[8] * b[14] + a[12] * b[15];
		float r13 = a[1] * b[12] + a[5] * b[13] + a[9] * b[14] + a[13] * b[15];
		float r14 = a[2] * b[12] + a[6] * b[13] + a[10] * b[14] + a[14] * b[15];
		float r15 = a[3] * b[12] + a[7] * b[13] + a[11] * b[14] + a[15] * b[15];
		float[] r = result.val;
		r[0] = r0;
		r[1] = r1;
		r[2] = r2;
		r[3] = r3;
		r[4] = r4;
		r[5] = r5;
		r[6] = r6;
		r[7] = r7;
		r[8] = r8;
		r[9] = r9;
		r[10] = r10;
		r[11] = r11;
		r[12] = r12;
		r[13] = r13;
		r[14] = r14;
		r[15] = r15;
		return result;
	}

	public static GLKMatrix4 GLKMatrix4MultiplyNew(GLKMatrix4 left, GLKMatrix4 right) {
		return GLKMatrix4Multiply(new GLKMatrix4(), left, right);
	}

	/**
	 * left = left * right.
	 */
	public static GLKMatrix4 GLKMatrix4MultiplySelf(GLKMatrix4 left, GLKMatrix4 right) {
		return GLKMatrix4Multiply(left, left, right);
	}

	/**
	 * result = m * T(tx, ty, tz): only the translation column changes. As in GLKit, m[15] is kept.
	 */
	public static GLKMatrix4 GLKMatrix4Translate(GLKMatrix4 result, GLKMatrix4 m, float tx, float ty, float tz) {
		float[] a = m.val;
		float[] r = result.val;
		// Example: m a pure translation by (5,0,0), translated by (1,2,0), gives column 3 =
		// (6,2,0).
		float r12 = a[0] * tx + a[4] * ty + a[8] * tz + a[12];
		float r13 = a[1] * tx + a[5] * ty + a[9] * tz + a[13];
		float r14 = a[2] * tx + a[6] * ty + a[10] * tz + a[14];
		// When result is m, the other columns are already in place; otherwise copy the first three
		// columns and m[15].
		if (r != a) {
			System.arraycopy(a, 0, r, 0, 12);
			r[15] = a[15];
		}
		r[12] = r12;
		r[13] = r13;
		r[14] = r14;
		return result;
	}

	public static GLKMatrix4 GLKMatrix4TranslateSelf(GLKMatrix4 m, float tx, float ty, float tz) {
		return GLKMatrix4Translate(m, m, tx, ty, tz);
	}

	/**
	 * result = m * S(sx, sy, sz): the first three columns are scaled, the translation is kept.
	 */
	public static GLKMatrix4 GLKMatrix4Scale(GLKMatrix4 result, GLKMatrix4 m, float sx, float sy, float sz) {
		float[] a = m.val;
		float[] r = result.val;
		// Each element reads only its own index of m, so result may be m without locals.
		r[0] = a[0] * sx;
		r[1] = a[1] * sx;
		r[2] = a[2] * sx;
		r[3] = a[3] * sx;
		r[4] = a[4] * sy;
		r[5] = a[5] * sy;
		r[6] = a[6] * sy;
		r[7] = a[7] * sy;
		r[8] = a[8] * sz;
		r[9] = a[9] * sz;
		r[10] = a[10] * sz;
		r[11] = a[11] * sz;
		// The translation is copied unchanged, because the scale acts before m's translation.
		r[12] = a[12];
		r[13] = a[13];
		r[14] = a[14];
		r[15] = a[15];
		return result;
	}

	public static GLKMatrix4 GLKMatrix4ScaleSelf(GLKMatrix4 m, float sx, float sy, float sz) {
		return GLKMatrix4Scale(m, m, sx, sy, sz);
	}

	/**
	 * result = m * Rz(radians), counter-clockwise for positive radians: only the first two
	 * columns change.
	 */
	public static GLKMatrix4 GLKMatrix4RotateZ(GLKMatrix4 result, GLKMatrix4 m, float radians) {
		// Example: radians = PI/2 gives c about 0 and s = 1, so column 0 becomes old column 1 and
		// column 1 becomes minus old column 0.
		float c = (float) Math.cos(radians);
		float s = (float) Math.sin(radians);
		float[] a = m.val;
		float[] r = result.val;
		float r0 = a[0] * c + a[4] * s;
		float r1 = a[1] * c + a[5] * s;
		float r2 = a[2] * c + a[6] * s;
		float r3 = a[3] * c + a[7] * s;
		float r4 = a[4] * c - a[0] * s;
		float r5 = a[5] * c - a[1] * s;
		float r6 = a[6] * c - a[2] * s;
		float r7 = a[7] * c - a[3] * s;
		// Columns 2 and 3 are unchanged; they are copied only when result is another matrix.
		if (r != a) {
			System.arraycopy(a, 8, r, 8, 8);
		}
		r[0] = r0;
		r[1] = r1;
		r[2] = r2;
		r[3] = r3;
		r[4] = r4;
		r[5] = r5;
		r[6] = r6;
		r[7] = r7;
		return result;
	}

	public static GLKMatrix4 GLKMatrix4RotateZSelf(GLKMatrix4 m, float radians) {
		return GLKMatrix4RotateZ(m, m, radians);
	}

	/**
	 * The upper-left 3x3 of m, as a new matrix.
	 */
	public static GLKMatrix3 GLKMatrix4GetMatrix3(GLKMatrix4 m) {
		GLKMatrix3 r = new GLKMatrix3();
		// libGDX Matrix3.set(Matrix4) takes the upper-left 3x3 and drops the translation.
		r.set(m);
		return r;
	}

	/**
	 * A new matrix holding the transposed inverse of m. As in GLKit, a singular m gives the
	 * identity and isInvertible (may be null) receives whether m could be inverted.
	 */
	public static GLKMatrix3 GLKMatrix3InvertAndTranspose(GLKMatrix3 m, boolean[] isInvertible) {
		// Works on a copy, so m is left unchanged.
		GLKMatrix3 r = new GLKMatrix3(m.val);
		// An exact zero test: a nearly singular m still counts as invertible and may give very
		// large values.
		boolean invertible = r.det() != 0;
		if (isInvertible != null) {
			isInvertible[0] = invertible;
		}
		if (!invertible) {
			return new GLKMatrix3();
		}
		// The transposed inverse keeps normals perpendicular to surfaces under non-uniform scale.
		r.inv().transpose();
		return r;
	}

	/**
	 * m * (v, 1), divided by the resulting w, as a new vector.
	 */
	public static GLKVector3 GLKMatrix4MultiplyAndProjectVector3(GLKMatrix4 m, GLKVector3 v) {
		GLKVector3 r = new GLKVector3(v.x, v.y, v.z);
		// prj divides by w, so a w of 0 gives infinite or NaN components.
		r.prj(m);
		return r;
	}

	/**
	 * m * v as a new vector.
	 */
	public static GLKVector4 GLKMatrix4MultiplyVector4(GLKMatrix4 m, GLKVector4 v) {
		// Unlike the projecting version, w is kept and nothing is divided.
		float[] a = m.val;
		return new GLKVector4(
				a[0] * v.x + a[4] * v.y + a[8] * v.z + a[12] * v.w,
				a[1] * v.x + a[5] * v.y + a[9] * v.z + a[13] * v.w,
				a[2] * v.x + a[6] * v.y + a[10] * v.z + a[14] * v.w,
				a[3] * v.x + a[7] * v.y + a[11] * v.z + a[15] * v.w);
	}

	public static GLKVector3 GLKVector3Make(float x, float y, float z) {
		return new GLKVector3(x, y, z);
	}

	public static GLKVector4 GLKVector4Make(float x, float y, float z, float w) {
		return new GLKVector4(x, y, z, w);
	}
}
