package com.evvitro.games.lib.interop;

/**
 * A C float* : a float array plus a cursor (address, counted in floats). Copies made with the
 * copy constructor share the array but move independently.
 */
public class FloatArrayPointer {
	public float[] array;
	public int address;

	/**
	 * A fresh zeroed array of the given length, with the cursor at its start.
	 */
	public FloatArrayPointer(int floats) {
		this.array = new float[floats];
		this.address = 0;
	}

	public FloatArrayPointer(float[] a) {
		this.array = a;
		this.address = 0;
	}

	public FloatArrayPointer(float[] a, int address) {
		this.array = a;
		this.address = address;
	}

	/**
	 * Shares the array: writes through either pointer are seen by both.
	 */
	public FloatArrayPointer(FloatArrayPointer p) {
		this.array = p.array;
		this.address = p.address;
	}

	/**
	 * A negative count moves back. An out-of-range cursor only fails at the next read or write,
	 * with ArrayIndexOutOfBoundsException.
	 */
	public FloatArrayPointer shiftAddress(int floats) {
		address += floats;
		return this;
	}

	public float getValue() {
		return array[address];
	}

	/**
	 * Reads relative to the cursor without moving it (p[i]).
	 */
	public float getValue(int i) {
		return array[address + i];
	}

	/**
	 * Writes at the cursor and advances it by one float (*p++ = value).
	 */
	public void pushValue(float value) {
		array[address++] = value;
	}

	public void setValue(float value) {
		array[address] = value;
	}

	/**
	 * Returns the value written, so assignments can be chained.
	 */
	public float setValue(int i, float value) {
		array[address + i] = value;
		return value;
	}

	public void setValue(float value, int i) {
		array[address + i] = value;
	}
}
