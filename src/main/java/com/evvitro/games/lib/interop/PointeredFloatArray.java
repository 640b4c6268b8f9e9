package com.evvitro.games.lib.interop;

/**
 * A fixed-size float buffer.
 */
public class PointeredFloatArray {
	public float[] array;

	public PointeredFloatArray(int length) {
		this.array = new float[length];
	}
}
