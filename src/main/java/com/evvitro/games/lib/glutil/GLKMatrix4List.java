package com.evvitro.games.lib.glutil;

import com.evvitro.games.lib.interop.GLKMatrix4;

import java.util.ArrayList;

/**
 * A growing list of matrices kept by value (an added matrix is copied), e.g. the particle copy
 * matrices of an EmitterInst.
 */
public class GLKMatrix4List
{
	/**
	 * Kept equal to matrices.size() by init and addMatrix.
	 */
	public int count;
	ArrayList<GLKMatrix4> matrices = new ArrayList<GLKMatrix4>();

	/**
	 * Empties the same list for reuse and returns this for chaining.
	 */
	public GLKMatrix4List init()
	{
		matrices.clear();
		count = 0;
		return this;
	}

	public void addMatrix(GLKMatrix4 m)
	{
		matrices.add(new GLKMatrix4(m.val));
		count = matrices.size();
	}

	public GLKMatrix4 getMatrixAtIndex(int i)
	{
		return matrices.get(i);
	}
}
