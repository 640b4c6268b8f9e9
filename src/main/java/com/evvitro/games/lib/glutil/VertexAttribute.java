package com.evvitro.games.lib.glutil;

import com.evvitro.games.engine.core.IntRef;
import com.evvitro.games.lib.interop.NSData;

/**
 * One vertex attribute of a VertexArray: customIndex names it in GLUtil's attribute names
 * (ATTRIBUTE_*), index gives its GL location, size is its component count and type its GL
 * component type (e.g. GL_FLOAT).
 */
public class VertexAttribute
{
	/**
	 * GLKit's vertex attribute locations; getValue is the location bound with
	 * glBindAttribLocation.
	 */
	public enum GLKVertexAttribType
	{
		GLKVertexAttribPosition(0),
		GLKVertexAttribNormal(1),
		GLKVertexAttribColor(2),
		GLKVertexAttribTexCoord0(3),
		GLKVertexAttribTexCoord1(4);

		private final int value;

		GLKVertexAttribType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Reads the location as an int and returns its constant, or null for an unknown value.
		 */
		public static GLKVertexAttribType getFromData(NSData data, IntRef index)
		{
			int v = data.getInt(index);
			// Compares value rather than ordinal, so the result stays right if the constants are
			// reordered.
			for (GLKVertexAttribType t : values())
			{
				if (t.value == v)
				{
					return t;
				}
			}
			// An unknown location maps to no constant, so callers must handle null.
			return null;
		}
	}

	public int customIndex;
	public GLKVertexAttribType index;
	/**
	 * Component count per vertex, e.g. 2 for a position with only x and y.
	 */
	public int size;
	public int type;

	public VertexAttribute(int customIndex, GLKVertexAttribType index, int size, int type)
	{
		this.customIndex = customIndex;
		this.index = index;
		this.size = size;
		this.type = type;
	}
}
